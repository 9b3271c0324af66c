/*
 * Logs at info level; a null message prints as the text null.
 */
package eft.com.local.logger;

import android.util.Log;

public class MalLog {

    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }
}
