/*
 * Shared base of the TMS calls. A subclass gets the signed header fields from newRequest and adds
 * its own fields, in order, to the returned SoapRequest. It then hands that to send with the
 * method name. send posts a SOAP 1.1 envelope in .NET style through SSLConection to the configured
 * TMS URL and returns the answer's result. When the result is null, failureDetails tells why.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Base of the TMS SOAP requests: builds a signed request, sends it with SSLConection and gives
 * back the result of the answer.
 */
public class OptoSoap {
	static final String SERVICES_NS = "http://optomany.com/services";
	static final String ENTRY_POINT_NS = "http://schemas.datacontract.org/2004/07/Optomany.Messaging.EntryPoint";
	static final String MESSAGES_NS = "http://schemas.datacontract.org/2004/07/Optomany.Configuration.Update.Messages";
	static final String SOAP_ACTION_BASE = "http://optomany.com/services/IConfigurationUpdateService/";

	/**
	 * Why the last request failed
	 */
	public String failureDetails;

	/**
	 * A request with the Reference, the signed AuthenticationDetails and the SendAttempt; the
	 * caller adds its own fields.
	 */
	SoapRequest newRequest(String requestType, String merchantStoreId) {
		AuthDetails authDetails = new AuthDetails();
		authDetails.setProperty(0, OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
		// The time must be set and all of properties 0 to 4 filled before calculateSignature,
		// which signs their current values.
		authDetails.setRequestDateTime();
		authDetails.setProperty(2, requestType);
		authDetails.setProperty(3, merchantStoreId);
		authDetails.setProperty(4, "Hmac256");
		authDetails.calculateSignature();

		return new SoapRequest()
				.add(ENTRY_POINT_NS, "Reference", "Test")
				.add(ENTRY_POINT_NS, "AuthenticationDetails", authDetails)
				.add(ENTRY_POINT_NS, "SendAttempt", "1");
	}

	/**
	 * Sends the request as the method's "request" and gives the answer's result, or null with
	 * failureDetails set.
	 */
	Object send(String method, SoapRequest body) {
		SoapObject request = new SoapObject(SERVICES_NS, method);
		// The whole body travels as a single child named request inside the method element.
		request.addProperty(SERVICES_NS, "request", body);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.setAddAdornments(false);
		// Registers AuthDetails under this namespace and name so the envelope can write and read
		// it as that type.
		envelope.addMapping(ENTRY_POINT_NS, "AuthenticationDetails", AuthDetails.class);

		// Cleared first so a message from an earlier call on the same object never outlives a
		// success.
		failureDetails = null;
		if (!new SSLConection().doTrans(SOAP_ACTION_BASE + method, OptoSoapCfg.getInstance().getTmsUrl(), envelope)) {
			failureDetails = "No answer from the TMS";
			return null;
		}
		try {
			Object result = envelope.getResponse();
			Log.i("RESPONSE", method + (result == null ? ": empty" : ": answered"));
			if (result == null)
				failureDetails = "Empty answer from the TMS";
			return result;
		} catch (SoapFault e) {
			Log.e("SOAPLOG", String.valueOf(e.getMessage()));
			failureDetails = e.getMessage();
		}
		return null;
	}

	/**
	 * The fields of a request, written in the order they are added
	 */
	static class SoapRequest implements KvmSerializable {
		private final List<PropertyInfo> properties = new ArrayList<>();

		SoapRequest add(String namespace, String name, Object value) {
			PropertyInfo info = new PropertyInfo();
			info.namespace = namespace;
			info.name = name;
			// Strings are marked string-typed and anything else, such as AuthDetails, as an
			// object, which decides how ksoap2 writes the value.
			info.type = value instanceof String ? PropertyInfo.STRING_CLASS : PropertyInfo.OBJECT_CLASS;
			info.setValue(value);
			properties.add(info);
			return this;
		}

		@Override
		public Object getProperty(int index) {
			return properties.get(index).getValue();
		}

		@Override
		public int getPropertyCount() {
			return properties.size();
		}

		@Override
		public void setProperty(int index, Object value) {
			properties.get(index).setValue(value);
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
			// Only the namespace, name and type are copied; ksoap2 takes the value through
			// getProperty.
			PropertyInfo own = properties.get(index);
			info.namespace = own.namespace;
			info.name = own.name;
			info.type = own.type;
		}
	}
}
