/*
 * Holds a helper that starts a process and returns its exit code.
 */
package eft.com.global.util;

import eft.com.local.logger.MalLog;

public class Util {

    private static final String TAG = "eft.com.Util";

    // runs a shell command and waits for it, giving its exit code (-1 when it could not be run)
    public static int exec(String command) {
        try {
            // Runtime.exec splits the string on whitespace with no quoting; waitFor blocks this
            // thread until the process ends.
            Process process = Runtime.getRuntime().exec(command);
            return process.waitFor();
        } catch (Exception ex) {
            MalLog.log(TAG, "exec failed: " + command + " " + ex.getMessage());
            return -1;
        }
    }
}
