/*
 * Implements IMessages by building an Intent for each event and sending it as a system broadcast
 * through the private sendBroadcast helper, which first calls
 * EFTServiceTransEvent.updateCurrentApayVersionNumber. getInstance lazily creates one shared
 * instance. Most methods build a fresh Intent. sendTransactionResults, sendConfigResponse and
 * sendBatchTransCountResponse instead overwrite the action of the Intent they are given and send
 * that object with its extras. Requests sent as STANDARD_EVENT carry an EFTServiceEvent of a given
 * EventType under SERVICE_EVENT, and some add FLAG_INCLUDE_STOPPED_PACKAGES to reach stopped apps.
 * Only sendAppUpdateRequest does not broadcast; it hands the install directory to an installer
 * activity.
 */
package eft.com.eftservicelib.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import eft.com.Mal;
import eft.com.eftservicelib.EFTServiceEvent;
import eft.com.eftservicelib.EFTServiceLib;
import eft.com.eftservicelib.EFTServiceScheduledEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class Messages implements IMessages {

    private static final String TAG = "eft.apay.Messages";

    private static IMessages instance = null;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static IMessages getInstance() {
        if (instance == null)
        {
            instance = new Messages();
        }
        return instance;
    }

    /**
     * A null results Intent is ignored; otherwise its own action is replaced and the same object
     * is broadcast.
     */
    public void sendTransactionResults(Context context, Intent results, boolean sendimmediately)
    {
        if (results != null)
        {
            if (sendimmediately)
            {
                results.setAction(TRANSACTION_RESULT_AUTO_EVENT);
            }
            else
            {
                results.setAction(TRANSACTION_RESULT_MANUAL_EVENT);
            }
            // only the app that asked for the transaction is sent its result
            EFTServiceTransEvent request = results.getParcelableExtra(SERVICE_EVENT);
            // Without an originating app name the result goes to every matching receiver; with
            // one, setPackage confines delivery to that package.
            if (request != null && request.getOriginatingAppName() != null && !request.getOriginatingAppName().isEmpty())
                results.setPackage(request.getOriginatingAppName());
            Log.i(TAG, "Send Transaction Result");
            sendBroadcast(context,results);
        }
    }

    public void sendAutoRecResponse(Context context)
    {
        Intent intent = new Intent();
        intent.setAction(APP_REC_PERFORMED_EVENT);
        Log.i(TAG, "Send Auto rec Response");
        sendBroadcast(context,intent);
    }

    public void sendDownloadRequest(Context context, boolean downloadfiles)
    {
        Intent intent = new Intent();
        intent.setAction(APP_DOWNLOAD_EVENT);
        // Receivers read the flag under the key "isForce".
        intent.putExtra("isForce", downloadfiles);
        Log.i(TAG, "Send Download Request");
        sendBroadcast(context,intent);
    }

    public void sendServiceStartRequest(Context context)
    {
        Intent intent = new Intent();

        intent.setAction(SERVICE_START_EVENT);
        // Broadcasts skip stopped packages, those never launched or force-stopped, unless this
        // flag is set.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Service Start Request");
        sendBroadcast(context,intent);
    }

    public void sendTransactionRequest(Context context, EFTServiceTransEvent e)
    {
        Intent intent = new Intent();

        intent.setAction(TRANSACTION_REQUEST_EVENT);
        // sendTransactionResults reads the originating app name back from this same SERVICE_EVENT
        // key.
        intent.putExtra(SERVICE_EVENT,e);

        Log.i(TAG, "Send Transaction Request");
        sendBroadcast(context,intent);
    }

    public void sendScheduledEventTrigger(Context context, EFTServiceScheduledEvent e)
    {
        Intent intent = new Intent();
        // The event's own action is broadcast with no extras, unlike sendScheduleEventRequest,
        // which sends the event's fields.
        intent.setAction(e.getAction());
        Log.i(TAG, "Send Schedule Event Trigger Request");
        sendBroadcast(context,intent);
    }

    public void sendScheduleEventRequest(Context context, EFTServiceScheduledEvent e)
    {
        Intent intent = new Intent();

        intent.setAction(APP_CFG_SCHEDULE_EVENT);
        // The enum is sent as its ordinal, so receivers must map it back with the same constant
        // order; reordering the enum changes what each number means.
        intent.putExtra("type",e.getType().ordinal());
        intent.putExtra("action",e.getAction());
        intent.putExtra("triggerTime",e.getTriggerTime());

        Log.i(TAG, "Send Schedule Event Request");
        sendBroadcast(context,intent);
    }

    public void sendAppUpdateRequest(Context context)
    {
        //pass the install files to the installer activity
        EFTServiceLib.sendFilesToActivity(APP_UPDATE_EVENT,context,
                "eft.com.eftservice", Mal.getInstance().getFile().getInstallDir(), "eft.com.eftinstaller","eft.com.eftinstaller.MainActivity");
    }

    public void sendConfigResponse(Context context, Intent intent)
    {
        // Replaces the caller's action but keeps its extras, so the caller's own Intent is
        // changed.
        intent.setAction(CONFIG_RESPONSE_EVENT);
        Log.i(TAG, "Send Config Response");
        sendBroadcast(context,intent);
    }

    public void sendAutoRebootRequest(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.AUTO_REBOOT,true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(STANDARD_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        Log.i(TAG, "Send AutoReboot Request");
        sendBroadcast(context,intent);
    }

    public void sendAutoRecRequest(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.AUTO_REC,true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction(STANDARD_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        Log.i(TAG, "Send AutoRec Request");
        sendBroadcast(context,intent);
    }

    public void sendAutoStartRequest(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.AUTO_START,true);
        Intent intent = new Intent();
        intent.setAction(STANDARD_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        Log.i(TAG, "Send Auto Start Request");
        sendBroadcast(context,intent);
    }

    public void sendBatchUploadRequest(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.BATCH_UPLOAD,true);
        Intent intent = new Intent();
        // Unlike the auto start and auto rec requests, no stopped-packages flag is set, so stopped
        // apps do not receive this one.
        intent.setAction(STANDARD_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        Log.i(TAG, "Send Batch Upload Request");
        sendBroadcast(context,intent);
    }

    public void sendPaxStoreUpdateRequest(Context context)
    {
        Log.i(TAG, "Send Pax Store Update Request");
        // The action is set through the constructor; no extras are added.
        Intent intent = new Intent(PAX_PARAMS_DOWNLOAD_EVENT);
        sendBroadcast(context,intent);
    }

    public void sendAirplaneResult(Context context, ArrayList<String> speedpassAccounts,  int authed, int declined,int issuerUnavailableCount, int requestRefferalCount, int notSentCount)
    {
        Intent intent = new Intent();
        intent.setAction(AIRPLANE_RESULT_EVENT);
        // With a null list the Intent carries only its action, and the counts are dropped as well.
        if (speedpassAccounts != null) {
            String[] accounts = new String[speedpassAccounts.size()];
            // toArray fills the presized array and returns it.
            accounts = speedpassAccounts.toArray(accounts);
            intent.putExtra("Results", accounts);
            intent.putExtra("AuthCount", authed);
            intent.putExtra("DeclinedCount", declined);
            intent.putExtra("IssuerUnavailableCount", issuerUnavailableCount);
            intent.putExtra("RequestRefferalCount", requestRefferalCount);
            intent.putExtra("NotSentCount", notSentCount);
        }
        Log.i(TAG, "Send Airplane Mode Result");
        sendBroadcast(context,intent);
    }

    public void sendAirplaneBatchUpload(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.AIRPLANE_BATCH_UPLOAD,true);
        Intent intent = new Intent();
        intent.setAction(STANDARD_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        Log.i(TAG, "Send Airplane Batch Upload Request");
        sendBroadcast(context,intent);
    }

    public void sendClearDatabaseRequest(Context context)
    {
        EFTServiceEvent e = new EFTServiceEvent(EFTServiceEvent.EventType.CLEAR_DATABASE,true);
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Uses its own action rather than STANDARD_EVENT, though the event object is still
        // attached.
        intent.setAction(DEACTIVATE_CLEAR_DATABASE_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        Log.i(TAG, "Send Clear Database Request");
        sendBroadcast(context,intent);
    }

    public void sendReceiptData(Context context, Bitmap merchant, Bitmap cardholder)
    {
        Intent intent = new Intent();
        intent.setAction(TRANSACTION_RECEIPT_EVENT);

        //merchant
        ByteArrayOutputStream mbs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 50 is ignored; a null bitmap here throws before
        // anything is sent.
        merchant.compress(Bitmap.CompressFormat.PNG, 50, mbs);
        intent.putExtra("ReceiptDataMerchant",mbs.toByteArray());

        //cardholder
        ByteArrayOutputStream cbs = new ByteArrayOutputStream();
        cardholder.compress(Bitmap.CompressFormat.PNG, 50, cbs);
        intent.putExtra("ReceiptDataCardholder",cbs.toByteArray());

        Log.i(TAG, "Send Transaction Result");
        sendBroadcast(context,intent);

    }

    public void sendBatchTransCountResponse(Context context, Intent intent)
    {
        // As with the config response, the caller's Intent is retargeted and sent with its
        // existing extras.
        intent.setAction(TRANS_IN_BATCH_RESPONSE_EVENT);
        Log.i(TAG, "Send Batch count  Response");
        sendBroadcast(context,intent);
    }

    @Override
    public void sendActDeActivateTerminalRequest(Context context, EFTServiceTransEvent e) {
        Log.i(TAG, "Send Activate Deactivate terminal Request");
        Intent intent = new Intent();
        intent.setAction(ACTIVATE_TERMINAL_EVENT);
        intent.putExtra(SERVICE_EVENT, e);
        sendBroadcast(context, intent);
    }


    private void sendBroadcast(Context context, Intent intent)
    {
        // Runs before every broadcast from this class.
        EFTServiceTransEvent.updateCurrentApayVersionNumber(context);
        // Returns once the broadcast is queued; receivers run later, and no reply comes back to
        // this call.
        context.sendBroadcast(intent);
    }
}
