/*
 * Stand-in for ksoap2-android (see SoapEnvelope): the fault a SOAP server answered with.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    /**
     * The fault text lives only in the exception message here, whereas ksoap2's SoapFault keeps it
     * in a public faultstring field, which its getMessage returns.
     */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
