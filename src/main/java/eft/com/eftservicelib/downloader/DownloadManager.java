/*
 * Records the last download's time, result and reason in EnvCfg under fixed keys.
 */
package eft.com.eftservicelib.downloader;

import eft.com.global.config.EnvCfg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DownloadManager {

    public static final String LAST_DOWNLOAD_DATE = "dmgr.LastDownloadDate";
    public static final String LAST_DOWNLOAD_RESULT = "dmgr.LastDownloadResult";
    public static final String LAST_DOWNLOAD_REASON = "dmgr.LastDownloadReason";

    // records when the last download ran and how it ended
    public static void setLastDownloadDate(String result, String reason) {
        // The time is the device's local clock with a fixed locale; the three values are committed
        // one by one, so a reader in between can see a new date beside the old result.
        EnvCfg.getInstance().storeValue(LAST_DOWNLOAD_DATE, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date()));
        EnvCfg.getInstance().storeValue(LAST_DOWNLOAD_RESULT, result);
        EnvCfg.getInstance().storeValue(LAST_DOWNLOAD_REASON, reason);
    }
}
