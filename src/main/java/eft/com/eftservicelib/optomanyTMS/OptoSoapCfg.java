/*
 * Holds the TMS connection settings as one shared instance, backed by the private
 * SharedPreferences file "optoConf". The constructor reads the saved environment ordinal and sets
 * the URL and the default keys for that environment. It then loads the device and merchant
 * identifiers from the same file and works out the activation flag. Callers change fields through
 * the setters and store them with saveConfig, while selectTMS and resetConfig work directly on the
 * stored preferences. The static currentEnvironment is rewritten by every construction and read by
 * SSLConection, so an instance must be built before a transfer for the stored environment to take
 * effect.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import eft.com.Mal;

public class OptoSoapCfg {

    private static final String TAG = "OptoSoapCfg";

    /**
     * These identifiers are loaded from and saved to "optoConf" under a key equal to the field
     * name, except PaymentGatewayId, which uses the key "PaymentChannelId".
     */
    private String MerchantSignatureKeyId;
    private String MerchantStoreId;
    private String MerchantId;
    private String DeviceId;
    private String DeviceTypeId;
    private String PaymentGatewayId;
    private String InstallationId;
    private String LicenceId;
    private String MerchantStoreSignatureKeyId;
    private String MerchantStoreSignatureKey;
    private String ProductId;

    /**
     * True only when the loaded PaymentGatewayId has more than one character; setActiavted can
     * change it in memory, but it is never saved.
     */
    private boolean isActiavted;

    /**
     * Static and shared by all instances: it starts as TMS_QA, is overwritten by every constructor
     * run and is read by SSLConection.doTrans, so if no instance has been built yet, transfers see
     * TMS_QA.
     */
    public static TMS_ENVIRONMENT currentEnvironment = TMS_ENVIRONMENT.TMS_QA;

    /**
     * These initial values hold the QA set; the constructor replaces all of them with the set for
     * whichever of the three environments it loads.
     */
    private String tmsUrl = "tms-qa.example";
    private String defaultMerchantSignatureKey = "<QA_MERCHANT_SIGNATURE_KEY>";
    private String defaultMerchStoreID = "183611";
    private String defaultDepartmentId = "4520";
    private String defaultLicenceKey = "<QA_LICENCE_KEY>";
    private String defaultStoreKey = "<QA_STORE_KEY>";

    /**
     * Set to true whenever the constructor matches one of the three environments; it lives in
     * memory only and is not stored.
     */
    private boolean defaultsChanged = false;

    public enum TMS_ENVIRONMENT {TMS_QA, TMS_PREPROD, TMS_LIVE};

    /**
     * Compared against "demo" in the constructor; with "release" the constructor takes the branch
     * that loads every stored field.
     */
    static final String BUILD_VERSION = "release";

    /**
     * Created lazily; selectTMS replaces it, so later getInstance calls see the newly chosen
     * environment.
     */
    private static OptoSoapCfg instance;

    /**
     * The first call builds the instance, which reads preferences through
     * Mal.getInstance().getMalContext(); later calls return the same object until selectTMS swaps
     * it.
     */
    public static OptoSoapCfg getInstance()
    {
        if (instance == null)
            instance = new OptoSoapCfg();
        return instance;
    }

    /**
     * Stores the environment ordinal under "Enviroment", then builds a fresh instance whose
     * constructor reads that ordinal back and reloads the URL, defaults and identifiers;
     * references to the old instance held by callers are not updated.
     */
    public static void selectTMS(TMS_ENVIRONMENT tms)
    {
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("Enviroment", tms.ordinal());
        // commit() writes synchronously, so the stored value is in place before the new
        // constructor reads it.
        editor.commit();

        instance = new OptoSoapCfg();// recreate from saved preffs
    }

    OptoSoapCfg()
    {
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);

        // With nothing stored, the environment defaults to TMS_PREPROD. The ordinal indexes
        // values(), so a stored value outside 0..2 throws ArrayIndexOutOfBoundsException.
        int savedEnv = settings.getInt("Enviroment", TMS_ENVIRONMENT.TMS_PREPROD.ordinal());
        currentEnvironment = TMS_ENVIRONMENT.values()[savedEnv];

        if (currentEnvironment == TMS_ENVIRONMENT.TMS_QA)
        {
            // TMS QA
            tmsUrl = "tms-qa.example";
            defaultMerchantSignatureKey = "<QA_MERCHANT_SIGNATURE_KEY>";
            defaultMerchStoreID = "183611";
            defaultDepartmentId = "4521";
            defaultLicenceKey = "<QA_LICENCE_KEY>";
            defaultStoreKey = "<QA_STORE_KEY>";
            defaultsChanged = true;
        }
        else if (currentEnvironment == TMS_ENVIRONMENT.TMS_PREPROD)
        {
            // TMS PreProd
            tmsUrl = "tms-preprod.example";
            defaultMerchantSignatureKey = "<PREPROD_MERCHANT_SIGNATURE_KEY>";
            defaultMerchStoreID = "71104";
            defaultDepartmentId = "115965";
            defaultLicenceKey = "<PREPROD_LICENCE_KEY>";
            defaultStoreKey = "<PREPROD_STORE_KEY>";
            defaultsChanged = true;
        }
        else if (currentEnvironment == TMS_ENVIRONMENT.TMS_LIVE)
        {
            // TMS Live
            tmsUrl = "tms-live.example";
            defaultMerchantSignatureKey = "";
            defaultMerchStoreID = "";
            defaultDepartmentId = "";
            defaultLicenceKey = "";
            defaultStoreKey = "";
            defaultsChanged = true;
        }else
        {
            Log.i(TAG, "Environment not configured");
        }

        // BUILD_VERSION is "release", so this demo branch is skipped and the final else runs. In
        // the demo branch, LIVE loads nothing from preferences and fixes
        // MerchantStoreSignatureKeyId to "1".
        if (BUILD_VERSION.equals("demo")){ // demo build loads saved values for QA and PreProd only
            if (currentEnvironment == TMS_ENVIRONMENT.TMS_QA){
                InstallationId = settings.getString("InstallationId", "");
                LicenceId = settings.getString("LicenceId", "");
                MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
                MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
                ProductId = settings.getString("ProductId", "6");
                MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
                MerchantStoreId = settings.getString("MerchantStoreId", "");
                MerchantId = settings.getString("MerchantId", "");
                DeviceId = settings.getString("DeviceId", "");
                DeviceTypeId = settings.getString("DeviceTypeId", "11");
                PaymentGatewayId = settings.getString("PaymentChannelId", "");
            }else if (currentEnvironment == TMS_ENVIRONMENT.TMS_PREPROD){
                InstallationId = settings.getString("InstallationId", "");
                LicenceId = settings.getString("LicenceId", "");
                MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
                MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
                ProductId = settings.getString("ProductId", "6");
                MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
                MerchantStoreId = settings.getString("MerchantStoreId", "");
                MerchantId = settings.getString("MerchantId", "");
                DeviceId = settings.getString("DeviceId", "");
                DeviceTypeId = settings.getString("DeviceTypeId", "11");
                PaymentGatewayId = settings.getString("PaymentChannelId", "");
            }else if (currentEnvironment == TMS_ENVIRONMENT.TMS_LIVE){
                MerchantStoreSignatureKeyId = "1";
            }
        }else{
            // Loads every identifier whatever the environment. Missing keys give "", except
            // MerchantSignatureKeyId ("1") and DeviceTypeId ("11"); ProductId defaults to "" here
            // rather than the "6" used in the demo branch.
            InstallationId = settings.getString("InstallationId", "");
            LicenceId = settings.getString("LicenceId", "");
            MerchantStoreSignatureKeyId = settings.getString("MerchantStoreSignatureKeyId", "");
            MerchantStoreSignatureKey = settings.getString("MerchantStoreSignatureKey", "");
            ProductId = settings.getString("ProductId", "");
            MerchantSignatureKeyId = settings.getString("MerchantSignatureKeyId", "1");
            MerchantStoreId = settings.getString("MerchantStoreId", "");
            MerchantId = settings.getString("MerchantId", "");
            DeviceId = settings.getString("DeviceId", "");
            DeviceTypeId = settings.getString("DeviceTypeId", "11");
            PaymentGatewayId = settings.getString("PaymentChannelId", "");
        }


        // Activation is inferred from the payment gateway id: null, "" or a one-character value
        // such as "5" leave isActiavted false, while "12" sets it true.
        if( (PaymentGatewayId == null) || (PaymentGatewayId.length() <= 1) )
            ;
        else isActiavted = true;
    }

    /**
     * Writes the eleven identifiers and the current environment under the keys the constructor
     * reads. tmsUrl, the default values and isActiavted are not stored; the next construction
     * derives them again from the environment and PaymentChannelId.
     */
    public void saveConfig()
    {
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("InstallationId", InstallationId);
        editor.putString("LicenceId", LicenceId);
        // Stored under "PaymentChannelId", the key the constructor reads back into
        // PaymentGatewayId.
        editor.putString("PaymentChannelId", PaymentGatewayId);
        editor.putString("DeviceId", DeviceId);
        editor.putString("MerchantStoreId", MerchantStoreId);
        editor.putString("MerchantSignatureKeyId", MerchantSignatureKeyId);
        editor.putString("MerchantStoreSignatureKeyId", MerchantStoreSignatureKeyId);
        editor.putString("MerchantStoreSignatureKey", MerchantStoreSignatureKey);
        editor.putString("ProductId", ProductId);

        editor.putString("MerchantId", MerchantId);
        editor.putString("DeviceTypeId", DeviceTypeId);

        editor.putInt("Enviroment", currentEnvironment.ordinal());

        // commit() blocks until the values are written, so a selectTMS or a new construction right
        // after sees them.
        editor.commit();
    }

    /**
     * Deletes the stored identifiers and the environment but leaves this instance's fields
     * unchanged. Only the next construction sees the cleared file, and it then falls back to
     * TMS_PREPROD and that environment's defaults.
     */
    public void resetConfig() {
        SharedPreferences settings = Mal.getInstance().getMalContext().getSharedPreferences("optoConf", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.remove("InstallationId");
        editor.remove("LicenceId");
        editor.remove("PaymentChannelId");
        editor.remove("DeviceId");
        editor.remove("MerchantStoreId");
        editor.remove("MerchantSignatureKeyId");
        editor.remove("MerchantStoreSignatureKeyId");
        editor.remove("MerchantStoreSignatureKey");
        editor.remove("ProductId");
        editor.remove("MerchantId");
        editor.remove("DeviceTypeId");

        editor.remove("Enviroment");

        editor.commit();

    }
    /**
     * Returns the stored store signature key, or the environment's defaultMerchantSignatureKey
     * when the stored key is null or empty, as on a fresh install with no saved key.
     */
    public String getMerchantStoreSignatureKey() {
        if (MerchantStoreSignatureKey ==  null ||  MerchantStoreSignatureKey.isEmpty()) {
            return defaultMerchantSignatureKey;
        }
        return MerchantStoreSignatureKey;
    }

    /**
     * Falls back to "1" on null or empty, the same default used when loading from preferences.
     */
    public String  getMerchantSignatureKeyId()
    {
        if ((MerchantSignatureKeyId == null) || (MerchantSignatureKeyId.isEmpty()) )
            return "1";

        return  MerchantSignatureKeyId;
    }

    public void setMerchantSignatureKeyId(String MerchantSignatureKeyId) {
        this.MerchantSignatureKeyId = MerchantSignatureKeyId;
    }

    public void setMerchantStoreId(String MerchantStoreId) {
        this.MerchantStoreId = MerchantStoreId;
    }

    /**
     * Returns the loaded value as it is, possibly ""; it does not fall back to
     * defaultMerchStoreID.
     */
    public String getMerchantStoreId() {
        return MerchantStoreId;
    }

    public void setMerchantId(String MerchantId) {
        this.MerchantId = MerchantId;
    }

    public String getMerchantId() {
        return MerchantId;
    }

    public void setDeviceId(String DeviceId) {
        this.DeviceId = DeviceId;
    }

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceTypeId(String DeviceTypeId) {
        this.DeviceTypeId = DeviceTypeId;
    }

    public String getDeviceTypeId() {
        return DeviceTypeId;
    }

    public void setPaymentGatewayId(String PaymentGatewayId) {
        this.PaymentGatewayId = PaymentGatewayId;
    }

    public String getPaymentGatewayId() {
        return PaymentGatewayId;
    }

    public void setInstallationId(String InstallationId) {
        this.InstallationId = InstallationId;
    }

    public String getInstallationId() {
        return InstallationId;
    }

    public void setLicenceId(String LicenceId) {
        this.LicenceId = LicenceId;
    }

    public String getLicenceId() {
        return LicenceId;
    }

    public void setMerchantStoreSignatureKeyId(String MerchantStoreSignatureKeyId) {
        this.MerchantStoreSignatureKeyId = MerchantStoreSignatureKeyId;
    }

    public String getMerchantStoreSignatureKeyId() {
        return MerchantStoreSignatureKeyId;
    }

    public void setMerchantStoreSignatureKey(String MerchantStoreSignatureKey) {
        this.MerchantStoreSignatureKey = MerchantStoreSignatureKey;
    }

    public void setProductId(String ProductId) {
        this.ProductId = ProductId;
    }

    public String getProductId() {
        return ProductId;
    }

    /**
     * Changes the flag in memory only; the next construction works it out again from
     * PaymentGatewayId.
     */
    public void setActiavted(boolean isActiavted) {
        this.isActiavted = isActiavted;
    }

    public boolean isActiavted() {
        return isActiavted;
    }

    /**
     * Overrides the environment URL for this instance only; the instance that selectTMS builds
     * sets it again from the environment.
     */
    public void setTmsUrl(String tmsUrl) {
        this.tmsUrl = tmsUrl;
    }

    public String getTmsUrl() {
        return tmsUrl;
    }

    public void setDefaultMerchantSignatureKey(String defaultMerchantSignatureKey) {
        this.defaultMerchantSignatureKey = defaultMerchantSignatureKey;
    }

    public String getDefaultMerchantSignatureKey() {
        return defaultMerchantSignatureKey;
    }

    public void setDefaultMerchStoreID(String defaultMerchStoreID) {
        this.defaultMerchStoreID = defaultMerchStoreID;
    }

    public String getDefaultMerchStoreID() {
        return defaultMerchStoreID;
    }

    public void setDefaultDepartmentId(String defaultDepartmentId) {
        this.defaultDepartmentId = defaultDepartmentId;
    }

    public String getDefaultDepartmentId() {
        return defaultDepartmentId;
    }

    public void setDefaultLicenceKey(String defaultLicenceKey) {
        this.defaultLicenceKey = defaultLicenceKey;
    }

    public String getDefaultLicenceKey() {
        return defaultLicenceKey;
    }

    public void setDefaultStoreKey(String defaultStoreKey) {
        this.defaultStoreKey = defaultStoreKey;
    }

    public String getDefaultStoreKey() {
        return defaultStoreKey;
    }

    public void setDefaultsChanged(boolean defaultsChanged) {
        this.defaultsChanged = defaultsChanged;
    }

    public boolean isDefaultsChanged() {
        return defaultsChanged;
    }
}
