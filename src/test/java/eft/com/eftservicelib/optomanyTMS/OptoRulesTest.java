/*
 * Checks, under Robolectric, the rules of the TMS client parts one at a time: OptoSoapCfg choosing
 * an environment and saving or resetting settings, OptoCfgDB loading downloaded JSON rows into its
 * tables, AuthDetails signing a request with the store key, and SSLConection retrying a failing
 * SOAP call. setUp runs SandboxReset.forgetEarlierFolders and then initialises Mal with the
 * application, which every test relies on before it touches the configuration or the database.
 * OptoSoapCfg keeps static state (currentEnvironment and its instance), so each test that depends
 * on it calls selectTMS first instead of relying on what an earlier test left.
 */
package eft.com.eftservicelib.optomanyTMS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import eft.com.Mal;
import eft.com.SandboxReset;

@RunWith(RobolectricTestRunner.class)
public class OptoRulesTest {

    /**
     * The Robolectric application, fetched again before each test and passed to Mal and OptoCfgDB.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        SandboxReset.forgetEarlierFolders();
        app = RuntimeEnvironment.getApplication();
        // Mal is initialised with the application before any test body runs; the second argument
        // is left null.
        Mal.initialise().intitialiseUI(app, null);
    }

    @Test
    public void tmsSettingsAreSelectedSavedAndReset() {
        // Selecting an environment sets currentEnvironment and gives the instance that
        // environment's default URL, as the next two asserts show.
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_LIVE);
        assertEquals(OptoSoapCfg.TMS_ENVIRONMENT.TMS_LIVE, OptoSoapCfg.currentEnvironment);
        assertEquals("tms-live.example", OptoSoapCfg.getInstance().getTmsUrl());
        // Nothing has been saved yet, so the PREPROD instance shows its default store ID and does
        // not report itself activated.
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_PREPROD);
        assertEquals("71104", OptoSoapCfg.getInstance().getDefaultMerchStoreID());
        assertFalse(OptoSoapCfg.getInstance().isActiavted());

        OptoSoapCfg cfg = OptoSoapCfg.getInstance();
        cfg.setInstallationId("INST-9");
        cfg.setPaymentGatewayId("PC-9");
        cfg.setMerchantStoreId("183611");
        cfg.setMerchantStoreSignatureKey("secret");
        cfg.setMerchantSignatureKeyId("5");
        cfg.setMerchantStoreSignatureKeyId("7");
        // saveConfig stores the values set above, so they outlive the environment switch that
        // follows.
        cfg.saveConfig();
        // cfg is fetched again after selectTMS, and the QA instance carries the settings saved
        // under PREPROD, so saved settings are not tied to one environment; once it has them it
        // reports activated.
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA);
        cfg = OptoSoapCfg.getInstance();
        assertTrue(cfg.isActiavted());
        assertEquals("INST-9", cfg.getInstallationId());
        assertEquals("183611", cfg.getMerchantStoreId());
        assertEquals("secret", cfg.getMerchantStoreSignatureKey());
        assertEquals("5", cfg.getMerchantSignatureKeyId());
        assertEquals("7", cfg.getMerchantStoreSignatureKeyId());

        // resetConfig wipes the stored settings, so a newly built OptoSoapCfg loads nothing, and
        // the environment falls back to PREPROD even though QA was the last one selected.
        cfg.resetConfig();
        cfg = new OptoSoapCfg();
        assertFalse(cfg.isActiavted());
        assertEquals("", cfg.getInstallationId());
        assertEquals(OptoSoapCfg.TMS_ENVIRONMENT.TMS_PREPROD, OptoSoapCfg.currentEnvironment);
        // with no key stored, requests are signed with the environment's default key
        assertEquals(cfg.getDefaultMerchantSignatureKey(), cfg.getMerchantStoreSignatureKey());
    }

    @Test
    public void downloadedRowsAreMappedAndQuoted() throws Exception {
        // OptoCfgDB.Initialise must run before getInstance.
        OptoCfgDB.Initialise(app);
        OptoCfgDB db = OptoCfgDB.getInstance();
        // The rows use the TMS field names: MerchantStoreId is read back as column Id, the
        // apostrophes in O'Brien's test quoting, PostZipCode 0012 must keep its leading zeros as
        // text, and the second row's null CountryId must become SQL null.
        JSONArray rows = new JSONArray("[{\"MerchantStoreId\":183611,\"Name\":\"O'Brien's\",\"PostZipCode\":\"0012\",\"CreatedDateTime\":\"2026-01-01\",\"CountryId\":826},"
                + "{\"MerchantStoreId\":2,\"Name\":\"Two\",\"PostZipCode\":\"9\",\"CreatedDateTime\":\"2026-01-02\",\"CountryId\":null}]");
        assertTrue(db.updateTable("MerchantStore", rows));
        // getValueFromQuery runs a whole select, and getValueFromTable builds one from a table, a
        // column and a where clause; both return the value as a string, which is why counts are
        // compared with "1" and "2".
        assertEquals("O'Brien's", db.getValueFromQuery("select Name from MerchantStore where Id = 183611"));
        assertEquals("0012", db.getValueFromTable("MerchantStore", "PostZipCode", "Id = 183611"));
        // Only the second row has a null CountryId, so the count is 1; a null stored as the text
        // null would give 0.
        assertEquals("1", db.getValueFromQuery("select count(*) from MerchantStore where CountryId is null"));

        // a row the table cannot take fails the whole download of that table, and keeps the old rows
        assertFalse(db.updateTable("MerchantStore", new JSONArray("[{\"NoSuchColumn\":1}]")));
        assertEquals("2", db.getValueFromQuery("select count(*) from MerchantStore"));

        // rows go in batches of 250
        JSONArray roles = new JSONArray();
        // 300 rows make one full batch of 250 and one of 50; a count of 300 shows the partial last
        // batch is written too.
        for (int i = 1; i <= 300; i++) {
            roles.put(new JSONObject().put("MerchantRoleId", i).put("Name", "Role " + i));
        }
        assertTrue(db.updateTable("MerchantRole", roles));
        assertEquals("300", db.getValueFromQuery("select count(*) from MerchantRole"));

        // a table that comes back empty is emptied
        assertTrue(db.updateTable("MerchantRole", new JSONArray()));
        assertEquals("0", db.getValueFromQuery("select count(*) from MerchantRole"));
    }

    @Test
    public void requestsAreSignedWithTheStoreKey() throws Exception {
        // The key is set after QA is selected; calculateSignature reads it from OptoSoapCfg each
        // time it runs, as signing again with other-key below shows.
        OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA);
        OptoSoapCfg.getInstance().setMerchantStoreSignatureKey("store-key");
        AuthDetails auth = new AuthDetails();
        // Properties 0 to 4 are the signed fields in order: key ID 2, request time, request name,
        // store ID and algorithm name; property 5 receives the signature.
        auth.setProperty(0, "2");
        // setRequestDateTime fills property 1 with the current UTC time, whose format is checked
        // below.
        auth.setRequestDateTime();
        auth.setProperty(2, "DownloadCheckRequest");
        auth.setProperty(3, "183611");
        auth.setProperty(4, "Hmac256");
        auth.calculateSignature();

        StringBuilder signed = new StringBuilder();
        // The signed text is properties 0 to 4 joined with no separator, e.g. 2, the time,
        // DownloadCheckRequest, 183611 and Hmac256 run together.
        for (int i = 0; i < 5; i++) {
            signed.append(auth.getProperty(i));
        }
        // The time is ISO 8601 to the second with a literal Z, in the form yyyy-MM-ddTHH:mm:ssZ.
        assertTrue(auth.getProperty(1).toString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // The expected value is HMAC-SHA256 over the UTF-8 signed text, keyed with the UTF-8 bytes
        // of the store key, and Base64 encoded on one line (NO_WRAP).
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("store-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.encodeToString(mac.doFinal(signed.toString().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        assertEquals(expected, auth.getProperty(5));

        // Changing the key and signing again must change property 5, which proves the key is read
        // when signing and not kept inside AuthDetails.
        OptoSoapCfg.getInstance().setMerchantStoreSignatureKey("other-key");
        auth.calculateSignature();
        assertNotEquals(expected, auth.getProperty(5));
    }

    @Test
    public void soapCallsAreTriedThreeTimes() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free loopback port, read back below with
        // getAddress().getPort(); backlog 0 means the system default.
        HttpServer down = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every request is counted and answered with 503 and no body (length -1), so every attempt
        // fails.
        down.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        try {
            OptoSoapCfg.selectTMS(OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // A minimal SOAP 1.1 envelope; its content does not matter, because the server rejects
            // everything.
            envelope.setOutputSoapObject(new SoapObject(OptoSoap.SERVICES_NS, "DownloadCheck"));
            // The address is host:port with no scheme; once all attempts have failed, doTrans
            // returns false.
            assertFalse(new SSLConection().doTrans("action", "localhost:" + down.getAddress().getPort(), envelope));
            // Exactly three requests reached the server for one doTrans call: a first try and two
            // retries.
            assertEquals(3, calls.get());
        } finally {
            // Stopped in finally, so the port is freed even when an assert fails.
            down.stop(0);
        }
    }
}
