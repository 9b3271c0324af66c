/*
 * Stand-in for ksoap2-android (see org.ksoap2.SoapEnvelope): writes the request, with its
 * SoapObject and KvmSerializable properties, as a SOAP 1.1 envelope, and reads the answer's body
 * back into SoapObjects, or a SoapFault.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Leave out xsi:type attributes */
    public boolean implicitTypes;

    /** Properties without a namespace take their parent's, as .NET services expect */
    public boolean dotNet;

    private boolean addAdornments = true;
    private final Map<Class<?>, String[]> classToQName = new HashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        classToQName.put(clazz, new String[]{namespace, name});
    }

    /** The first property of the answer's body; a fault is thrown */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        return body == null || body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public String toXml() {
        SoapObject request = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<v:Envelope xmlns:v=\"" + ENV + "\" xmlns:i=\"" + XSI + "\"><v:Header/><v:Body>");
        writeElement(sb, request.getNamespace(), request.getName(), request, addAdornments ? " id=\"o0\" v:root=\"1\"" : "");
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    @SuppressWarnings("rawtypes")
    private void writeElement(StringBuilder sb, String namespace, String name, Object value, String attributes) {
        sb.append('<').append(name).append(" xmlns=\"").append(escape(namespace == null ? "" : namespace)).append('"').append(attributes);
        String[] type = value == null ? null : classToQName.get(value.getClass());
        if (!implicitTypes && type != null) {
            sb.append(" xmlns:t=\"").append(escape(type[0])).append("\" i:type=\"t:").append(type[1]).append('"');
        }
        if (value == null) {
            sb.append(" i:nil=\"true\"/>");
            return;
        }
        sb.append('>');
        if (value instanceof SoapObject) {
            SoapObject object = (SoapObject) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = object.getPropertyInfo(i);
                writeElement(sb, childNamespace(info.namespace, namespace), info.name, info.getValue(), "");
            }
        } else if (value instanceof KvmSerializable) {
            KvmSerializable object = (KvmSerializable) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, new Hashtable(), info);
                writeElement(sb, childNamespace(info.namespace, namespace), info.name, object.getProperty(i), "");
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private String childNamespace(String own, String parent) {
        return own != null ? own : dotNet ? parent : "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Reads the body of an answer: its first element, a Fault or the response */
    public void parseBody(Element body) {
        Element first = firstElement(body);
        if (first != null && "Fault".equals(first.getLocalName())) {
            bodyIn = new SoapFault(childText(first, "faultstring"));
        } else {
            bodyIn = first == null ? null : read(first);
        }
    }

    private static Object read(Element element) {
        if (firstElement(element) == null) {
            String text = element.getTextContent();
            return text.isEmpty() ? new SoapObject(element.getNamespaceURI(), "anyType")
                    : new SoapPrimitive(element.getNamespaceURI(), element.getLocalName(), text);
        }
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                object.addProperty(n.getNamespaceURI(), n.getLocalName(), read((Element) n));
            }
        }
        return object;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String childText(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (localName.equals(n.getLocalName())) {
                return n.getTextContent();
            }
        }
        return "";
    }
}
