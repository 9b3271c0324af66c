/*
 * Sends a SOAP "Deactivate" call to the terminal management service and, once a response is read,
 * clears the stored configuration. performRequest fills a DeactivationRequest with values from the
 * OptoSoapCfg singleton and attaches a signed AuthDetails block. It wraps the request in a ksoap2
 * envelope and hands it to SSLConection.doTrans. It returns true only when the transport reports
 * success and the response is read without a SoapFault. The inner class gives ksoap2 the index,
 * value, element name and namespace for each request field.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.util.Hashtable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class OptoDeactivate extends OptoSoap{
	/**
	 * Sent together with the URL from OptoSoapCfg.getTmsUrl when doTrans is called.
	 */
	public String SOAP_ACTION = SOAP_ACTION_BASE + "Deactivate";
	public String METHOD_NAME = "Deactivate";
	
	public boolean performRequest(){
		SoapObject request = new SoapObject(SERVICES_NS,METHOD_NAME);
		SSLConection ssl  = new SSLConection();
		DeactivationRequest deactivationRequest = new DeactivationRequest();
		deactivationRequest.setProperty(deactivationRequest.REFERENCE, "Test");
		deactivationRequest.setProperty(deactivationRequest.SENDATTEMPT, "1");
		deactivationRequest.setProperty(deactivationRequest.PAYMENTCHANNEL, OptoSoapCfg.getInstance().getPaymentGatewayId());
		deactivationRequest.setProperty(deactivationRequest.INSTALLID, OptoSoapCfg.getInstance().getInstallationId());
		deactivationRequest.setProperty(deactivationRequest.LICENCEKEY, OptoSoapCfg.getInstance().getDefaultLicenceKey());
		deactivationRequest.setProperty(deactivationRequest.STOREKEY, OptoSoapCfg.getInstance().getMerchantStoreSignatureKey());
		
		// AuthDetails
		AuthDetails authDetails = new AuthDetails();
		authDetails.setProperty(0, OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
		authDetails.setRequestDateTime();
		authDetails.setProperty(2,"DeactivationRequest");
		authDetails.setProperty(3, OptoSoapCfg.getInstance().getMerchantStoreId());
		authDetails.setProperty(4, "Hmac256");
		
		// Called after the other auth fields are set, so those values are in place when the
		// signature is calculated.
		authDetails.calculateSignature();
		deactivationRequest.setProperty(deactivationRequest.AUTHDETAILS, authDetails);
		
		// The filled request becomes the single "request" child of the Deactivate element in
		// SERVICES_NS.
		request.addProperty(SERVICES_NS,"request",deactivationRequest);
		
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// In ksoap2, implicitTypes leaves out xsi:type attributes, dotNet switches to the
		// .NET-style element encoding, and disabling adornments drops the id and root attributes.
		envelope.implicitTypes = true;
		envelope.setOutputSoapObject(request);
		envelope.dotNet = true;
		envelope.setAddAdornments(false);
		
		// Tells the serializer which class stands for the AuthenticationDetails type in
		// ENTRY_POINT_NS, the type that the nested auth block belongs to.
		envelope.addMapping(ENTRY_POINT_NS, "AuthenticationDetails", AuthDetails.class);
		// On transport failure this returns false at once, so the configuration is left as it was.
		if(!ssl.doTrans(SOAP_ACTION, OptoSoapCfg.getInstance().getTmsUrl(), envelope))
			return false;
		SoapObject result = null;
		try{
			// getResponse throws SoapFault when the reply body holds a fault, which skips the
			// reset below.
			result = (SoapObject)envelope.getResponse();
			Log.i( "RESPONSE", String.valueOf(result));
			//delete the content of the config file
			OptoSoapCfg.getInstance().resetConfig();
			return true;
		}catch(SoapFault e){
			Log.e("SOAPLOG",e.getMessage());
			e.printStackTrace();
		}
		return false;
	}
	
	
/**
 * Serializable form of the request: the seven index constants are the only keys its getProperty,
 * setProperty and getPropertyInfo switches handle.
 */
private class DeactivationRequest implements KvmSerializable{
		
		
		public final int REFERENCE = 0;
		public final int AUTHDETAILS = 1;
		public final int SENDATTEMPT = 2;
		
		public final int INSTALLID  = 3;
		public final int LICENCEKEY = 4;
		public final int PAYMENTCHANNEL=5;
		public final int STOREKEY=6;
		
		/**
		 * Must stay equal to the number of indices, 0 to 6, because the serializer asks for each
		 * index below this count.
		 */
		private final int PROPERTY_COUNT = 7;
		
		
		
		private String _Reference;
		private String _EnvironmentId;
		private String _SendAttemp;

		private String _ProductId;
		private AuthDetails _authDetail;
		
		private String _StoreKey;
		private String _LicenceKey;
		private String _PaymentChanId;
		private String _InstallationId;
		
		@Override
		public Object getProperty(int arg) {
			// An index outside 0 to 6 falls through and returns null.
			switch(arg){
			case REFERENCE :
				return _Reference;
			case AUTHDETAILS :
				return _authDetail;
			case SENDATTEMPT :
				return _SendAttemp;
			case INSTALLID :
				return _InstallationId;
			case LICENCEKEY :
				return _LicenceKey;
			case PAYMENTCHANNEL :
				return _PaymentChanId;
			case STOREKEY :
				return _StoreKey;
			}
			return null;
		}

		@Override
		public int getPropertyCount() {
			return PROPERTY_COUNT;
		}

		@Override
		public void setProperty(int arg0, Object arg1) {
			// Unknown indices are ignored; a value of the wrong type fails the cast with
			// ClassCastException.
			switch(arg0){
			case REFERENCE:
				_Reference = (String)arg1;
				break;
			case AUTHDETAILS :
				_authDetail = (AuthDetails)arg1;
				break;
			case SENDATTEMPT :
				_SendAttemp = (String)arg1;
				break;
			case INSTALLID :
				_InstallationId =(String)arg1;
				break;
			case LICENCEKEY :
				_LicenceKey = (String)arg1;
				break;
			case PAYMENTCHANNEL :
				_PaymentChanId = (String)arg1;
				break;
			case STOREKEY :
				_StoreKey = (String)arg1;
				break;
			}
		}

		@SuppressWarnings("rawtypes")
		@Override
		public void getPropertyInfo(int index, Hashtable properties,PropertyInfo info) {
			// ENTRY_POINT_NS is the default, and indices 3 to 6 override it with MESSAGES_NS. For
			// example, index 4 is written as LicenceKey in MESSAGES_NS, while index 0 is written
			// as Reference in ENTRY_POINT_NS.
			info.namespace = ENTRY_POINT_NS;
			switch(index){
			case REFERENCE :
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "Reference";
				break;
			case AUTHDETAILS :
				info.type = PropertyInfo.OBJECT_CLASS;
				info.name = "AuthenticationDetails";
				break;
			case SENDATTEMPT:
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "SendAttempt";
				break;
			case INSTALLID :
				info.type = PropertyInfo.STRING_CLASS;
				info.name ="InstallationId";
				info.namespace=MESSAGES_NS;
				break;
			case LICENCEKEY :
				info.type = PropertyInfo.STRING_CLASS;
				info.name = "LicenceKey";
				info.namespace=MESSAGES_NS;
				break;
			case PAYMENTCHANNEL :
				info.type =PropertyInfo.STRING_CLASS;
				info.name = "PaymentChannelId";
				info.namespace=MESSAGES_NS;
				break;
			case STOREKEY :
				info.type= PropertyInfo.STRING_CLASS;
				info.name="StoreKey";
				info.namespace=MESSAGES_NS;
				break;
			}
		}
		
	}


	/**
	 * These fields are reached only through the accessors below, while performRequest takes its
	 * values from OptoSoapCfg.
	 */
	String storeId;
	String deptId;
	String licence;
	String storekey;
	String installationId;
	
	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getDeptId() {
		return deptId;
	}

	public void setDeptId(String deptId) {
		this.deptId = deptId;
	}

	public String getLicence() {
		return licence;
	}

	public void setLicence(String licence) {
		this.licence = licence;
	}

	public String getStorekey() {
		return storekey;
	}

	public void setStorekey(String storekey) {
		this.storekey = storekey;
	}

	public String getInstallationId() {
		return installationId;
	}

	public void setInstallationId(String installationId) {
		this.installationId = installationId;
	}
}
