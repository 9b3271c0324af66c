/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): an HTTP status that carries no SOAP
 * answer.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    public HttpResponseException(String detailMessage) {
        super(detailMessage);
    }
}
