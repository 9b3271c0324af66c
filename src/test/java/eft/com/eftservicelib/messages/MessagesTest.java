/*
 * Drives the Messages singleton against a Robolectric application and reads each broadcast back
 * from the shadow application's list. For the service events it checks the action and the event
 * type carried under SERVICE_EVENT. For results and responses it checks that the caller's extras
 * are copied onto the broadcast. It also checks that a result is sent only to the app that asked
 * for it. The app-update path is different: it starts the installer activity and passes the
 * install folder's files as content URIs.
 */
package eft.com.eftservicelib.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eft.com.Mal;
import eft.com.SandboxReset;
import eft.com.eftservicelib.EFTServiceEvent;
import eft.com.eftservicelib.EFTServiceEvent.EventType;
import eft.com.eftservicelib.EFTServiceLib;
import eft.com.eftservicelib.EFTServiceScheduledEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Application app;
    private IMessages messages;

    @Before
    public void setUp() throws Exception {
        SandboxReset.forgetEarlierFolders();
        app = RuntimeEnvironment.getApplication();
        Mal.initialise().intitialiseUI(app, null);
        messages = Messages.getInstance();
    }

    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private void assertEvent(String action, EventType type) {
        Intent intent = last();
        assertEquals(action, intent.getAction());
        // service events travel under SERVICE_EVENT, and each one here must ask for a result
        EFTServiceEvent event = intent.getParcelableExtra(IMessages.SERVICE_EVENT);
        assertEquals(type, event.getEventType());
        assertTrue(event.isRtnResult());
    }

    @Test
    public void serviceEventsAreBroadcastWithTheirActions() {
        messages.sendAutoRebootRequest(app);
        assertEvent(IMessages.STANDARD_EVENT, EventType.AUTO_REBOOT);
        messages.sendAutoRecRequest(app);
        assertEvent(IMessages.STANDARD_EVENT, EventType.AUTO_REC);
        messages.sendAutoStartRequest(app);
        assertEvent(IMessages.STANDARD_EVENT, EventType.AUTO_START);
        messages.sendBatchUploadRequest(app);
        assertEvent(IMessages.STANDARD_EVENT, EventType.BATCH_UPLOAD);
        messages.sendAirplaneBatchUpload(app);
        assertEvent(IMessages.STANDARD_EVENT, EventType.AIRPLANE_BATCH_UPLOAD);
        messages.sendClearDatabaseRequest(app);
        // the clear-database request goes out on the deactivation action, not the standard one
        assertEvent(IMessages.DEACTIVATE_CLEAR_DATABASE_EVENT, EventType.CLEAR_DATABASE);

        messages.sendAutoRecResponse(app);
        assertEquals(IMessages.APP_REC_PERFORMED_EVENT, last().getAction());
        messages.sendServiceStartRequest(app);
        assertEquals(IMessages.SERVICE_START_EVENT, last().getAction());
        messages.sendPaxStoreUpdateRequest(app);
        assertEquals(IMessages.PAX_PARAMS_DOWNLOAD_EVENT, last().getAction());
        messages.sendDownloadRequest(app, true);
        assertEquals(IMessages.APP_DOWNLOAD_EVENT, last().getAction());
        // the force flag travels as the "isForce" extra
        assertTrue(last().getBooleanExtra("isForce", false));
        messages.sendScheduledEventTrigger(app, new EFTServiceScheduledEvent(EFTServiceScheduledEvent.EventType.BATCH_UPLOAD, IMessages.BATCH_UPLOAD_EVENT, 0));
        // a scheduled trigger is broadcast on the action stored in the event itself
        assertEquals(IMessages.BATCH_UPLOAD_EVENT, last().getAction());
    }

    @Test
    public void resultsAndResponsesKeepTheirExtras() {
        // the passed intent's extras are copied, and the flag chooses the auto result action when
        // true and the manual one when false
        messages.sendTransactionResults(app, new Intent().putExtra("Approved", true), true);
        assertEquals(IMessages.TRANSACTION_RESULT_AUTO_EVENT, last().getAction());
        assertTrue(last().getBooleanExtra("Approved", false));
        messages.sendTransactionResults(app, new Intent(), false);
        assertEquals(IMessages.TRANSACTION_RESULT_MANUAL_EVENT, last().getAction());
        // a result goes to the app that asked for it, and to no other
        EFTServiceTransEvent sale = new EFTServiceTransEvent(EventType.RUN_TRANS, true, 100, EFTServiceLib.TRANSACTION_TYPE_SALE, 0, "my.pos", "", "", "");
        // when the extras hold a request event, the broadcast is limited to the package named as
        // its originator
        messages.sendTransactionResults(app, new Intent().putExtra(IMessages.SERVICE_EVENT, sale), true);
        assertEquals("my.pos", last().getPackage());
        messages.sendConfigResponse(app, new Intent().putExtra("cfg", "x"));
        assertEquals(IMessages.CONFIG_RESPONSE_EVENT, last().getAction());
        assertEquals("x", last().getStringExtra("cfg"));
        messages.sendBatchTransCountResponse(app, new Intent().putExtra("count", 3));
        assertEquals(IMessages.TRANS_IN_BATCH_RESPONSE_EVENT, last().getAction());
        assertEquals(3, last().getIntExtra("count", 0));

        // the list becomes the "Results" string array, and of the five counts the second is
        // "DeclinedCount" and the fifth is "NotSentCount"
        messages.sendAirplaneResult(app, new ArrayList<>(Arrays.asList("acc1", "acc2")), 1, 2, 3, 4, 5);
        assertEquals(IMessages.AIRPLANE_RESULT_EVENT, last().getAction());
        assertArrayEquals(new String[]{"acc1", "acc2"}, last().getStringArrayExtra("Results"));
        assertEquals(2, last().getIntExtra("DeclinedCount", 0));
        assertEquals(5, last().getIntExtra("NotSentCount", 0));

        Bitmap receipt = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // each bitmap is sent as a non-empty byte array, one for the merchant receipt and one for
        // the cardholder receipt
        messages.sendReceiptData(app, receipt, receipt);
        assertEquals(IMessages.TRANSACTION_RECEIPT_EVENT, last().getAction());
        assertTrue(last().getByteArrayExtra("ReceiptDataMerchant").length > 0);
        assertTrue(last().getByteArrayExtra("ReceiptDataCardholder").length > 0);
    }

    @Test
    public void appUpdateHandsTheInstallFolderToTheInstaller() throws Exception {
        File apk = new File(Mal.getInstance().getFile().getInstallDir(), "app-2.apk");
        // a file placed in the install folder, which the update request must share with the
        // installer
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        messages.sendAppUpdateRequest(app);

        // the update starts the installer's activity rather than sending a broadcast
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(IMessages.APP_UPDATE_EVENT, installer.getAction());
        assertEquals("eft.com.eftinstaller.MainActivity", installer.getComponent().getClassName());
        ArrayList<Uri> uris = installer.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://eft.com.eftservice/files/install/app-2.apk"), uris.get(0));
        // the URI can be opened through the content resolver, and it yields the bytes written
        // above
        assertArrayEquals(new byte[]{1, 2, 3}, app.getContentResolver().openInputStream(uris.get(0)).readAllBytes());
    }
}
