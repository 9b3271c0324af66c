/*
 * Sends a fixed text body by HTTP or HTTPS POST on a background thread, retrying when the server
 * replies with a status other than 200. startPost refuses to start while an earlier thread is
 * alive; otherwise it resets tryCount, sets post_status to POST_IN_PROGRESS and starts a thread
 * that loops over attemptPost. Only the final attempt's status is stored, so callers poll
 * getPost_status until it leaves POST_IN_PROGRESS. An exception in any attempt stops retrying at
 * once with POST_FAILED.
 */
package eft.com.eftservicelib.downloader.upload;

import eft.com.Mal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Post {

    private final int CONNECT_TIMEOUT = 60000;
    /**
     * Stays null if the URL is malformed; every attempt then throws on getProtocol and ends as
     * POST_FAILED.
     */
    private URL postURL = null;
    private String postData = null;

    private Thread postThread = null;

    /**
     * Volatile so a poller sees the worker thread's final write; null until startPost first runs.
     */
    private volatile POST_STATUS post_status;
    private int tryCount = 0;
    /**
     * Total attempts per run, the first included; the do-while always makes at least one attempt,
     * even when this is 0.
     */
    private int maxRetryCount = 3;

    public Post(String url, String data) {
        try {
            postURL = new URL(url);
            postData = data;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startPost() {

        // a post is already running
        if (postThread != null && postThread.getState() != Thread.State.TERMINATED) {

            return;
        }
        // Set before the thread starts, so a caller polling right after startPost never sees the
        // previous run's result.
        post_status = POST_STATUS.POST_IN_PROGRESS;
        tryCount = 0;
        postThread = new Thread(new Runnable() {
            private POST_STATUS attemptPost() {
                try {
                    DataOutputStream out = null;
                    boolean isSSL = false;
                    String protocol = postURL.getProtocol();
                    if ("https".equalsIgnoreCase(protocol)) {
                        isSSL = true;
                    }
                    HttpURLConnection urlConnection;
                    if (isSSL) {
                        urlConnection = (HttpsURLConnection) postURL.openConnection();
                    } else {
                        urlConnection = (HttpURLConnection) postURL.openConnection();
                    }
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    // Identity asks the server not to compress the response body.
                    urlConnection.setRequestProperty("Accept-Encoding", "identity");
                    urlConnection.setRequestProperty("Content-Type", "text/plain");

                    if (isSSL) {
                        SSLContext ssl = Mal.getInstance().getComms().createMalConnection().createSSLContext("liquid-ca.pem");
                        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ssl.getSocketFactory());
                    }
                    urlConnection.setConnectTimeout(CONNECT_TIMEOUT);

                    urlConnection.connect();
                    out = new DataOutputStream(urlConnection.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                    writer.write(postData);
                    writer.flush();
                    writer.close();
                    // Blocks until the server answers the written body.
                    int responseCode = urlConnection.getResponseCode();
                    System.out.println("\nSending 'POST' request to URL : " + postURL.toString());
                    System.out.println("Response Code : " + responseCode);
                    // Any other status, even 201 or 204, counts as a comms failure and is retried.
                    if (responseCode != 200) {
                        return POST_STATUS.POST_FAILED_COMMS;
                    }

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(urlConnection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    System.out.println(response.toString());
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Exceptions are not retried: the loop only continues on POST_FAILED_COMMS.
                    return POST_STATUS.POST_FAILED;
                }
                return POST_STATUS.POST_COMPLETE;
            }

            @Override
            public void run() {
                POST_STATUS status;
                // retry only on a non-200 response, up to maxRetryCount attempts
                do {
                    status = attemptPost();
                    tryCount++;
                } while (status == POST_STATUS.POST_FAILED_COMMS && tryCount < maxRetryCount);
                post_status = status;
            }
        });
        postThread.start();
    }

    public URL getPostURL() {
        return postURL;
    }

    public POST_STATUS getPost_status() {
        return post_status;
    }

    public int getTryCount() {
        return tryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    /**
     * Read by the loop condition after each attempt; set it before startPost.
     */
    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public enum POST_STATUS {
        POST_INIT,
        POST_COMPLETE,
        POST_IN_PROGRESS,
        POST_FAILED,
        POST_FAILED_COMMS,
        POST_STARTING,
        POST_COMMS_INITING,
        POST_COMMS_CANCELLED,
        POST_COMMS_CANCELLING
    }
}
