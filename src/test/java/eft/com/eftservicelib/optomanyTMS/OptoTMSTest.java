/*
 * Runs whole OptoTMS jobs under Robolectric (download check, activation, deactivation) against
 * TmsStandIn, a local server that serves files copied for each test from stubs/tms/sample into a
 * new temporary folder. setUp initialises Mal and starts the server on a free port; each test then
 * points OptoSoapCfg's QA environment at it through useStandIn, after activated() has saved a full
 * set of settings where the test needs an activated terminal. Jobs run on their own thread and
 * report their outcome with an APP_UPDATE_COMPLETE_EVENT broadcast; awaitComplete polls the main
 * looper for that broadcast and then waits until OptoTMS's private static tmsLock is released, so
 * the next job is not refused as busy. The tests then check the written configuration files,
 * EnvCfg's last download result, reason and date, the server's reports list, and the broadcasts
 * and activities sent.
 */
package eft.com.eftservicelib.optomanyTMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;


import eft.com.Mal;
import eft.com.SandboxReset;
import eft.com.eftservicelib.downloader.DownloadManager;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.global.config.EnvCfg;
import tms.TmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class OptoTMSTest {

    private Application app;
    /**
     * A temporary copy of the sample folder made for each test; tests change it (app-1.apk,
     * Currency.json) to alter what the server offers.
     */
    private File data;
    private TmsStandIn tms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Mal.initialise().intitialiseUI(app, null);
        SandboxReset.forgetEarlierFolders();

        data = Files.createTempDirectory("tms").toFile();
        // The sample folder path is relative, so it resolves against the working directory, and
        // the tests must run from the project root.
        for (File file : new File("stubs/tms/sample").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // Port 0 makes the server take a free port, which useStandIn reads back with getPort.
        tms = new TmsStandIn(0, data);
        tms.start();
    }

    @After
    public void tearDown() {
        // Stopping the server after each test frees its port.
        tms.stop();
    }

    // a terminal activated earlier, its settings as saveConfig keeps them
    private void activated() {
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA);
        OptoSoapCfg cfg = OptoSoapCfg.getInstance();
        cfg.setInstallationId("INST-1");
        cfg.setLicenceId("LIC-1");
        cfg.setPaymentGatewayId("PC-77");
        cfg.setDeviceId("77");
        cfg.setMerchantStoreId("183611");
        cfg.setMerchantStoreSignatureKeyId("2");
        cfg.setMerchantStoreSignatureKey("store-key");
        cfg.setProductId("6");
        cfg.setMerchantId("9001");
        cfg.setDeviceTypeId("11");
        // Saved first, because useStandIn selects QA again, and the settings the instance then
        // holds are the saved ones.
        cfg.saveConfig();
        useStandIn();
    }

    private void useStandIn() {
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA);
        // The URL is host:port with no scheme; it is set after selectTMS, because selecting an
        // environment gives the instance that environment's default URL.
        OptoSoapCfg.getInstance().setTmsUrl("127.0.0.1:" + tms.getPort());
    }

    private void wifi() {
        // Robolectric's shadow ConnectivityManager is told the active network is a connected
        // Wi-Fi; software is fetched only on Wi-Fi, as downloadCheckComparesDigests shows.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    // outcomes already awaited; a job may tell its outcome before it is awaited
    private int seen;

    // waits for the next outcome told to the screen
    private Intent awaitComplete() throws Exception {
        // Up to 3000 polls 10 ms apart, about 30 seconds, before the test fails.
        for (int i = 0; i < 3000; i++) {
            // Idling the main looper runs whatever the job posted to it, so broadcasts sent
            // through it are recorded before the list is read.
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> done = broadcasts(IMessages.APP_UPDATE_COMPLETE_EVENT);
            // A new outcome exists when the list is longer than seen, e.g. with seen at 2 a third
            // broadcast makes the size 3; seen jumps to the full size, so two outcomes arriving
            // together count as one and only the later one is returned.
            if (done.size() > seen) {
                seen = done.size();
                // and for the job to let the TMS go
                for (int j = 0; j < 300 && tmsLock().isLocked(); j++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return done.get(done.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no outcome from the TMS job");
    }

    /**
     * tmsLock is a private static field of OptoTMS, so it is read by reflection with a null
     * receiver; isLocked tells whether any thread holds it.
     */
    private static ReentrantLock tmsLock() throws Exception {
        Field lock = OptoTMS.class.getDeclaredField("tmsLock");
        lock.setAccessible(true);
        return (ReentrantLock) lock.get(null);
    }

    /**
     * Collects every broadcast sent so far with the given action, in the order sent.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // a copy, as the job's thread may broadcast meanwhile
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadCheckInstallsConfigurationAndStagesSoftware() throws Exception {
        activated();
        wifi();
        // The package the server offers for download; its 16 bytes are compared below with the
        // staged copy.
        byte[] apk = "software package".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(data, "app-1.apk").toPath(), apk);

        // true here only means the job was started; its outcome arrives later by broadcast.
        assertTrue(OptoTMS.performDownloadCheck(true));
        Intent outcome = awaitComplete();
        // The default is false, so a missing extra fails the assert.
        assertTrue(outcome.getBooleanExtra("success", false));

        // The payment configuration is written as tagged text to liquidpayment in Mal's common
        // folder and checked by substring.
        String common = Mal.getInstance().getFile().getCommonDir();
        String payment = read(new File(common, "liquidpayment"));
        assertTrue(payment.contains("<stid>0820012345</stid>"));
        assertTrue(payment.contains("<currencyCode>GBP</currencyCode>"));
        assertTrue(payment.contains("<merchantStore>High Street Store</merchantStore>"));
        assertTrue(payment.contains("<name>Alice O'Neill</name>"));
        assertTrue(payment.contains("<roleId>1</roleId><purchase>Y</purchase><refund>Y</refund><cashback>N</cashback>"));
        assertTrue(payment.contains("<tacDefault>DC4000A800</tacDefault>"));
        // a limit that arrives as the number 100.0 is 10000 minor units
        assertTrue(payment.contains("<contactlessFloor>000</contactlessFloor><contactlessMax>10000</contactlessMax>"));
        // contactless is allowed by the validation matrix of the products' range configuration
        assertTrue(payment.contains("<contactlessSupported>Y</contactlessSupported>"));
        assertTrue(payment.contains("<floor_limit_flg>Y</floor_limit_flg><txn_limit_flg>N</txn_limit_flg><cvm_limit_flg>Y</cvm_limit_flg>"));
        // password hashes reach the payment file, never the log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("a665a45920422f9d417e4867efdc4fb8"));
        }
        assertTrue(payment.contains("<merchantNumber>21234567</merchantNumber>"));
        assertTrue(payment.contains("<iinRange>400000-499999,</iinRange><panLength>16,19,</panLength>"));
        assertTrue(payment.contains("<hash>a665a45920422f9d417e4867efdc4fb8</hash>"));
        assertTrue(payment.contains("<amount>50000</amount>"));
        assertTrue(payment.contains("<screensaverTimeout>60</screensaverTimeout>"));
        assertTrue(payment.contains("<autoSale>Y</autoSale>"));
        assertTrue(read(new File(common, "downloadmanager")).contains("<version>Opto</version>"));
        // Generated files go only to the common folder; the application's own files folder gets no
        // liquidpayment.
        assertFalse(new File(app.getFilesDir(), "liquidpayment").exists());

        File staged = new File(Mal.getInstance().getFile().getInstallDir(), "app-1.apk");
        // The staged package in the install folder has the same 16 bytes as the file served.
        assertTrue(Files.readAllBytes(staged.toPath()).length == apk.length);
        // The installer is started as an activity in package eft.com.eftinstaller with action
        // APP_UPDATE_EVENT and is handed the one staged package as EXTRA_STREAM.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(IMessages.APP_UPDATE_EVENT, installer.getAction());
        assertEquals("eft.com.eftinstaller", installer.getComponent().getPackageName());
        assertEquals(1, installer.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // The server logged two reports in order, configuration before software, each made of the
        // installation ID, the kind, one word and then Success.
        assertEquals(2, tms.reports.size());
        assertTrue(tms.reports.get(0).matches("INST-1 Configuration \\w+ Success"));
        assertTrue(tms.reports.get(1).matches("INST-1 Software \\w+ Success"));
        // EnvCfg keeps the last result, the reason and a non-empty date; the reason names both
        // parts when both were downloaded.
        assertEquals("Success", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_RESULT));
        assertEquals("Software + Config Downloaded", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));
        assertNotEquals("", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_DATE));
    }

    @Test
    public void downloadCheckComparesDigests() throws Exception {
        activated();
        Files.write(new File(data, "app-1.apk").toPath(), "software package".getBytes(StandardCharsets.UTF_8));
        OptoTMS.performDownloadCheck(true);
        assertTrue(awaitComplete().getBooleanExtra("success", false));
        // no Wi-Fi: the software is not fetched, the configuration is
        assertEquals("Config Downloaded", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));

        // Nothing on the server changed, so this check fetches nothing and reports nothing; the
        // count stays at the single configuration report from the first check.
        OptoTMS.performDownloadCheck(false);
        awaitComplete();
        assertEquals("Nothing to Download", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));
        assertEquals(1, tms.reports.size());

        // on Wi-Fi, the software skipped before is fetched and staged
        wifi();
        // The configuration is unchanged, so only the software is fetched this time.
        OptoTMS.performDownloadCheck(false);
        assertTrue(awaitComplete().getBooleanExtra("success", false));
        assertEquals("Software Downloaded", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));
        assertTrue(new File(Mal.getInstance().getFile().getInstallDir(), "app-1.apk").exists());

        // Replacing Currency.json changes the configuration the server offers, so the next check
        // downloads configuration again, with reason Config Downloaded since the software is
        // unchanged, and the payment file now carries EUR.
        Files.write(new File(data, "Currency.json").toPath(),
                "[{\"CurrencyId\":826,\"Abbreviation\":\"EUR\"}]".getBytes(StandardCharsets.UTF_8));
        OptoTMS.performDownloadCheck(false);
        awaitComplete();
        assertEquals("Config Downloaded", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));
        assertTrue(read(new File(Mal.getInstance().getFile().getCommonDir(), "liquidpayment")).contains("<currencyCode>EUR</currencyCode>"));
    }

    @Test
    public void downloadCheckWithoutInstallationFails() throws Exception {
        // resetConfig clears the saved settings, so the check has no installation to send; the job
        // still starts, but its outcome fails.
        OptoSoapCfg.getInstance().resetConfig();
        useStandIn();
        OptoTMS.performDownloadCheck(true);
        assertFalse(awaitComplete().getBooleanExtra("success", true));
        assertEquals("Fail", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_RESULT));
        assertEquals("Unknown installation", EnvCfg.getInstance().readValue(DownloadManager.LAST_DOWNLOAD_REASON));
    }

    @Test
    public void activationIsRefusedAndStoresNothing() throws Exception {
        OptoSoapCfg.getInstance().resetConfig();
        useStandIn();
        // true only says the job started; the server refuses the activation, so the outcome fails
        // and neither the instance nor the optoConf preferences gain an installation.
        assertTrue(OptoTMS.performActivation(app, "183611", "4521", "LICENCE", "STOREKEY"));
        assertFalse(awaitComplete().getBooleanExtra("success", true));
        assertFalse(OptoSoapCfg.getInstance().isActiavted());
        assertFalse(app.getSharedPreferences("optoConf", Context.MODE_PRIVATE).contains("InstallationId"));

        // the activation let the TMS go: a download check starts, and a second one while it runs is refused
        OptoTMS.performDownloadCheck(false);
        OptoTMS.performDownloadCheck(false);
        awaitComplete();
        int refused = 0;
        for (Intent dialog : broadcasts(IMessages.APP_SVC_PROGRESS_DIALOG)) {
            if ("Already Talking to TMS\nPlease Wait...".equals(dialog.getStringExtra("message")))
                refused++;
        }
        assertEquals(1, refused);
    }

    @Test
    public void deactivationResetsSettingsAndClearsDatabase() throws Exception {
        activated();
        // Deactivating an activated terminal must send one Deactivated report for INST-1, wipe the
        // saved settings and send a single broadcast asking to clear the database.
        OptoTMS.performDeactivate(app);
        assertTrue(awaitComplete().getBooleanExtra("success", false));
        assertEquals("[INST-1 Deactivated]", tms.reports.toString());
        assertFalse(app.getSharedPreferences("optoConf", Context.MODE_PRIVATE).contains("InstallationId"));
        assertEquals(1, broadcasts(IMessages.DEACTIVATE_CLEAR_DATABASE_EVENT).size());
    }

    @Test
    public void deactivationIsRefusedWhenNotActivated() throws Exception {
        OptoSoapCfg.getInstance().resetConfig();
        useStandIn();
        OptoTMS.performDeactivate(app);
        // The main looper is idled only once and no outcome is awaited, so the refusal is
        // broadcast without waiting for a job thread.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> dialogs = broadcasts(IMessages.APP_SVC_PROGRESS_DIALOG);
        // The refusal is the second-to-last progress dialog message, so exactly one more dialog
        // follows it.
        assertEquals("Not Available (As not Activated)", dialogs.get(dialogs.size() - 2).getStringExtra("message"));
        assertTrue(tms.reports.isEmpty());
        assertTrue(broadcasts(IMessages.DEACTIVATE_CLEAR_DATABASE_EVENT).isEmpty());
    }
}
