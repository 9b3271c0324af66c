/*
 * Stand-in for ksoap2-android, which no registry here serves: a small SOAP 1.1 client with only
 * the members this library calls. The envelope holds the outgoing request and the parsed answer.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Only SOAP 1.1 (VER11) is written */
    public final int version;

    /** The request to send */
    public Object bodyOut;

    /** The parsed answer: a serialization.SoapObject, or a SoapFault */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
