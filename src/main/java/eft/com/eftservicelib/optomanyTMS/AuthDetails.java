/*
 * Builds the signed authentication block of a request as ksoap2 properties. Callers set properties
 * 0, 2, 3 and 4, call setRequestDateTime, and call calculateSignature last. The signature covers
 * only the values present at that moment, so any later change leaves it stale.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * The AuthenticationDetails of a TMS request: properties 0 to 4 are the merchant signature key
 * id, the request time, the request type, the merchant store id and the signature algorithm;
 * property 5 is their HMAC-SHA256 signature with the merchant store signature key.
 */
public class AuthDetails implements KvmSerializable {
	private static final int REQUEST_DATE_TIME = 1;
	private static final int SIGNATURE = 5;

	private static final String[] NAMES = {"MerchantSignatureKeyId", "RequestDateTime", "RequestType",
			"MerchantStoreId", "SignatureAlgorithm", "Signature"};

	private final String[] values = new String[NAMES.length];

	public void setRequestDateTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
		// Formatted in UTC so the trailing Z holds whatever the device's time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		values[REQUEST_DATE_TIME] = format.format(new Date());
	}

	/**
	 * The text that is signed: properties 0 to 4 in order
	 */
	String signedText() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < SIGNATURE; i++) {
			// A missing value adds nothing, so null and empty sign the same; values are joined
			// with no separator, so the boundaries between them are not part of the signed text.
			text.append(values[i] == null ? "" : values[i]);
		}
		return text.toString();
	}

	public void calculateSignature() {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(OptoSoapCfg.getInstance().getMerchantStoreSignatureKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// HMAC-SHA256 gives 32 bytes, which Base64 without line wrapping turns into 44
			// characters.
			values[SIGNATURE] = Base64.encodeToString(mac.doFinal(signedText().getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing store key, leaves the signature null rather than
			// stale.
			values[SIGNATURE] = null;
		}
	}

	@Override
	public Object getProperty(int index) {
		// Out-of-range indexes give null instead of throwing.
		return index >= 0 && index < values.length ? values[index] : null;
	}

	@Override
	public int getPropertyCount() {
		return values.length;
	}

	@Override
	public void setProperty(int index, Object value) {
		if (index >= 0 && index < values.length)
			values[index] = value == null ? null : value.toString();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
		info.namespace = OptoSoap.ENTRY_POINT_NS;
		info.type = PropertyInfo.STRING_CLASS;
		info.name = NAMES[index];
	}
}
