/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): an element of an answer that holds
 * only text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String value;

    /**
     * Namespace and name are ignored here, whereas ksoap2's SoapPrimitive keeps them for
     * getNamespace and getName.
     */
    public SoapPrimitive(String namespace, String name, String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
