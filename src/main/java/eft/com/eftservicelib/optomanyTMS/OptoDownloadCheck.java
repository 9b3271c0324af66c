/*
 * Runs the two TMS calls of a download cycle. performRequest sends a signed DownloadCheck and
 * wraps each object in the answer as a DownloadItem. After the downloads, updateServerWithResults
 * sends one UpdateStatus per item with the outcome for its kind.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Log;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

/**
 * Asks the TMS what there is to download for this installation, and reports back how the
 * downloads went.
 */
public class OptoDownloadCheck extends OptoSoap {
	public String METHOD_NAME = "DownloadCheck";
	public String STATUS_METHOD_NAME = "UpdateStatus";

	/**
	 * @return the items on offer, or null with failureDetails set
	 */
	public ArrayList<DownloadItem> performRequest() {
		OptoSoapCfg cfg = OptoSoapCfg.getInstance();
		SoapRequest request = newRequest("DownloadCheckRequest", cfg.getMerchantStoreId())
				.add(MESSAGES_NS, "InstallationId", cfg.getInstallationId())
				.add(MESSAGES_NS, "PaymentChannelId", cfg.getPaymentGatewayId())
				.add(MESSAGES_NS, "ProductId", cfg.getProductId());

		Object result = send(METHOD_NAME, request);
		if (!(result instanceof SoapObject)) {
			// send leaves failureDetails null when the answer is a non-null value that is not an
			// object, so this fills it.
			if (failureDetails == null)
				failureDetails = "Bad answer from the TMS";
			return null;
		}
		SoapObject list = (SoapObject) result;
		ArrayList<DownloadItem> items = new ArrayList<>();
		for (int i = 0; i < list.getPropertyCount(); i++) {
			// Only object children become items; any plain values in the list are skipped, and an
			// empty list gives an empty result, not null.
			if (list.getProperty(i) instanceof SoapObject)
				items.add(new DownloadItem((SoapObject) list.getProperty(i)));
		}
		return items;
	}

	/**
	 * Reports each item that was downloaded as a success or a failure.
	 *
	 * @return true when the TMS took every report
	 */
	public boolean updateServerWithResults(ArrayList<DownloadItem> items, boolean swError, boolean cfgError, boolean swDownload, boolean cfgDownload) {
		OptoSoapCfg cfg = OptoSoapCfg.getInstance();
		boolean sent = true;
		for (DownloadItem item : items) {
			String type = item.getProperty(DownloadItem.UPDATE_TYPE).toString();
			boolean error;
			// Example: with swDownload true and cfgDownload false, Software items are reported
			// with swError and Configuration items are skipped; the type match ignores case.
			if (swDownload && type.equalsIgnoreCase("Software"))
				error = swError;
			else if (cfgDownload && type.equalsIgnoreCase("Configuration"))
				error = cfgError;
			else
				continue;

			SoapRequest request = newRequest("UpdateStatusRequest", cfg.getMerchantStoreId())
					.add(MESSAGES_NS, "InstallationId", cfg.getInstallationId())
					.add(MESSAGES_NS, "ItemId", item.getProperty(DownloadItem.ITEM_ID).toString())
					.add(MESSAGES_NS, "UpdateType", type)
					.add(MESSAGES_NS, "Version", item.getProperty(DownloadItem.VERSION).toString())
					.add(MESSAGES_NS, "Status", error ? "Failed" : "Success");
			// A failed report does not stop the loop; later items are still reported and
			// failureDetails keeps only the last failure. With no matching items this returns
			// true.
			if (send(STATUS_METHOD_NAME, request) == null) {
				Log.e("SOAPLOG", "Status report failed: " + failureDetails);
				sent = false;
			}
		}
		return sent;
	}

	/**
	 * One item on offer: property 2 is its update type (Configuration or Software), 5 its url and
	 * 6 its version.
	 */
	public static class DownloadItem {
		static final int ITEM_ID = 0;
		static final int UPDATE_TYPE = 2;
		static final int URL = 5;
		static final int VERSION = 6;
		private static final String[] NAMES = {"ItemId", "Name", "UpdateType", "Description", "Size", "Url", "Version"};

		private final SoapObject item;

		DownloadItem(SoapObject item) {
			this.item = item;
		}

		public Object getProperty(int index) {
			// Looks the value up by name; indexes 1, 3 and 4 have no constant, and an index past 6
			// throws.
			return item.getProperty(NAMES[index]);
		}
	}
}
