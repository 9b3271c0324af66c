/*
 * Sends the screen progress-dialog and update-complete events as broadcasts through the Mal
 * context, so Mal must have been given a context first.
 */
package eft.com.eftservicelib.downloader;

import android.content.Intent;

import eft.com.Mal;
import eft.com.eftservicelib.messages.IMessages;

/**
 * Tells the service's screen, by broadcast, how a TMS request is going and how it ended.
 */
public class DownloadDirector {

    // while silent, no progress is shown
    public static boolean isSilent = false;

    public static void newProgressDialog(String title, String message, boolean indeterminate) {
        // Silence only suppresses showing; dismissProgressDialog and updateComplete still
        // broadcast, so a dismiss can arrive for a dialog never shown.
        if (isSilent) {
            return;
        }
        Intent intent = new Intent(IMessages.APP_SVC_PROGRESS_DIALOG);
        intent.putExtra("show", true);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("indeterminate", indeterminate);
        send(intent);
    }

    public static void dismissProgressDialog() {
        send(new Intent(IMessages.APP_SVC_PROGRESS_DIALOG).putExtra("show", false));
    }

    // refresh: the configuration changed, so the screen reloads it
    public static void updateComplete(boolean success, boolean refresh) {
        Intent intent = new Intent(IMessages.APP_UPDATE_COMPLETE_EVENT);
        intent.putExtra("success", success);
        intent.putExtra("refresh", refresh);
        send(intent);
    }

    private static void send(Intent intent) {
        // Throws a NullPointerException when Mal has no instance or no context yet.
        Mal.getInstance().getMalContext().sendBroadcast(intent);
    }
}
