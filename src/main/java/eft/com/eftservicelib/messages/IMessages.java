/*
 * Declares the broadcast action names and Intent extra keys through which the service and its
 * client apps exchange events, plus the send operations that build and broadcast those Intents.
 * Receivers match action strings literally, so changing a value cuts off any receiver that filters
 * on the old one. The android.intent.action values are platform actions and must stay exactly as
 * the platform spells them; the rest are this program's own names.
 */
package eft.com.eftservicelib.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import eft.com.eftservicelib.EFTServiceScheduledEvent;
import eft.com.eftservicelib.EFTServiceTransEvent;

import java.util.ArrayList;

public interface IMessages {
    /**
     * Config request and response pair; sendConfigResponse stamps the response action onto an
     * Intent the caller supplies.
     */
    public final static String CONFIG_REQUEST_EVENT = "eft.com.CFG_REQUEST";
    public final static String CONFIG_RESPONSE_EVENT = "eft.com.CFG_RESPONSE";
    public final static String SERVICE_START_EVENT = "eft.com.SVC_START";
    public final static String APP_DOWNLOAD_EVENT = "eft.com.APP_DOWNLOAD";
    public final static String APP_REC_PERFORMED_EVENT = "eft.com.REC_PERFORMED";
    public final static String BATCH_UPLOAD_EVENT = "eft.com.SCHD_BATCH";
    public final static String APP_RESTART_EVENT = "eft.com.SCHD_RESTART";
    public final static String APP_REBOOT_EVENT = "eft.com.SCHD_REBOOT";
     public final static String APP_UPDATE_COMPLETE_EVENT = "eft.com.INSTALL_COMPLETE";
    /**
     * Receivers get the event's type as an enum ordinal, plus its action and trigger time, as
     * extras.
     */
    public final static String APP_CFG_SCHEDULE_EVENT="eft.com.SCHEDULED_EVENT";
    public final static String TRANSACTION_REQUEST_EVENT = "eft.com.TRANSACTION_REQUEST";
    /**
     * sendTransactionResults picks the AUTO action when sending immediately and the MANUAL action
     * otherwise.
     */
    public final static String TRANSACTION_RESULT_AUTO_EVENT = "eft.com.TRANSACTION_RESULT";
    public final static String TRANSACTION_RESULT_MANUAL_EVENT = "eft.com.TRANSACTION_MANUAL_RESULT";
    public final static String TRANSACTION_RECEIPT_EVENT = "eft.com.TRANSACTION_RECEIPT_EVENT";
    public final static String AIRPLANE_RESULT_EVENT = "eft.com.AIRPLANE_RESULT";
    /**
     * Shared by several requests; receivers tell them apart by the EFTServiceEvent stored under
     * SERVICE_EVENT.
     */
    public final static String STANDARD_EVENT = "eft.com.EVENT";
    public final static String APP_SEND_EFT_FILES_EVENT = "eft.com.APP_SEND_EFT_FILES";
    public final static String APP_UPDATE_EVENT = "eft.com.APP_UPDATE";
    public final static String APP_CHARGING_EVENT="eft.com.CHARGING";
    public final static String APP_DISABLE_CANCEL_EVENT = "eft.com.DISABLE_CANCEL";
    public final static String APP_REFRESH_SCREEN_EVENT="eft.com.REFRESH_SCREEN";
    public final static String APP_FINISH_UI_EVENT="eft.com.FINISH_UI";
    public final static String APP_SVC_PROGRESS_DIALOG="eft.com.PROGRESS_DIALOG";
    public final static String ANDROID_AIRPLANE_MODE_EVENT="android.intent.action.AIRPLANE_MODE";
    public final static String ANDROID_POWER_CONNECTED ="android.intent.action.ACTION_POWER_CONNECTED";
    public final static String ANDROID_POWER_DISCONNCETED ="android.intent.action.ACTION_POWER_DISCONNECTED";
    public final static String BOOT_COMPLETED_EVENT = "android.intent.action.BOOT_COMPLETED";
    /**
     * A third-party action name, sent with no extras by sendPaxStoreUpdateRequest.
     */
    public final static String PAX_PARAMS_DOWNLOAD_EVENT = "com.paxmarket.ACTION_TO_DOWNLOAD_PARAMS";


    public final static String APP_REBOOT_WARNING_EVENT = "eft.com.REBOOT_WARNING";
    public final static String APP_REBOOT_SUSPEND_EVENT = "eft.com.REBOOT_SUSPEND";


    /**
     * Extra key for the Parcelable event object; transaction results are read back from the same
     * key.
     */
    public final static String SERVICE_EVENT="ServiceEvent";
    public final static String EVENT_TYPE="EventType";
    public final static String AIRPLANE_MODE_ENABLE="AirplaneModeEnable";

    //To deactivate and clear database
    public final static String DEACTIVATE_CLEAR_DATABASE_EVENT = "eft.com.DEACTIVATE_CLEAR_DATABASE";

    //Trans in batch
    public final static String TRANS_IN_BATCH_RESPONSE_EVENT = "eft.com.TRANS_IN_BATCH_RESPONSE_EVENT";

    public final static String ACTIVATE_TERMINAL_EVENT = "eft.com.ACTIVATE_TERMINAL_EVENT"; // Request event
    public final static String ACTIVATE_RESULT_EVENT = "eft.com.ACTIVATE_TERMINAL_RESULT"; // Result event

    void sendTransactionRequest(Context context, EFTServiceTransEvent e);
    /**
     * now selects the automatic or the manual result action.
     */
    void sendTransactionResults(Context context, Intent results, boolean now);
    void sendAutoRebootRequest(Context context);
    void sendAutoRecRequest(Context context);
    void sendAutoRecResponse(Context context);

    /**
     * downloadfiles is carried as the boolean extra "isForce".
     */
    void sendDownloadRequest(Context context, boolean downloadfiles);
    void sendServiceStartRequest(Context context);
    void sendScheduleEventRequest(Context context, EFTServiceScheduledEvent e);

    void sendScheduledEventTrigger(Context context, EFTServiceScheduledEvent e);
    void sendAppUpdateRequest(Context context);
    void sendConfigResponse(Context context, Intent intent);

    void sendAutoStartRequest(Context context);
    void sendBatchUploadRequest(Context context);
    void sendPaxStoreUpdateRequest(Context context);
    /**
     * The counts are attached only when speedpassAccounts is non-null.
     */
    void sendAirplaneResult(Context context, ArrayList<String> speedpassAccounts, int authed, int declined, int issuerUnavailableCount, int requestRefferalCount, int notsentCount);
    void sendAirplaneBatchUpload(Context context);
    void sendClearDatabaseRequest(Context context);
    /**
     * Both bitmaps are compressed to PNG and sent as byte arrays.
     */
    void sendReceiptData(Context context,Bitmap merchant, Bitmap cardholder);
    void sendBatchTransCountResponse(Context context, Intent intent);
    /**
     * Sends ACTIVATE_TERMINAL_EVENT with the event stored under SERVICE_EVENT.
     */
    void sendActDeActivateTerminalRequest(Context context, EFTServiceTransEvent e);

}
