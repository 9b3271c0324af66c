/*
 * Static entry points that let a host app drive a separate payment service. Each request method
 * checks the Context and its inputs, builds an EFTServiceTransEvent stamped with the caller's
 * package name, and hands it to the Messages singleton. It returns true once the request is handed
 * off, not when the payment finishes. The outcome comes back later as an Intent, which
 * unpackResult turns into an EFTServiceTransResult while ignoring results of other packages. A
 * static one-shot flag set by suppressPrinting is consumed by the next run request. The remaining
 * methods move files between apps through FileProvider and content URIs, copy asset files, and
 * start or remove a companion resource package in the background.
 */
package eft.com.eftservicelib;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;

import eft.com.IMal;
import eft.com.Mal;
import eft.com.eftservicelib.activities.AirplaneActivity;
import eft.com.eftservicelib.messages.IMessages;
import eft.com.eftservicelib.messages.Messages;
import eft.com.global.util.Util;
import eft.com.local.logger.MalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class EFTServiceLib {
    private static final String TAG = "eftservice.lib";
    /**
     * One-shot flag shared by all callers. suppressPrinting() sets it, and getSuppressPrinting
     * copies it into the next event built by either runTrans path and then clears it. runReversal
     * and the query or report requests never read it, so a pending flag survives them and applies
     * to the next runTrans.
     */
    private static boolean suppressPrinting = false;

    /**
     * Transaction type strings written into the event. The parameter form of runTrans accepts only
     * sale, refund, card-not-present sale and refund, and test-connect. The reversal value is set
     * only by runReversal, and the cancel value is accepted by neither runTrans path.
     */
    public static final String TRANSACTION_TYPE_SALE = "SaleAuto";
    public static final String TRANSACTION_TYPE_REFUND = "RefundAuto";
    public static final String TRANSACTION_TYPE_REVERSAL = "ReversalAuto";
    public static final String TRANSACTION_TYPE_CNPSALE = "CNPSaleAuto";
    public static final String TRANSACTION_TYPE_CNPREFUND = "CNPRefundAuto";
    public static final String TRANSACTION_TYPE_CANCEL = "CancelSale";

    public static final String TRANSACTION_TYPE_TESTCONNECT = "TestConnectAuto";

    /**
     * Fixed version string of this library itself; the service's own version is refreshed
     * separately through updateCurrentApayVersionNumber in unpackResult.
     */
    public static String getVersion() {
        return "0.0.2";
    }
    /**
     * Passes a gratuity of 0 and goes through the eleven-argument form with a gratuity, which then
     * sends gratuityDisplayed as false.
     */
    public static boolean runTrans(Context context,
                                   int amount,
                                   String transType,
                                   String tid,
                                   String mid,
                                   String name,
                                   String departmentId,
                                   String userId,
                                   String userPwd,
                                   String reference) {
        return runTrans(context, amount, 0, transType, tid, mid, name, departmentId, userId, userPwd, reference);
    }

    /**
     * Also passes a gratuity of 0, but forwards an explicit gratuityDisplayed. The Boolean is
     * unboxed for the full form, so a null value throws NullPointerException.
     */
    public static boolean runTrans(Context context,
                                   int amount,
                                   String transType,
                                   String tid,
                                   String mid,
                                   String name,
                                   String departmentId,
                                   String userId,
                                   String userPwd,
                                   String reference,
                                   Boolean gratuityDisplayed) {
        return runTrans(context, amount, 0, transType, tid, mid, name, departmentId, userId, userPwd, reference, gratuityDisplayed);
    }

    // Suppresses printing for the next transaction request
    public static void suppressPrinting()
    {
        suppressPrinting = true;
    }

    /**
     * Moves the pending suppress flag into the event and clears it. When the flag is false the
     * event is left untouched, so a disable-printing value already set on a prebuilt event is
     * kept.
     */
    public static void getSuppressPrinting(EFTServiceTransEvent transEvent)
    {
        if (suppressPrinting)
        {
            transEvent.setDisablePrinting(suppressPrinting);
            suppressPrinting = false;
        }
    }

    /**
     * Explicit gratuity amount, with gratuityDisplayed always false.
     */
    public static boolean runTrans(Context context,
                                   int amount,
                                   int gratuityAmount,
                                   String transType,
                                   String tid,
                                   String mid,
                                   String name,
                                   String departmentId,
                                   String userId,
                                   String userPwd,
                                   String reference) {
        return runTrans(context, amount, gratuityAmount, transType, tid, mid, name, departmentId, userId, userPwd, reference, false);
    }

    /**
     * Full form that every other runTrans parameter overload funnels into. Validation failures are
     * logged and return false without sending anything. True means only that Messages was given
     * the request.
     */
    public static boolean runTrans(Context context,
                                   int amount,
                                   int gratuityAmount,
                                   String transType,
                                   String tid,
                                   String mid,
                                   String name,
                                   String departmentId,
                                   String userId,
                                   String userPwd,
                                   String reference,
                                   boolean gratuityDisplayed) {
        // A null context is rejected first, because the caller's package name is read from it
        // below.
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        // Negative amounts are allowed only for card-not-present sale, card-not-present refund and
        // test-connect. For example, -1 with SaleAuto is refused here, while -1 with
        // TestConnectAuto goes on to the type check. A null transType throws NullPointerException
        // either here, when the amount is negative, or in the type check below.
        if (amount < 0 && !(transType.equals(EFTServiceLib.TRANSACTION_TYPE_CNPSALE) || transType.equals(EFTServiceLib.TRANSACTION_TYPE_CNPREFUND) || transType.equals(EFTServiceLib.TRANSACTION_TYPE_TESTCONNECT))) {
            Log.i(TAG, "Invalid amount");
            return false;
        }

        // Only the five listed types pass. A reversal must go through runReversal, and any other
        // string, including the cancel value, is logged and refused.
        if (transType.length()>=0 && (transType.equals(EFTServiceLib.TRANSACTION_TYPE_SALE) ||
                transType.equals(EFTServiceLib.TRANSACTION_TYPE_REFUND) ||
                transType.equals(EFTServiceLib.TRANSACTION_TYPE_CNPSALE) ||
                transType.equals(EFTServiceLib.TRANSACTION_TYPE_CNPREFUND) ||
                transType.equals(EFTServiceLib.TRANSACTION_TYPE_TESTCONNECT)
                )) {

            // The receipt number is fixed at 0 for these requests. The originating app name is the
            // caller's package, and unpackResult compares it later to accept only its own results.
            EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.RUN_TRANS, true, amount, gratuityAmount, transType, 0, context.getApplicationInfo().packageName, tid, mid, name);
            transEvent.setDepartmentId(departmentId);
            transEvent.setCashierId(userId);
            transEvent.setCashierPwd(userPwd);
            // The reference is upper-cased before sending, so a null reference throws
            // NullPointerException; the short overloads pass empty strings to avoid that.
            transEvent.setReference(reference.toUpperCase());
            transEvent.setGratuityDisplayed(gratuityDisplayed);
            // Only this path sets a message version on the event. Events from the other request
            // methods keep whatever value EFTServiceTransEvent starts with.
            transEvent.setMsgVersion(4);

            // Runs only after validation succeeds, so a refused request leaves the suppress flag
            // pending for the next valid one.
            getSuppressPrinting(transEvent);

            Messages.getInstance().sendTransactionRequest(context, transEvent);
            return true;
        } else {
            Log.i(TAG, "Invalid transType");
            return false;
        }
    }

    /**
     * Short overloads fill the unused identity and cashier fields with empty strings rather than
     * null, which keeps the upper-casing of reference from failing.
     */
    public static boolean runTrans(Context context, int amount, String transType, String tid, String mid, String name) {
        return runTrans(context, amount, transType, tid, mid, name, "", "", "", "");
    }

    /**
     * Omits the terminal, merchant and name identifiers, sending them as empty strings.
     */
    public static boolean runTrans(Context context, int amount, String transType, String departmentId, String userId, String userPwd, String reference) {
        return runTrans(context, amount, transType, "", "", "", departmentId, userId, userPwd, reference);
    }

    /**
     * Like the previous overload but forwards gratuityDisplayed; a null Boolean fails on unboxing
     * further down the chain.
     */
    public static boolean runTrans(Context context, int amount, String transType, String departmentId, String userId, String userPwd, String reference, Boolean gratuityDisplayed) {
        return runTrans(context, amount, transType, "", "", "", departmentId, userId, userPwd, reference, gratuityDisplayed);
    }

    /**
     * Minimal form with only amount and type; every other field is empty.
     */
    public static boolean runTrans(Context context, int amount, String transType) {
        return runTrans(context, amount, transType, "", "", "", "", "", "", "");
    }


    /**
     * Sends a caller-built event unchanged except for the pending suppress flag. Unlike the
     * parameter form, it accepts only sale and refund, and it rejects every negative amount. It
     * doesn't stamp the originating app name, so unpackResult returns null for the result unless
     * the caller set that name on the event.
     */
    public static boolean runTrans(Context context, EFTServiceTransEvent transEvent) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        if (transEvent.getAmount() < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        }

        if (transEvent.getTransType().length()>=0 && (transEvent.getTransType().equals(EFTServiceLib.TRANSACTION_TYPE_SALE) || transEvent.getTransType().equals(EFTServiceLib.TRANSACTION_TYPE_REFUND)) ) {

            getSuppressPrinting(transEvent);

            Messages.getInstance().sendTransactionRequest(context, transEvent);
            return true;
        } else {
            Log.i(TAG, "Invalid transType");
            return false;
        }
    }

    /**
     * The uti is not checked, so a null or empty value is sent as given.
     */
    public static boolean queryTrans(Context context, String uti) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.QUERY_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setUti(uti);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }
    /**
     * The event carries only the caller's package name, with no amount or transaction type.
     */
    public static boolean cancelTrans(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.CANCEL_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }

    /**
     * The two flags choose which receipt copies are requested; both false is still sent.
     */
    public static boolean reprintTrans(Context context, boolean merchant, boolean cardholder) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.REPRINT_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setMerchantReceipt(merchant);
        transEvent.setCardholderReceipt(cardholder);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }

    /**
     * Carries only the caller's package name.
     */
    public static boolean queryBatchCount(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.QUERY_BATCH_COUNT);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }

    /**
     * isSilent is passed through as the event's silent-submit flag.
     */
    public static boolean submitTrans(Context context, boolean isSilent) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.SUBMIT_TRANS);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        transEvent.setSilentSubmitTrans(isSilent);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }


    /**
     * Activation and deactivation use sendActDeActivateTerminalRequest. Unlike the other requests,
     * no originating app name is set on the event here, and the four identifiers are sent
     * unchecked.
     */
    public static boolean activateTerminal(Context context, String merchStoreId, String departID, String licenceId, String storeKeyId) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.ACTIVATE_TERMINAL, merchStoreId, departID, licenceId, storeKeyId);
        Messages.getInstance().sendActDeActivateTerminalRequest(context, transEvent);
        return true;
    }

    public static boolean deActivateTerminal(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.DEACTIVATE_TERMINAL);
        Messages.getInstance().sendActDeActivateTerminalRequest(context, transEvent);
        return true;
    }


    /**
     * Reversal by receipt number. A negative amount or receipt number is refused, while zero
     * passes both checks. It uses the constructor without a gratuity, with empty terminal,
     * merchant and name fields.
     */
    public static boolean runReversal(Context context, int amount, int receiptNumberForReversal) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        if (amount < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        }
        if (receiptNumberForReversal < 0) {
            Log.i(TAG, "Invalid receipt number");
            return false;
        }

        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.RUN_TRANS, true, amount, TRANSACTION_TYPE_REVERSAL, receiptNumberForReversal, context.getApplicationInfo().packageName, "", "", "");
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }


    /**
     * Reversal by uti instead of receipt number, so the receipt number is sent as 0. Setting
     * silent switches the event type to RUN_TRANS_SILENT. disablePrinting is set directly and the
     * suppress flag is not consulted, so a pending flag stays set.
     */
    public static boolean runReversal(Context context, int amount, String utiForReversal, boolean disablePrinting, boolean silent) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }

        if (amount < 0) {
            Log.i(TAG, "Invalid amount");
            return false;
        }
        // Null and empty uti are both refused; a non-empty value is not checked further.
        if (utiForReversal == null || utiForReversal.length()<=0) {
            Log.i(TAG, "Invalid receipt UTI");
            return false;
        }

        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(silent ? EFTServiceEvent.EventType.RUN_TRANS_SILENT : EFTServiceEvent.EventType.RUN_TRANS, true, amount, TRANSACTION_TYPE_REVERSAL, 0, context.getApplicationInfo().packageName, "", "", "");
        transEvent.setDisablePrinting(disablePrinting);
        transEvent.setUti(utiForReversal);

        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }

    /**
     * History report request carrying only the caller's package name.
     */
    public static boolean executeReport(Context context) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        EFTServiceTransEvent transEvent = new EFTServiceTransEvent(EFTServiceEvent.EventType.HISTORY_REPORT);
        transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
        Messages.getInstance().sendTransactionRequest(context, transEvent);
        return true;
    }

    /**
     * Only X_REPORT and Z_REPORT are sent, and any other event type is logged and refused. A null
     * reportType throws NullPointerException at the switch. The two Boolean options are passed
     * through unchanged.
     */
    public static boolean executeXAndZReports(Context context, EFTServiceEvent.EventType reportType, Boolean isPrintReport, Boolean isReturnDataInResponse) {
        if (context == null) {
            Log.i(TAG, "Invalid context");
            return false;
        }
        switch(reportType) {
            case X_REPORT:
            case Z_REPORT:
            {
                EFTServiceTransEvent transEvent = new EFTServiceTransEvent(reportType);
                transEvent.setOriginatingAppName(context.getApplicationInfo().packageName);
                transEvent.setPrintReport(isPrintReport);
                transEvent.setReturnDataInResponse(isReturnDataInResponse);
                Messages.getInstance().sendTransactionRequest(context, transEvent);
                return true;
            }
            default: {
                Log.d(TAG, "Unexpected report type " + reportType.toString());
                return false;
            }
        }
    }

    /**
     * Turns a result Intent into an EFTServiceTransResult. It returns null when the action is not
     * the auto-result event, when the embedded event has no app name or belongs to another
     * package, and when anything throws, such as missing extras. Amount and type come from the
     * echoed request event, and the outcome fields come from plain extras.
     */
    public static EFTServiceTransResult unpackResult(Context context, Intent intent) {
        try {
            if (!IMessages.TRANSACTION_RESULT_AUTO_EVENT.equals(intent.getAction())) {
                return null;
            }
            // Update our Apay version number
            EFTServiceTransEvent.updateCurrentApayVersionNumber(context);
            // Extract the original transaction event from the result
            EFTServiceTransEvent transEvent = intent.getExtras().getParcelable(IMessages.SERVICE_EVENT);
            // Only events stamped with this context's package name pass, so results of requests
            // made by other apps are ignored.
            if ((transEvent.getOriginatingAppName() == null) || !transEvent.getOriginatingAppName().equals(context.getApplicationInfo().packageName)) {
                return null;
            }

            EFTServiceTransResult transResult = new EFTServiceTransResult();
            transResult.setAmount(transEvent.getAmount());
            transResult.setTransType(transEvent.getTransType());
            // Missing extras fall back to defaults: Approved false, ReceiptNumber 0, RRN and
            // Reference null. A result without Approved therefore reads as declined.
            transResult.setApproved(intent.getBooleanExtra("Approved", false));
            transResult.setReceiptNumber(intent.getIntExtra("ReceiptNumber", 0));
            transResult.setRrn(intent.getStringExtra("RRN"));
            transResult.setReference(intent.getStringExtra("Reference"));
            Log.i(TAG, transResult.getTransType() + "(" + transResult.getAmount() + ") Result: " + (transResult.isApproved() ? "Approved" : "Declined") + " RRN:" + transResult.getRrn() + " receipt number:" + transResult.getReceiptNumber());
            return transResult;
        } catch (Exception ae) {
        }
        return null;
    }

    /**
     * With a null context nothing is sent, and there is no return value to report it.
     */
    public static void configureScheduledEvent(Context context, EFTServiceScheduledEvent scheduledEvent) {
        if (context != null) {
            Messages.getInstance().sendScheduleEventRequest(context, scheduledEvent);
        }
    }

    /**
     * Rebuilds the event from plain extras. The type extra is an index into EventType.values()
     * with a default of 0, so an out-of-range value throws ArrayIndexOutOfBoundsException, and the
     * enum order must match the sender's.
     */
    public static EFTServiceScheduledEvent unpackScheduledEventConfig(Intent intent) {
        return new EFTServiceScheduledEvent(
                EFTServiceScheduledEvent.EventType.values()[intent.getIntExtra("type", 0)],
                intent.getStringExtra("action"),
                intent.getLongExtra("triggerTime", 0));
    }

    public static void setAirplaneMode(Context context)
    {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that is not an Activity.
        Intent airplaneIntent = new Intent(context, AirplaneActivity.class);
        airplaneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(airplaneIntent);
    }


    /**
     * Delegates entirely to Messages; no context check is done here.
     */
    public static void airplaneBatchUpload(Context context) {
        Messages.getInstance().sendAirplaneBatchUpload(context);
    }

    /**
     * Reads the global airplane-mode setting, treating a missing value as 0; only the value 1
     * counts as enabled.
     */
    public static boolean isFlightModeEnabled(Context ctx) {
        if (ctx == null) {
            return false;
        }
        int airplaneMode = Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return (airplaneMode == 1);
    }


    /**
     * Returns the first installed package, in package-manager order, whose name contains matchName
     * as a substring rather than matching it exactly; returns null when none match.
     */
    public static String isPackageInstalled(String matchName, PackageManager pm) {
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.contains(matchName)) return packageInfo.packageName;
        }
        return null;
    }

    /**
     * Copies the whole source channel into dst with one transferFrom from position 0, creating or
     * truncating dst. It returns true only when that call returns without throwing. Closing the
     * source channel here also closes the caller's stream.
     */
    public static boolean copyFile(FileInputStream src, String dst) {
        boolean bResult = false;
        if (src == null || dst == null) return false;
        Log.e(TAG, "copyFile dst: " + dst);
        File Dest = new File(dst);

        try {
            FileChannel sourceChannel = null;
            FileChannel destChannel = null;
            try {
                Log.e(TAG, "copyFile src: " + src.toString() + ": " + src.getChannel().toString() + ": " + src.getFD().valid());
                sourceChannel = src.getChannel();
                destChannel = new FileOutputStream(Dest).getChannel();
                destChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                bResult = true;
            } catch (Exception ex) {
                Log.e(TAG, "exception1");
                ex.printStackTrace();
            } finally {
                sourceChannel.close();
                destChannel.close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception2");
            ex.printStackTrace();
            bResult = false;
        }
        return bResult;
    }


    /**
     * Copies each URI in the intent's EXTRA_STREAM list into modulePath, using the last segment of
     * the URI path as the file name. Each source is opened for reading through the content
     * resolver. With deleteOriginal, a source is deleted only after a successful copy. A failure
     * on one URI is logged and the loop moves on to the next.
     */
    public static void copyResources(final Context context, Intent intent, String modulePath, boolean deleteOriginal)

    {
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            for (Uri u : uris) {
                File f =new File(u.getPath());
                ContentResolver contentResolver = context.getApplicationContext().getContentResolver();

                try {
                    Mal.intitialiseFiles(context);

                    FileInputStream src = new FileInputStream(contentResolver.openFileDescriptor(u, "r").getFileDescriptor());
                    // The name comes from the URI path, so two URIs ending in the same name write
                    // to the same destination, and the later one wins.
                    boolean copied = copyFile(src, modulePath + "/" + f.getName());
                    src.close();

                    if (deleteOriginal && copied)
                    {
                        // Deletion goes through the content resolver, so it needs delete rights on
                        // the sending provider; a refusal lands in the SecurityException branch.
                        context.getContentResolver().delete(u, null, null);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.e(TAG,"IOException exception caught");
                    e.printStackTrace();
                } catch (SecurityException e) {
                    Log.e(TAG,"SecurityException exception caught");
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG,"Generic exception caught");
                }
            }
        }
    }

    /**
     * Resolves externalAppName to an installed package by substring match and returns false if
     * none is found. Otherwise it queues the uninstall on AsyncTask's executor and returns true at
     * once, before the uninstall runs and whatever its outcome.
     */
    public static boolean removeResources(final Context context, final String externalAppName)
    {
        final String precisePackageName = EFTServiceLib.isPackageInstalled(externalAppName, context.getPackageManager());
        if (precisePackageName == null || precisePackageName.length() <=0)
        {
            return false;
        }
        // uninstall the resource package in the background
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Initialises Mal with this context when there is no instance yet, because the
                // uninstall below reaches the hardware through Mal.getInstance().
                if (Mal.getInstance() == null) {
                    IMal MAL = Mal.initialise();
                    MAL.intitialiseUI(context, null);
                }
                Log.e(TAG,"Removing resources (uninstallApp)" + externalAppName);
                if (precisePackageName!=null && !precisePackageName.isEmpty() && Mal.getInstance().getHardware().uninstallApp(precisePackageName))
                {
                    MalLog.log(TAG, "Uninstalled resoptomany after grabbing its resources");
                }
            }
        });

        return true;
    }

    /**
     * Queues removal of the resource package, then broadcasts every file of the common directory
     * to the receiver component named in the call. Because the removal runs asynchronously, the
     * two steps are not ordered. The result of sendFilesByBroadcast is ignored, and this always
     * returns true.
     */
    public static boolean sendResources(final Context context)
    {

        EFTServiceLib.removeResources(context, "eft.com.res");

        sendFilesByBroadcast(IMessages.APP_SEND_EFT_FILES_EVENT, context, "eft.com.eftservice", Mal.getInstance().getFile().getCommonDir(), "eft.com.apay", "eft.com.apay.eftservice.MessageReceiver");
        return true;
    }


    /**
     * Starts the resource package's MainActivity in the background and passes responseActivity as
     * the RESPONSE_ACTIVITY extra. It returns true once this is queued, and false when no matching
     * package is installed or something throws before queuing. A failed start is only logged.
     */
    public static boolean checkResources(final Context context, final String externalAppName, final String responseActivity)
    {
        try {

            final String precisePackageName = EFTServiceLib.isPackageInstalled(externalAppName, context.getPackageManager());
            if (precisePackageName == null) {
                return false;
            }
            // start the resource package's install activity in the background
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e(TAG, "Try to start resource install");
                        Intent resourcesIntent = new Intent();
                        resourcesIntent.setComponent(new ComponentName(precisePackageName, "eft.com.res.MainActivity"));
                        resourcesIntent.putExtra("RESPONSE_ACTIVITY", responseActivity);
                        context.startActivity(resourcesIntent);
                    } catch (Exception e) {
                        Log.e(TAG, "Start resource install Failed on Exception");
                    }
                }
            });

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }


    /**
     * Broadcasts the regular files of fromDirectory as FileProvider URIs, under the
     * fromPackageName authority, to the explicit component toPackageName/toDirectory.
     * Subdirectories are skipped, not walked. fromDirectory must exist and be listable, since a
     * null listFiles result makes the file loops throw. The return value is false in every case.
     */
    public static boolean sendFilesByBroadcast(String intentName, Context context, String fromPackageName, String fromDirectory, String toPackageName, String toDirectory)
    {
        Intent installerIntent = new Intent();

        Log.e(TAG,"sendFilesByBroadcast: " + intentName + ":"  + fromPackageName + ":"+fromDirectory + ":"+toPackageName + ":"+toDirectory);
        installerIntent.setAction(intentName);
        installerIntent.setComponent(new ComponentName(toPackageName, toDirectory));
        installerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach the target even when it is in the
        // stopped state.
        installerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        installerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        installerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


        File instructionsDirectory = new File(fromDirectory);
        File[] filesToInstall = instructionsDirectory.listFiles();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        final PackageManager pm = context.getPackageManager();
        // Each resolved receiver package is granted read, write and persistable access to every
        // URI before sending. getUriForFile throws IllegalArgumentException for files outside the
        // provider's configured paths.
        List<ResolveInfo> resInfos = pm.queryBroadcastReceivers(installerIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0, n = resInfos.size(); i < n; i++) {
            ResolveInfo resInfo = resInfos.get(i);
            String packageName = resInfo.activityInfo.packageName;
            for (File xmlFile : filesToInstall) {
                if (!xmlFile.isDirectory())
                {
                    Uri instructUri = FileProvider.getUriForFile(context, fromPackageName, xmlFile);
                    context.grantUriPermission(packageName, instructUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.grantUriPermission(packageName, instructUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.grantUriPermission(packageName, instructUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    Log.e(TAG,"sendFilesByBroadcast URI:" + instructUri + "packageName:" + packageName );
                }
            }
        }
        // URIs are built again in a separate pass, so the list is filled even when no receiver
        // resolved and the grant loop did nothing.
        for (File xmlFile : filesToInstall) {
            if (!xmlFile.isDirectory()) {
                Uri instructUri = FileProvider.getUriForFile(context, fromPackageName, xmlFile);
                uris.add(instructUri);
            }
        }
        installerIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        Log.e(TAG, "Send App Update Request");
        context.sendBroadcast(installerIntent);
        return false;
    }


    /**
     * Activity form of sendFilesByBroadcast. It builds the same URI list, but resolves activities
     * instead of receivers and grants through the application context. startActivity throws
     * ActivityNotFoundException when the component is missing. It also always returns false.
     */
    public static boolean sendFilesToActivity(String intentName, Context context, String fromPackageName, String fromDirectory, String toPackageName, String toDirectory)
    {
        Intent installerIntent = new Intent();

        Log.e(TAG,"sendFilesToActivity: " + intentName + ":"  + fromPackageName + ":"+fromDirectory + ":"+toPackageName + ":"+toDirectory);
        installerIntent.setAction(intentName);
        installerIntent.setComponent(new ComponentName(toPackageName, toDirectory));
        installerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installerIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        installerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        installerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

        File instructionsDirectory = new File(fromDirectory);
        File[] filesToInstall = instructionsDirectory.listFiles();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfos = pm.queryIntentActivities(installerIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0, n = resInfos.size(); i < n; i++) {
            ResolveInfo resInfo = resInfos.get(i);
            for (File xmlFile : filesToInstall) {
                if (!xmlFile.isDirectory())
                {
                    Uri instructUri = FileProvider.getUriForFile(context, fromPackageName, xmlFile);
                    // Besides each resolved activity's package, fromPackageName, the authority
                    // named in the call, gets the same three grants.
                    context.getApplicationContext().grantUriPermission(fromPackageName, instructUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(fromPackageName, instructUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission(fromPackageName, instructUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

                    context.getApplicationContext().grantUriPermission( resInfo.activityInfo.packageName, instructUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission( resInfo.activityInfo.packageName, instructUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    context.getApplicationContext().grantUriPermission( resInfo.activityInfo.packageName, instructUri, Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
            }
        }
        for (File xmlFile : filesToInstall) {
            if (!xmlFile.isDirectory()) {
                Uri instructUri = FileProvider.getUriForFile(context, fromPackageName, xmlFile);
                uris.add(instructUri);
            }
        }
        installerIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Log.e(TAG, "Send App Update Request to: " + toPackageName + " : "  + toDirectory);
        context.startActivity(installerIntent);
        return false;
    }


        /**
     * 从assert复制文件
     * 
     * @param ctx 上下文
     * @param srcFile assert中的文件名
     * @param destFile  复制到该位置
     */
    public  static void copyFileFromAssets(Context ctx, String srcFile, String destFile) throws IOException {
        // Copies an asset to destFile unless destFile already exists with a length equal to the
        // stream's available() count. A new or replacing file is created, set to mode 744 through
        // Util.exec, then written in 1024-byte chunks. If create or delete fails, the method
        // returns silently. Copy errors are only logged; only closing a stream can throw
        // IOException to the caller.
        MalLog.log(TAG,"prepare copy ASSERT/"+srcFile+"file to"+destFile);
        InputStream iptStm = null;
        OutputStream optStm = null;

        try {
            iptStm = ctx.getAssets().open(srcFile);
            // available() serves as the asset size here and in the size comparison below.
            MalLog.log(TAG,"AssetsFilePath:"+srcFile+" FileSize:"+(iptStm==null?0: iptStm.available()));
            MalLog.log(TAG,"strDesFilePath:"+destFile);
            if (null == iptStm) {
                MalLog.log(TAG,"file["+srcFile+"]not exists in the ASSERT,don't need to copy!");
                return;
            }

            //不存在的话创建文件
            File file = new File(destFile);
            // An existing file is compared by size only. For example, a 2048-byte file with an
            // asset reporting 2048 is kept even if the contents differ, while 2047 leads to
            // delete, recreate, chmod and rewrite.
            if (!file.exists()) {
                if(!file.createNewFile())
                    return;
                // chmod runs right after creation, before any data is written.
                Util.exec("chmod 744 " + file);
            }
            else {
                //存在的话需要判断大小
                if(file.length() == iptStm.available()){
                    MalLog.log(TAG,"File is consistent, do not need to copy!");
                    iptStm.close();
                    return;
                }

                //不相等的话先删除文件
                if(file.delete()){
                    //创建文件
                    if(!file.createNewFile())
                        return;
                    Util.exec("chmod 744 " + file);
                }else {
                    return;
                }


            }

            // Both branches leave the file freshly created and empty before this stream opens it.
            optStm = new FileOutputStream(file);

            // 每次读取的字符串长度，如果为-1，代表全部读取完毕
            int nLen = 0;
            // 存储读取的数据信息
            byte[] buff = new byte[1024];
            if (null != iptStm && null != optStm) {
                // The loop stops on any read of 0 or less; read returns -1 at the end of the
                // stream.
                while ((nLen = iptStm.read(buff)) > 0) {
                    optStm.write(buff, 0, nLen);
                }
            }
        } catch (Exception ex) {
            // Errors are swallowed after logging, so a partly written destFile can remain, and the
            // next call judges it by size alone.
            MalLog.log(TAG, ex.getMessage());
        } finally {
            // The output is closed before the input; an IOException from the first close skips
            // closing the second.
            if (null != optStm) {
                optStm.close();
            }
            if (null != iptStm) {
                iptStm.close();
            }
        }
    }

}
