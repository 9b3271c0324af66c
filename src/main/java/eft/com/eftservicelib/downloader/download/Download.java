/*
 * Fetches one URL into a file in a download folder, on a background thread that startDownload
 * starts. The file is named after the URL's last path segment. Callers poll getDownload_status and
 * getDownloadProgress, which are volatile so the poller sees the thread's writes. https
 * connections trust only the certificate that createSSLContext loads from the common folder.
 * finish sets the end status and, on completion, 100 percent.
 */
package eft.com.eftservicelib.downloader.download;

import eft.com.Mal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Downloads a file over http or https into the app's download folder on its own thread.
 */
public class Download {

    private final int CONNECT_TIMEOUT = 60000;
    private URL downloadURL = null;
    private String localFilePath = null;

    private Thread downloadThread = null;

    private volatile DOWNLOAD_STATUS download_status = DOWNLOAD_STATUS.DOWNLOAD_INIT;
    private volatile int downloadProgress = 0;

    public Download(String url) {
        try {
            downloadURL = new URL(url);
            File folder = new File(Mal.getInstance().getMalContext().getFilesDir(), "download");
            folder.mkdirs();
            // Example: a URL path of /a/b/app.apk gives the file app.apk in the download folder;
            // two URLs with the same last segment share one file.
            localFilePath = new File(folder, new File(downloadURL.getPath()).getName()).getPath();
        } catch (Exception ex) {
            ex.printStackTrace();
            download_status = DOWNLOAD_STATUS.DOWNLOAD_FAILED;
        }
    }

    // overwrite: fetch again even when the file is already here
    public void startDownload(boolean overwrite) {
        // a download is already running, or the url was bad
        if ((downloadThread != null && downloadThread.getState() != Thread.State.TERMINATED) || downloadURL == null) {
            return;
        }
        // An existing file counts as complete without any network call, and progress jumps to 100.
        if (!overwrite && new File(localFilePath).exists()) {
            finish(DOWNLOAD_STATUS.DOWNLOAD_COMPLETE);
            return;
        }
        // Set before the thread starts so a caller polling right after this call already sees the
        // download as running.
        download_status = DOWNLOAD_STATUS.DOWNLOAD_IN_PROGRESS;
        downloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                finish(attemptDownload());
            }
        });
        downloadThread.start();
    }

    private DOWNLOAD_STATUS attemptDownload() {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) downloadURL.openConnection();
            if (urlConnection instanceof HttpsURLConnection) {
                SSLContext ssl = Mal.getInstance().getComms().createMalConnection().createSSLContext("liquidtms.pem");
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ssl.getSocketFactory());
            }
            // Only bounds connecting; reading has no timeout. It and the socket factory must be
            // set before getResponseCode, which opens the connection.
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            if (urlConnection.getResponseCode() != 200) {
                return DOWNLOAD_STATUS.DOWNLOAD_FAILED_COMMS;
            }
            // -1 when the server sends no length; progress then stays 0 until finish sets 100.
            long size = urlConnection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = urlConnection.getInputStream(); OutputStream out = new FileOutputStream(localFilePath)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Example with size 1000: after 500 bytes progress is 50, after all 1000 it is
                    // held at 99.
                    if (size > 0) {
                        // 100 is only reached once the status is set
                        downloadProgress = (int) Math.min(99, done * 100 / size);
                    }
                }
            }
            return DOWNLOAD_STATUS.DOWNLOAD_COMPLETE;
        } catch (Exception ex) {
            ex.printStackTrace();
            return DOWNLOAD_STATUS.DOWNLOAD_FAILED;
        }
    }

    private void finish(DOWNLOAD_STATUS status) {
        download_status = status;
        if (status == DOWNLOAD_STATUS.DOWNLOAD_COMPLETE) {
            downloadProgress = 100;
        }
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    // nothing cancels a download once started
    public boolean isCancelled() {
        return false;
    }

    public DOWNLOAD_STATUS getDownload_status() {
        return download_status;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public enum DOWNLOAD_STATUS {
        DOWNLOAD_INIT,
        DOWNLOAD_COMPLETE,
        DOWNLOAD_IN_PROGRESS,
        DOWNLOAD_FAILED,
        DOWNLOAD_FAILED_COMMS
    }
}
