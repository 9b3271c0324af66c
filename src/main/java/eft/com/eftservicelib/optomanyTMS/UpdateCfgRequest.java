/*
 * Fetches one configuration table by name and version through a signed GetConfiguration call and
 * parses the answer's text as a JSON array.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import org.json.JSONArray;

/**
 * Asks the TMS for the rows of one configuration table, which it answers as a JSON array.
 */
public class UpdateCfgRequest extends OptoSoap {
	public String METHOD_NAME = "GetConfiguration";

	/**
	 * @return the table's rows, or null when the TMS gave none
	 */
	public JSONArray performRequest(String table, String version) {
		OptoSoapCfg cfg = OptoSoapCfg.getInstance();
		SoapRequest request = newRequest("ConfigurationRequest", cfg.getMerchantStoreId())
				.add(MESSAGES_NS, "InstallationId", cfg.getInstallationId())
				.add(MESSAGES_NS, "PaymentChannelId", cfg.getPaymentGatewayId())
				.add(MESSAGES_NS, "TableName", table)
				.add(MESSAGES_NS, "TableVersion", version);

		Object result = send(METHOD_NAME, request);
		// failureDetails has already been set by send here.
		if (result == null)
			return null;
		try {
			// The result's text must itself be a JSON array; an object or other text lands in the
			// catch.
			return new JSONArray(result.toString());
		} catch (Exception e) {
			failureDetails = "Bad rows for " + table;
			Log.e("SOAPLOG", failureDetails + ": " + e.getMessage());
			return null;
		}
	}
}
