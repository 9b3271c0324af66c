/*
 * Activates the terminal with the TMS. performRequest fills the four activation fields, optionally
 * from the configuration defaults, and sends them in a signed request. On a full answer it copies
 * the returned identities and signature key into OptoSoapCfg, marks it activated and saves it.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import org.ksoap2.serialization.SoapObject;

/**
 * Sends an Activate SOAP call with the store, department, licence and store key and, when the
 * TMS accepts it, stores the installation it returns.
 */
public class OptoActivation extends OptoSoap {
	public String METHOD_NAME = "Activate";

	String storeId;
	String deptId;
	String licence;
	String storekey;

	/**
	 * @param useDefaults activate with the selected environment's default store, department,
	 *                    licence and store key instead of the fields
	 */
	public boolean performRequest(boolean useDefaults) {
		OptoSoapCfg cfg = OptoSoapCfg.getInstance();
		// Without useDefaults the caller must have set the four fields; any left unset stay null.
		if (useDefaults) {
			storeId = cfg.getDefaultMerchStoreID();
			deptId = cfg.getDefaultDepartmentId();
			licence = cfg.getDefaultLicenceKey();
			storekey = cfg.getDefaultStoreKey();
		}

		SoapRequest request = newRequest("ActivationRequest", storeId)
				.add(MESSAGES_NS, "MerchantStoreId", storeId)
				.add(MESSAGES_NS, "MerchantDepartmentId", deptId)
				.add(MESSAGES_NS, "LicenceKey", licence)
				.add(MESSAGES_NS, "StoreKey", storekey);

		Object result = send(METHOD_NAME, request);
		// A null or non-object answer is a failure; failureDetails is then whatever send left in
		// it.
		if (!(result instanceof SoapObject)) {
			Log.e("SOAPLOG", "Activation failed: " + failureDetails);
			return false;
		}
		SoapObject installation = (SoapObject) result;
		try {
			cfg.setInstallationId(installation.getProperty("InstallationId").toString());
			cfg.setLicenceId(installation.getProperty("LicenceId").toString());
			cfg.setPaymentGatewayId(installation.getProperty("PaymentChannelId").toString());
			cfg.setDeviceId(installation.getProperty("DeviceId").toString());
			cfg.setMerchantStoreId(installation.getProperty("MerchantStoreId").toString());
			cfg.setMerchantId(installation.getProperty("MerchantId").toString());
			cfg.setMerchantStoreSignatureKeyId(installation.getProperty("MerchantStoreSignatureKeyId").toString());
			cfg.setMerchantSignatureKeyId(installation.getProperty("MerchantStoreSignatureKeyId").toString());
			cfg.setMerchantStoreSignatureKey(installation.getProperty("MerchantStoreSignatureKey").toString());
			cfg.setProductId(installation.getProperty("ProductId").toString());
			cfg.setDeviceTypeId(installation.getProperty("DeviceTypeId").toString());
		} catch (RuntimeException e) {
			failureDetails = "Incomplete activation: " + e.getMessage();
			Log.e("SOAPLOG", failureDetails);
			return false;
		}
		// Marked activated before saveConfig so the flag is in place when the configuration is
		// saved.
		cfg.setActiavted(true);
		cfg.saveConfig();
		return true;
	}
}
