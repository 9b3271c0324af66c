/*
 * Performs one HTTP or HTTPS GET on a worker thread while the constructor blocks, polling every
 * 500 ms until responseCode leaves 0. doGet opens the connection and, for https, installs a socket
 * factory from an SSLContext built through Mal. It reads the body into responseData and writes
 * responseCode last, or sets it to -1 on any exception. Once construction returns, callers read
 * the result through the getters.
 */
package eft.com.eftservicelib.downloader.upload;

import eft.com.Mal;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Get {
    private final int CONNECT_TIMEOUT = 60000;
    /**
     * Volatile so the constructor's loop sees the worker thread's write; 0 means pending, -1
     * failure, and anything else is the HTTP status.
     */
    volatile int responseCode = 0;
    /**
     * Body lines are joined with the line breaks that readLine strips; this stays null if the
     * request fails before reading starts.
     */
    StringBuffer responseData;
    private URL getURL;

    private class GetTask implements Runnable {

        String url;

        public GetTask(String url)
        {
            this.url = url;
        }

        @Override
        public void run() {
            doGet(url,null );
        }
    }

    public Get(String url, byte[] data)
    {
        Thread gThread = new Thread(new GetTask(url));
        gThread.start();
        // block until the request thread has set a result (or -1 on error)
        while (responseCode == 0) {
            Mal.getInstance().getHardware().sleepMS(500);
        }
    }
    public void doGet(String url, String data)
    {
        try {
            getURL = new URL(url);
            boolean isSSL = false;
            String protocol = getURL.getProtocol();
            if ("https".equalsIgnoreCase(protocol)) {
                isSSL = true;
            }
            HttpURLConnection urlConnection;
            if (isSSL) {
                urlConnection = (HttpsURLConnection) getURL.openConnection();
            } else {
                urlConnection = (HttpURLConnection) getURL.openConnection();
            }
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            if (isSSL) {
                // The socket factory must be set before connect() below, or the handshake would
                // not use it.
                SSLContext ssl = Mal.getInstance().getComms().createMalConnection().createSSLContext("liquidtms.pem");
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(ssl.getSocketFactory());
            }
            urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
            urlConnection.connect();
            System.out.println("\nSending 'GET' request to URL : " + getURL.toString());
            System.out.println("Response Code : " + urlConnection.getResponseCode());

            // For a 4xx or 5xx status getInputStream throws, so such replies end in the catch with
            // -1 rather than their status code.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));

             responseData = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                responseData.append(inputLine);
            }
            in.close();
            // Written after responseData is filled, so once the constructor sees a nonzero code
            // the body is visible too; e.g. a 200 reply with lines "a" and "b" leaves "ab" and
            // 200.
            responseCode = urlConnection.getResponseCode();
            //print result
            System.out.println(responseData.toString());
        } catch (Exception ex) {
            responseCode = -1;
            ex.printStackTrace();
        }
    }
    public int getResponseCode()
    {
        return responseCode;
    }
    public StringBuffer getResponseData()
    {
        return responseData;
    }

    public URL getGetURL() {
        return getURL;
    }
}
