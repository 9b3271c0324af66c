/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): HttpTransportSE over https, with
 * the default SSL socket factory.
 */
package org.ksoap2.transport;

public class HttpsTransportSE extends HttpTransportSE {

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
    }
}
