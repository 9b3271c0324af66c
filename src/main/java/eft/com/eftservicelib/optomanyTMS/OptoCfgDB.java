/*
 * Keeps terminal configuration in an on-device SQLite database: it creates the database from SQL
 * scripts in the app assets, refills whole tables from downloaded JSON arrays, and reads tables
 * back into simple holder objects. Initialise must run first. It builds the single shared
 * instance, whose constructor opens the database (running onCreate or onUpgrade) and then builds
 * the maps that rename JSON fields to column names. updateTable clears a table and reloads it in
 * batches inside one transaction, using jsonMapping and quoteIdentifier to build each REPLACE
 * statement. The getters run their own queries, and several call back into getValueFromTable or
 * getValueFromQuery for per-row lookups.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the platform calls onCreate for a new database file and onUpgrade
 * when DATABASE_VERSION is higher than the stored version. Both replay asset scripts rather than
 * running per-version steps.
 */
public class OptoCfgDB extends SQLiteOpenHelper {

    /**
     * Raising this number makes the next getWritableDatabase call run onUpgrade, which replays the
     * whole upgrade script. There is no branching on the old version, so every line of that script
     * runs against whatever schema the device already has.
     */
    private static final int DATABASE_VERSION = 5;

    ///////////////////////
    //A single String to specify the filename of our SQL Settings database
    static final String rootSQLScript = "opto_cfg.sql";
    /**
     * Each line of both asset scripts is handed to execSQL on its own, so every statement has to
     * fit on a single line.
     */
    static final String rootSQLUpgradeScript = "opto_cfg_upgrade.sql";
    /**
     * File name of the database itself as passed to SQLiteOpenHelper; it is separate from the two
     * script assets above.
     */
    static final String DATABASE_NAME = "optocfgdb.sql";

    /**
     * Set once by Initialise. getInstance returns null before that, and getEmvGroup and getOptoMap
     * call through getInstance rather than this.
     */
    private static OptoCfgDB instance = null;

    public static OptoCfgDB getInstance() {
        return instance;
    }


    static final String TAG = "eft.com.OptoCfgDB";

    // Context
    private final WeakReference<Context> mContext;

    /**
     * Creates the shared instance only on the first call; later calls ignore their context and
     * keep the instance built from the first one.
     */
    public static void Initialise(Context context) {
        if (OptoCfgDB.getInstance() == null)
            instance = new OptoCfgDB(context);
    }

    /**
     * Opens the database straight away rather than on first use, so onCreate or onUpgrade run
     * during construction.
     */
    public OptoCfgDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Must be assigned before getWritableDatabase below, because onCreate and onUpgrade read
        // the script assets through this context. It is held weakly so the helper does not keep
        // the context alive.
        mContext = new WeakReference<Context>(context);

        // Triggers onCreate on first run or onUpgrade after a version raise. The JSON maps are
        // built only afterwards, which is fine because neither script path uses them.
        this.getWritableDatabase();
        // Each map below renames downloaded JSON field names to the column names of one table; a
        // field with no entry keeps its own name. A lookup is applied only once, so a target name
        // that is also a key elsewhere in the map is not renamed a second time.
        acquirer = new HashMap<>();
        acquirer.put("AcquirerId", "Id");
        acquirer.put("AcquirerName", "Name");
        acquirer.put("StanLength", "SystemTraceAuditNumberLength");
        acquirer.put("ReversalTypeId", "ReversalType");

        appId = new HashMap<>();
        appId.put("RID", "RegisteredIdentifierId");
        appId.put("PIX", "ProductIndex");
        appId.put("ProductName", "Name");
        appId.put("ApplicationSelectionIndicator", "ApplicationSelectionIndicatorId");
        appId.put("PPSEDisabled", "ProximityPaymentSystemEnvironmentDisabled");
        appId.put("MaxAIDLength", "MaxApplicationIdentifierLength");
        appId.put("AIDDisabled", "ApplicationIdentifierDisabled");
        appId.put("ContactlessDeclineHandlingId", "ContactlessDeclineHandling");
        appId.put("ContactlessCallFailureHandlingId", "ContactlessCallFailureHandling");
        appId.put("ContactlessFormFactorIndicatorTypeId", "ContactlessFormFactorIndicatorType");
        pan = new HashMap<>();
        pan.put("PanLengthId", "Id");
        ctlsAppID = new HashMap<>();
        ctlsAppID.put("RID", "RegisteredIdentifierId");
        ctlsAppID.put("PIX", "ProductIndex");
        iinRP = new HashMap<>();
        iinRP.put("IINProductId", "Id");
        iinRP.put("IINFrom", "FromRange");
        iinRP.put("IINTo", "ToRange");
        // IINSchemeId becomes IssuerIdentificationNumberRangeSchemeId, and a field already named
        // IssuerIdentificationNumberRangeSchemeId becomes Id. The two entries do not chain,
        // because each field is looked up once.
        iinRP.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");
        iinRP.put("MaskCheck", "MaskCheckRequired");
        iinRP.put("CPCRange", "CorporatePurchasingCardRange");
        iinRP.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinRP.put("IssuerIdentificationNumberRangeSchemeId", "Id");

        currency = new HashMap<>();
        currency.put("CurrencyId", "Id");
        merchDepPerm = new HashMap<>();
        merchDepPerm.put("LocalAuthorisationEnabledMagneticSwipe", "LocalAuthorizationEnabledMagneticSwipe");
        merchDepPerm.put("LocalAuthorisationEnabledKeyed", "LocalAuthorizationEnabledKeyed");
        merchStore = new HashMap<>();
        merchStore.put("MerchantStoreId", "Id");
        merchStore.put("MerchantStoreKey", "Id");
        merchRole = new HashMap<>();
        merchRole.put("MerchantRoleId", "Id");
        iinRCfg = new HashMap<>();
        iinRCfg.put("ConfigId", "Id");
        iinRCfg.put("PanLengthId", "PrimaryAccountNumberLengthId");
        iinRCfg.put("RegEx", "Track2RegularExpression");
        iinRCfg.put("AuthCodeLength", "AuthorizationCodeLength");
        iinRCfg.put("AllowCallFailureKeyedLocalAuthorisation", "AllowCallFailureMagneticStripeLocalAuthorization");
        iinRCfg.put("AllowCallFailureMagneticSwipeLocalAuthorisation", "AllowCallFailureMagneticStripeLocalAuthorization");
        iinRSchemeCfg = new HashMap<>();
        iinRSchemeCfg.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");
        cardCollection = new HashMap<>();
        cardCollection.put("CardCollectionId", "Id");
        cardSecCode = new HashMap<>();
        cardSecCode.put("CardSecurityCodeId", "Id");
        cardSecCode.put("IINValidationType", "IssuerIdentificationNumberValidationTypeId");
        AIC = new HashMap<>();
        AIC.put("RID", "RegisteredIdentifierId");
        AIC.put("PIX", "ProductIndex");
        merch = new HashMap<>();
        merch.put("MerchantId", "Id");
        merch.put("ParentCompanyId", "CorporateRegistrationNumber");
        cardScheme = new HashMap<>();
        cardScheme.put("CardSchemeId", "Id");
        cardScheme.put("CardSchemeName", "Name");
        cardScheme.put("RID", "RegisteredIdentifierId");

        iinPanLen = new HashMap<>();
        iinPanLen.put("PanLengthId", "PrimaryAccountNumberLengthId");
        iinPanLen.put("PanLength", "PrimaryAccountNumberLength");
        merchDept = new HashMap<>();
        merchDept.put("MerchantDepartmentId", "Id");
        iinANRSP = new HashMap<>();
        iinANRSP.put("IINSubProductId", "Id");
        iinANRSP.put("IINFrom", "FromRange");
        iinANRSP.put("IINTo", "ToRange");
        iinANRSP.put("IINProductId", "IssuerIdentificationNumberRangeProductId");
        acqCVMO = new HashMap<>();
        acqCVMO.put("CVM", "CardholderVerificationMethodId");
        acqCVMO.put("CVMOverride", "OverrideValue");
        csai = new HashMap<>();
        // Id and CardSchemeId swap names here: a row's Id is written to the CardSchemeId column
        // and its CardSchemeId to the Id column.
        csai.put("Id", "CardSchemeId");
        csai.put("CardSchemeId", "Id");
        csai.put("CardSchemeName", "Name");
        csai.put("RID", "RegisteredIdentifierId");
        iinrpc = new HashMap<>();
        iinrpc.put("IINProductId", "IssuerIdentificationNumberRangeProductId");
        iinrpc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinrspc = new HashMap<>();
        iinrspc.put("IINSubProductId", "IssuerIdentificationNumberRangeSubProductId");
        iinrspc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        capk = new HashMap<>();
        capk.put("RID", "RegisteredIdentifierId");
        capk.put("ContactlessId", "ContactlessSupportSettingId");
        apic = new HashMap<>();
        apic.put("RID", "RegisteredIdentifierId");
        apic.put("PIX", "ProductIndex");
        apic.put("ReaderCVMRequiredLimit", "ReaderCardholderVerificationMethodRequiredLimit");
        paychanuser = new HashMap<>();
        paychanuser.put("UserId", "PaymentChannelUserId");
        chanuser = new HashMap<>();
        chanuser.put("UserId", "Id");
        chanuser.put("PasswordSalt", "Salt");
        chanuser.put("PasswordHash", "LogOnPasswordHash");
        chanuser.put("PasswordGenerationData", "GenerationData");
        paychaneft = new HashMap<>();
        paychaneft.put("TID", "TerminalIdentifier");
        device = new HashMap<>();
        device.put("DeviceId", "Id");
        device.put("PTID", "PrimaryTerminalIdentifier");
        device.put("DeviceName", "Name");

        termActCode = new HashMap<>();
        termActCode.put("RID", "RegisteredIdentifierId");
        termActCode.put("PIX", "ProductIndex");
        termActCode.put("TACDefault", "DefaultTerminalActionCode");
        termActCode.put("TACDenial", "DenialTerminalActionCode");
        termActCode.put("TACOnline", "OnlineTerminalActionCode");

        merchDepStore = new HashMap<>();
        merchDepStore.put("MCC", "MerchantCategoryCode");
        merchDepStore.put("ElectronicReceiptSetting", "ElectronicReceiptSettingId");
        merchDepStore.put("ReceiptTypeSettingId", "ReceiptTypeId");
        merchDepStore.put("MerchantDepartmentId", "Id");

        paymentChan = new HashMap<>();
        paymentChan.put("PaymentChannelId", "Id");
        paymentChan.put("LicenceId", "LicenseId");
        paymentChan.put("ConfigDownloadSequenceNumber", "ConfigurationDownloadSequenceNumber");
        iinrsc = new HashMap<>();
        iinrsc.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinrsc.put("IINSchemeId", "IssuerIdentificationNumberRangeSchemeId");
        iinrs = new HashMap<>();
        iinrs.put("IINProductId", "Id");
        iinrs.put("IINFrom", "FromRange");
        iinrs.put("IINTo", "ToRange");
        iinrs.put("IINSchemeId", "Id");
        iinrs.put("MaskCheck", "MaskCheckRequired");
        iinrs.put("CPCRange", "CorporatePurchasingCardRange");
        iinrs.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinrs.put("IssuerIdentificationNumberRangeSchemeId", "Id");
        iinvm = new HashMap<>();
        iinvm.put("ConfigId", "IssuerIdentificationNumberRangeConfigurationId");
        iinvm.put("AuthTypeId", "AuthorizationTypeId");
        iinvm.put("ValidationTypeFieldId", "IssuerIdentificationNumberValidationTypeFieldId");
        iinvm.put("ValidationTypeId", "IssuerIdentificationNumberValidationTypeId");
        csma = new HashMap<>();
        csma.put("CardSchemeId", "CardSchemeId");
        csma.put("MerchantDepartmentId", "MerchantDepartmentId");
        csma.put("AcquirerId", "AcquirerId");
        csma.put("MerchantAgreementSettingId", "MerchantAgreementSettingId");
        csma.put("Allowed", "Allowed");

        brandingImage = new HashMap<>();
        brandingImage.put("BrandingImageId", "Id");
        brandingImage.put("Name", "Name");
        brandingImage.put("ImageMimeType", "ImageMimeType");
        brandingImage.put("ImageData", "ImageData");

        deviceAcquirerAIDSetting = new HashMap<>();
        deviceAcquirerAIDSetting.put("DeviceId", "DeviceId");
        deviceAcquirerAIDSetting.put("AcquirerId", "AcquirerId");
        deviceAcquirerAIDSetting.put("CountryId", "CountryId");
        deviceAcquirerAIDSetting.put("RID", "RegisteredIdentifierId");
        deviceAcquirerAIDSetting.put("PIX", "ProductIndex");
        deviceAcquirerAIDSetting.put("TTQ", "TerminalTransactionQualifiers");

        merchUserRole = new HashMap<>();
        merchUserRole.put("MerchantRoleId", "MerchantRoleId");
        merchUserRole.put("UserId", "PaymentChannelUserId");

        merchStoreA920Config = new HashMap<>();
        merchStoreA920Config.put("MerchantStoreId", "MerchantStoreId");
        merchStoreA920Config.put("ConfigId", "ConfigId");
        merchStoreA920Config.put("Value", "Value");

        // Keyed by the table name that callers pass to updateTable. When a key is put twice the
        // later map replaces the earlier one, so the maps in effect are apic for
        // ApplicationIdentifierCurrency, merchDepStore for MerchantDepartment, termActCode for
        // TerminalActionCode and iinrsc for IssuerIdentificationNumberRangeSchemeConfiguration.
        jsonMapping = new HashMap<>();
        jsonMapping.put("Acquirer", acquirer);
        jsonMapping.put("ApplicationIdentifier", appId);
        jsonMapping.put("PrimaryAccountNumberLength", pan);
        jsonMapping.put("ContactlessApplicationIdentifierEnvironmentConfiguration", ctlsAppID);
        jsonMapping.put("IssuerIdentificationNumberRangeProduct", iinRP);
        jsonMapping.put("Currency", currency);
        jsonMapping.put("MerchantDepartmentPermissionElectronicFundsTransfer", merchDepPerm);
        jsonMapping.put("MerchantStore", merchStore);
        jsonMapping.put("MerchantRole", merchRole);
        jsonMapping.put("IssuerIdentificationNumberRangeConfiguration", iinRCfg);
        jsonMapping.put("IssuerIdentificationNumberRangeSchemeConfiguration", iinRSchemeCfg);
        jsonMapping.put("CardCollection", cardCollection);
        jsonMapping.put("CardSecurityCode", cardSecCode);
        jsonMapping.put("ApplicationIdentifierCurrency", AIC);
        jsonMapping.put("Merchant", merch);
        jsonMapping.put("IssuerIdentificationNumberPrimaryAccountNumberLength", iinPanLen);
        jsonMapping.put("MerchantDepartment", merchDept);
        jsonMapping.put("TerminalActionCode", AIC);
        jsonMapping.put("IssuerIdentificationNumberRangeSubProduct", iinANRSP);
        jsonMapping.put("AcquirerCardholderVerificationMethodOverride", acqCVMO);
        jsonMapping.put("CardSchemeApplicationIdentifier", csai);
        jsonMapping.put("IssuerIdentificationNumberRangeProductConfiguration", iinrpc);
        jsonMapping.put("IssuerIdentificationNumberRangeSubProductConfiguration", iinrspc);
        jsonMapping.put("CardApplicationKey", capk);
        jsonMapping.put("ApplicationIdentifierCurrency", apic);
        jsonMapping.put("CardScheme", cardScheme);
        jsonMapping.put("PaymentChannelUserStoreDepartment", paychanuser);
        jsonMapping.put("PaymentChannelUser", chanuser);
        jsonMapping.put("PaymentChannelDetailsElectronicFundsTransfer", paychaneft);
        jsonMapping.put("Device", device);
        jsonMapping.put("MerchantDepartment", merchDepStore);
        jsonMapping.put("TerminalActionCode", termActCode);
        jsonMapping.put("PaymentChannel", paymentChan);
        jsonMapping.put("IssuerIdentificationNumberRangeSchemeConfiguration", iinrsc);
        jsonMapping.put("IssuerIdentificationNumberRangeScheme", iinrs);
        jsonMapping.put("IssuerIdentificationNumberRangeValidationMatrix", iinvm);
        jsonMapping.put("CardSchemeMerchantAgreement", csma);
        jsonMapping.put("BrandingImage", brandingImage);
        jsonMapping.put("DeviceAcquirerApplicationIdentifierSettings", deviceAcquirerAIDSetting);
        jsonMapping.put("MerchantUserRole", merchUserRole);
        jsonMapping.put("MerchantStoreA920Configuration", merchStoreA920Config);
    }

    /**
     * Runs the base script and then the upgrade script, so a new database ends up with the same
     * statements applied as an upgraded one. Returns false when db is null or anything throws; a
     * failing base statement stops the rest of the base script and skips the upgrade. onCreate
     * ignores the result.
     */
    public boolean initOptoCfgDb(SQLiteDatabase db) {
        boolean res = true;

        if (db == null)
            return false;

        InputStream inputStream = null;
        try {

            // If the weakly held context has been collected, get() yields null; the resulting
            // exception lands in the catch below and the method returns false.
            inputStream = mContext.get().getAssets().open(rootSQLScript);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String line;

            // A single failing line here aborts the whole loop, unlike the upgrade script where
            // each line is tried on its own.
            while ((line = reader.readLine()) != null) {
                db.execSQL(line);
            }

            inputStream.close();
            // onUpgrade is not called for a database that onCreate has just built, so the upgrade
            // statements are applied here too.
            upgradeOptoCfgDb(db);

        } catch (Exception ex) {
            res = false;
        }
        Log.i(TAG, "DB Open?");
        return res;
    }

    /**
     * Executes the upgrade asset line by line. A failing line is printed and skipped, so
     * statements that already took effect on an earlier run do not block the ones after them. Once
     * db is non-null the method always returns true, even if the asset cannot be opened.
     */
    public boolean upgradeOptoCfgDb(SQLiteDatabase db) {
        boolean res = true;

        if (db == null)
            return false;

        try {

            InputStream inputStream;
            inputStream = mContext.get().getAssets().open(rootSQLUpgradeScript);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    // Per-line try: for example, an ALTER that adds a column which already exists
                    // throws here, and the loop moves on to the next line.
                    db.execSQL(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            db.endTransaction();
        }
        Log.i(TAG, "DB Updated");
        return res;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // SQLiteOpenHelper calls this inside its own transaction for the new database; the boolean
        // result is dropped.
        initOptoCfgDb(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Both version numbers are ignored; every raise of DATABASE_VERSION replays the same
        // upgrade script.
        upgradeOptoCfgDb(sqLiteDatabase);
    }

    // Column name mappings from the downloaded JSON fields to the table columns, keyed by table name
    HashMap<String, HashMap> jsonMapping;
    /**
     * Per-table field-to-column maps, filled in the constructor and reached by updateTableOld and
     * updateTableImpl through jsonMapping.
     */
    HashMap<String, String> acquirer;
    HashMap<String, String> appId;
    HashMap<String, String> pan;
    HashMap<String, String> ctlsAppID;
    HashMap<String, String> iinRP;
    HashMap<String, String> currency;
    HashMap<String, String> merchDepPerm;
    HashMap<String, String> merchStore;
    HashMap<String, String> merchRole;
    HashMap<String, String> iinRCfg;
    HashMap<String, String> iinRSchemeCfg;
    HashMap<String, String> cardCollection;
    HashMap<String, String> cardSecCode;
    HashMap<String, String> AIC;
    HashMap<String, String> merch;
    HashMap<String, String> cardScheme;
    HashMap<String, String> iinPanLen;
    HashMap<String, String> merchDept;
    HashMap<String, String> iinANRSP;
    HashMap<String, String> acqCVMO;
    HashMap<String, String> csai;
    HashMap<String, String> iinrpc;
    HashMap<String, String> iinrspc;
    HashMap<String, String> capk;
    HashMap<String, String> apic;
    HashMap<String, String> paychanuser;
    HashMap<String, String> chanuser;
    HashMap<String, String> paychaneft;
    HashMap<String, String> device;
    HashMap<String, String> merchDepStore;
    HashMap<String, String> termActCode;
    HashMap<String, String> paymentChan;
    HashMap<String, String> iinrsc;
    HashMap<String, String> iinrs;
    HashMap<String, String> iinvm;
    HashMap<String, String> csma;
    HashMap<String, String> brandingImage;
    HashMap<String, String> deviceAcquirerAIDSetting;
    HashMap<String, String> merchUserRole;
    HashMap<String, String> merchStoreA920Config;

    /**
     * Wraps a table or column name in double quotes and doubles any embedded double quote, so a"b
     * becomes "a""b". Names with spaces or SQL keywords therefore stay valid identifiers.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Writes each JSON object as its own REPLACE statement, mapping and quoting columns row by
     * row, with no transaction and no prior delete. The first row that fails stops the loop and
     * returns false, and rows written before it stay in the table.
     */
    public boolean updateTableOld(String TableName, JSONArray JsonInfo) {
        boolean Success = true;

        // A missing or null name gives a null map, which simply leaves every field unrenamed.
        HashMap<String, String> table = jsonMapping.get(TableName);

        if (TableName == null || TableName.length() == 0)
            return false;

        // JsonInfo must not be null; an empty array writes nothing and returns true.
        for (int i = 0; i < JsonInfo.length(); ++i) {
            try {
                String colName = "";
                String colVal = "";
                JSONObject obj = JsonInfo.getJSONObject(i);
                for (int iObj = 0; iObj < obj.length(); iObj++) {
                    String col = obj.names().get(iObj).toString();
                    String val = obj.getString(col);
                    // These fields are dropped from every row and never reach the table.
                    if (col.equalsIgnoreCase("TerminalPromptAvs") || col.equalsIgnoreCase("TerminalPromptCsc")
                            || col.equalsIgnoreCase("TimeZoneId") || col.equalsIgnoreCase("Deleted")
                            || col.equalsIgnoreCase("LastModifiedDateTime") || col.equalsIgnoreCase("CreatedDateTime"))
                        continue;

                    // When the table has no map, or the field has no entry in it, the JSON name is
                    // used as the column name.
                    if (table != null) {
                        String mapcol = table.get(col);
                        if (mapcol != null)
                            col = mapcol;
                    }
                    if (colName.length() > 0) {
                        colName = colName + "," + quoteIdentifier(col);
                    } else {
                        colName = colName + quoteIdentifier(col);
                    }
                    // Values that look like an integer or a decimal, such as 42 or 3.50, stay
                    // bare, and the text null in any case stays bare and becomes SQL NULL.
                    // Anything else is single-quoted with embedded quotes doubled, so O'Neil
                    // becomes 'O''Neil'. Unlike updateTableImpl, a JSON string that looks numeric
                    // is also left bare.
                    if (val.matches("\\d+(?:\\.\\d+)?") || val.equalsIgnoreCase("null")) {
                        //Number
                    } else {
                        val = "'" + val.replace("'", "''") + "'";
                    }
                    if (colVal.length() > 0) {
                        colVal = colVal + "," + val;
                    } else {
                        colVal = colVal + val;
                    }
                }
                // REPLACE deletes any existing row whose primary or unique key matches, then
                // inserts the new one.
                String strsql = "REPLACE INTO " + quoteIdentifier(TableName) + "(" + colName + ") VALUES(" + colVal + ");";
                Log.i(TAG, "REPLACE INTO " + quoteIdentifier(TableName) + "(" + colName + ")");
                // Each row is executed immediately, so rows before a failing one remain written.
                getWritableDatabase().execSQL(strsql);
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
                return false;
            }
        }

        return Success;
    }

    /**
     * Builds one multi-row REPLACE for rows from (inclusive) to to (exclusive), for example
     * REPLACE INTO "T"("Id","Name") VALUES(1,'a'),(2,'b');. updateTable keeps each range to at
     * most 250 rows. Returns false on the first row that cannot be read or if the statement fails,
     * and in that case writes nothing for this batch.
     */
    public boolean updateTableImpl(String TableName, JSONArray JsonInfo, int from, int to) {
        boolean Success = true;

        HashMap<String, String> table = jsonMapping.get(TableName);

        if (TableName == null || TableName.length() == 0)
            return false;

        // Shared across all rows of the batch: colName gathers the column list once, and colVal
        // gathers one tuple per row.
        String colName = "";
        String colVal = "";

        // colName is built only while i equals from, so every later row must have the same fields,
        // in the same order, as the first row of the batch. A row with a different field count
        // makes the statement fail.
        for (int i = from; i < to; ++i) {
            try {
                boolean isString;
                JSONObject obj = JsonInfo.getJSONObject(i);
                String lastCol = "";
                String lastVal = "";
                String thisColVal = "";
                for (int iObj = 0; iObj < obj.length(); iObj++) {
                    isString = false;
                    lastCol = obj.names().get(iObj).toString();
                    lastVal = obj.getString(lastCol);
                    // The raw JSON value decides quoting: a JSON string such as "0012" stays
                    // quoted and keeps its leading zeros, while a JSON number is written bare.
                    Object aObj = obj.get(lastCol);
                    if (aObj instanceof String) {
                        // it's a string
                        isString = true;
                    }
                    // Fields are skipped before the first-row check, so the skip applies to the
                    // column list and the values alike and the two stay aligned.
                    if (lastCol.equalsIgnoreCase("TerminalPromptAvs") || lastCol.equalsIgnoreCase("TerminalPromptCsc")
                            || lastCol.equalsIgnoreCase("TimeZoneId") || lastCol.equalsIgnoreCase("Deleted")
                            || lastCol.equalsIgnoreCase("LastModifiedDateTime") || lastCol.equalsIgnoreCase("CreatedDateTime"))
                        continue;

                    // Column names are taken from the first row of the batch only
                    if (i == from) {
                        // Renaming happens only on the first row because only the column list
                        // needs names; later rows contribute values alone.
                        if (table != null) {
                            String mapcol = table.get(lastCol);
                            if (mapcol != null)
                                lastCol = mapcol;
                        }

                        if (colName.length() > 0) {
                            colName = colName + "," + quoteIdentifier(lastCol);
                        } else {
                            colName = colName + quoteIdentifier(lastCol);
                        }
                    }

                    // The test reads as (numeric and not a JSON string) or the text null. So 12.5
                    // as a JSON number stays bare, "12.5" as a JSON string is quoted, and null in
                    // any case becomes SQL NULL, including a JSON null, which getString renders as
                    // the text null.
                    if (lastVal.matches("\\d+(?:\\.\\d+)?") && isString == false || lastVal.equalsIgnoreCase("null")) {
                        //Number
                    } else {
                        lastVal = "'" + lastVal.replace("'", "''") + "'";
                    }
                    if (thisColVal.length() > 0) {
                        thisColVal = thisColVal + "," + lastVal;
                    } else {
                        thisColVal = thisColVal + lastVal;
                    }
                }

                // Each row becomes one parenthesised tuple, and the tuples are comma-joined into
                // the VALUES list.
                if (colVal.length() > 0) {
                    colVal = colVal + ",(" + thisColVal + ")";
                } else {
                    colVal = colVal + "(" + thisColVal + ")";
                }
            } catch (Exception ex) {
                Log.i(TAG, ex.getMessage());
                return false;
            }
        }
        try {
            // An empty range, or a batch whose every field was skipped, leaves these strings
            // empty; then nothing is executed and the method still returns true.
            if (colVal != null && !colVal.isEmpty() && TableName != null && !TableName.isEmpty() && colName != null && !colName.isEmpty()) {
                // In a multi-row REPLACE, a later tuple with the same key as an earlier one
                // replaces it. After deleteTable has run in updateTable, those in-batch duplicates
                // are the only clashes possible.
                String strsql = "REPLACE INTO " + quoteIdentifier(TableName) + "(" + colName + ") VALUES" + colVal + ";";
                Log.i(TAG, "REPLACE INTO " + quoteIdentifier(TableName) + "(" + colName + ") " + (to - from) + " rows");
                getWritableDatabase().execSQL(strsql);
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            return false;
        }
        return Success;
    }

    /**
     * Removes every row but keeps the table. A null or empty name does nothing and still returns
     * true. When called from updateTable it runs inside the open transaction, so a later failure
     * rolls the delete back as well.
     */
    public boolean deleteTable(String TableName) {
        try {
            if (TableName != null && !TableName.isEmpty()) {
                String strsql = "DELETE FROM " + quoteIdentifier(TableName) + ";";
                Log.i(TAG, strsql);
                getWritableDatabase().execSQL(strsql);
            }
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces the whole content of a table with the JSON rows: it clears the table, then inserts
     * batches of up to 250 rows, all in one transaction. For 600 rows the batches are 0-250,
     * 250-500 and 500-600. It commits only if every batch succeeded; otherwise endTransaction
     * rolls back and the old rows remain.
     */
    public boolean updateTable(String TableName, JSONArray JsonInfo) {
        final int batchSize = 250;
        boolean Success = true;

        if (TableName == null || TableName.length() == 0)
            return false;

        // getWritableDatabase hands back the same open database each time, so the delete and every
        // batch below share this transaction.
        getWritableDatabase().beginTransaction();
        deleteTable(TableName);

        int len = JsonInfo.length();

        // i steps by 250 and s is clamped to len, so the last batch may be short. An empty array
        // runs no batch and commits the now-empty table.
        for (int i = 0; i < len; i += batchSize) {
            int s = i + batchSize;
            if (s > len)
                s = len;
            Log.i(TAG, "Update from:" + i + " to " + s);
            Success = updateTableImpl(TableName, JsonInfo, i, s);
            if (Success == false) {
                // Transaction will fail, stop here
                break;
            }
        }

        // Without setTransactionSuccessful, endTransaction discards the delete and every batch
        // already run.
        if (Success) {
            getWritableDatabase().setTransactionSuccessful();
        }
        getWritableDatabase().endTransaction();

        return Success;
    }


    /**
     * Runs any query and returns the first column of the first row as text. No rows and a NULL
     * value both give an empty string, so a caller cannot tell them apart.
     */
    public String getValueFromQuery(String query) {
        String val = "";
        Cursor cursor = getReadableDatabase().rawQuery(query, null);
        // A fresh cursor sits before its first row, so moveToFirst is needed before reading.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
                val = cursor.getString(0);
            else
                val = "";
        }
        cursor.close();
        return val;
    }

    /**
     * Reads ColName from the first row of the table. Only the text TRUE in any case gives true;
     * false, 1, NULL and an empty table all give false.
     */
    public boolean getBooleanFromTable(String TableName, String ColName) {
        boolean val = false;
        String selectQuery = "Select " + ColName + " from " + TableName;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String strVal;
            if (cursor.getString(0) != null)
                strVal = cursor.getString(0);
            else
                strVal = "FALSE";
            if (strVal.compareToIgnoreCase("TRUE") == 0)
                val = true;
        }
        cursor.close();
        return val;
    }

    /**
     * Reads the first row without any ordering, so it suits single-row tables. NULL or no rows
     * give an empty string.
     */
    public String getValueFromTable(String TableName, String ColName) {
        String val = "";
        String selectQuery = "Select " + ColName + " from " + TableName;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
                val = cursor.getString(0);
            else
                val = "";
        }
        cursor.close();
        return val;
    }

    /**
     * Where is appended verbatim after the word where, for example MerchantDepartmentId =7, so
     * callers must supply the whole condition, including any quoting of text values.
     */
    public String getValueFromTable(String TableName, String Colname, String Where) {
        String value = "";
        String selectQuery = "Select " + Colname + " from " + TableName + " where " + Where;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getString(0) != null)
                value = cursor.getString(0);
            else
                value = "";
        }
        cursor.close();
        return value;
    }

    /**
     * One card range entry built by getCardProducts. Flag fields hold Y or N text, and the
     * initialisers below are the values kept unless AddNewCardProducts overwrites them.
     */
    public class CardProduct {
        public String name;
        public String iinRange;
        public String panLength;
        public String parent = "N";
        public String psi;
        public String offlineSaleAllowed = "N";
        public String enableOfflineReferral = "N";
        public String accountSelection = "7";
        public String cardCenter;
        public String customerPanMask = "001";

        public String merchantPanMask = "001";
        public String emvSupported;
        public String contactlessSupported;
        public String contactlessSupportedMag;
        public String pinBypassExpiry;
        public String manualPanEntry;
        public String luhnCheck;
        public String serviceCodeCheck = "Y";
        public String expiryDateCheck;
        public String serviceCodeRequired;
        public String printCardholderName = "Y";
        public String consecutiveTxn = "NO";
        public String schemeId;
        public String schemeData;
        public String merchantNumber;

        /**
         * AddNewCardProducts sets none of these amount fields, so each entry carries the values
         * given here.
         */
        public String min = "0";
        public String budgetMin = "0";
        public String cashFloor = "0";
        public String commFailCashFloor = "0";
        public String cashMax = "0";
        public String cashbackMax = "100";
        public String offlineRefundMax = "0";
        public String floor = "0";
        public String commFailFloor = "0";
        public String mangerAuthMax = "0";
        public String telAuthMax = "0";
        public String telPinAuthMax = "0";
        public String max = "350";
        public String sa_payment = "N";
        public String sa_paymentOffline = "N";
        public String sa_sale;
        public String sa_voidSale = "N";
        public String sa_refund;
        public String sa_offlineRefund = "Y";
        public String sa_cash = "N";
        public String sa_reversal = "N";
        public String sa_cashback = "Y";
        public String sa_preauth = "Y";
        public String sa_balance = "N";
        public String sa_moto = "N";
        public String sa_cashWithdrawal = "N";
        public String sa_dcc = "N";
        public String op_payment = "N";
        public String op_paymentOffline = "N";
        public String op_sale = "N";
        public String op_voidSale = "N";
        public String op_refund = "N";
        public String op_offlineRefund = "N";
        public String op_cash = "N";
        public String op_reversal = "N";
        public String op_cashback = "N";
        public String op_preauth = "N";
        public String op_balance = "N";
        public String op_moto = "N";
        public String op_cashWithdrawal = "N";
        public String op_dcc = "N";
        public String pwd_payment = "N";
        public String pwd_paymentOffline = "N";
        public String pwd_sale = "N";
        public String pwd_voidSale = "N";
        public String pwd_refund = "N";
        public String pwd_offlineRefund = "N";
        public String pwd_cash = "N";
        public String pwd_reversal = "N";
        public String pwd_cashback = "N";
        public String pwd_preauth = "N";
        public String pwd_balance = "N";
        public String pwd_moto = "N";
        public String pwd_cashWithdrawal = "N";
        public String pwd_dcc = "N";
        public String emvFallback = "N";
        public String paymentAllowed = "N";
        public String forceOffline = "N";
        public String rejectOffline = "N";
        public String referralOperatorCode = "N";
        public String tip = "Y";
        public String refundOnline = "Y";
        public String voiceReferralMode;
        public String forceReferral;
        public String specialFloorLimit = "0";
        public String authorizationBits;
        public String startDate = "N";
        public String issueNumber = "N";
    }

    /**
     * Maps a validation setting to a flag: 2 gives Y, and anything else gives N. val must not be
     * null, because equalsIgnoreCase is called on it.
     */
    private String getIINEntryValidationType(String val) {
        String res = "N";

        if (val.equalsIgnoreCase("2")) {
            //Essential
            res = "Y";
        }
        return res;
    }

    /**
     * getVal gives the id that getIINValidationType compares with CardholderEngagementMethodTypeId
     * in the validation matrix; for example, Telephone gives 3.
     */
    public enum CardholderEngagementMethodType {
        CardholderPresent(1),
        MailOrder(2),
        Telephone(3),
        Ecommerce(4),
        CardholderPresentUnattended(5),
        ContinuousAuthority(6);

        private int val;

        CardholderEngagementMethodType(int in) {
            this.val = in;
        }

        public int getVal() {
            return this.val;
        }
    }

    /**
     * 2 gives Y, 3 gives A, and any other value gives N. Unlike getIINValidationType, no matrix
     * lookup is made for 3.
     */
    private String getCashbackSupported(String val) {
        String res = "N";

        if (val.equalsIgnoreCase("2")) {
            //Essential
            res = "Y";
        }

        if (val.equalsIgnoreCase("3")) {
            res = "A";
        }
        return res;
    }

    /**
     * 2 gives Y straight away. 3 defers to the validation matrix and gives Y only if a row exists
     * for this configuration group and engagement method; for example, groupId 4 with MailOrder
     * checks for CardholderEngagementMethodTypeId = 2. Any other value gives N.
     */
    private String getIINValidationType(String val, String groupId, CardholderEngagementMethodType engid) {
        String res = "N";

        if (val.equalsIgnoreCase("2")) {
            //Essential
            res = "Y";
        }

        if (val.equalsIgnoreCase("3")) {
            //Use Card Validation Matrix
            String selectQuery = "select * from IssuerIdentificationNumberRangeValidationMatrix " +
                    "where IssuerIdentificationNumberRangeConfigurationId = " + groupId + " and CardholderEngagementMethodTypeId  = " + engid.getVal();
            Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                //We have some validation rules, so it is allowed.
                res = "Y";
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Fills product from the cursor's current row and adds it to list only if iinRange was already
     * set to a non-empty string; the cursor is not moved. getCardProducts calls this twice on the
     * same row, once for the product and once for the parent scheme, so both entries share every
     * field set here.
     */
    public void AddNewCardProducts(ArrayList<CardProduct> list, Cursor cursor, CardProduct product, String schemeFromTblName) {
        String groupId = cursor.getString(cursor.getColumnIndex("IssuerIdentificationNumberRangeConfigurationId"));
        product.name = schemeFromTblName;
        // psi is the first character of the name, so an empty name throws here.
        product.psi = product.name.substring(0, 1);
        // The length id becomes a comma list such as 16,19, through getPanLengthForId.
        product.panLength = getPanLengthForId(cursor.getString(cursor.getColumnIndex("PrimaryAccountNumberLengthId")));
        product.luhnCheck = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("LuhnCheck")));
        product.expiryDateCheck = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("ExpiryDate")));
        product.issueNumber = getIINEntryValidationType(cursor.getString(cursor.getColumnIndex("IssueNumber")));

        // Chip, contactless and purchase settings consult the matrix under the CardholderPresent
        // method when their value is 3.
        product.emvSupported = getIINValidationType(cursor.getString(cursor.getColumnIndex("EMVChip")), groupId, CardholderEngagementMethodType.CardholderPresent);
        product.contactlessSupported = getIINValidationType(cursor.getString(cursor.getColumnIndex("EMVChipContactless")), groupId, CardholderEngagementMethodType.CardholderPresent);
        product.contactlessSupportedMag = getIINValidationType(cursor.getString(cursor.getColumnIndex("MagneticStripeContactless")), groupId, CardholderEngagementMethodType.CardholderPresent);
        // Keyed entry is checked against the Telephone method, while sa_moto below reads the same
        // column against MailOrder; the two can differ only when the matrix has rows for one
        // method and not the other.
        product.manualPanEntry = getIINValidationType(cursor.getString(cursor.getColumnIndex("KeyedCardNotPresent")), groupId, CardholderEngagementMethodType.Telephone);
        product.sa_refund = getIINValidationType(cursor.getString(cursor.getColumnIndex("Refund")), groupId, CardholderEngagementMethodType.CardholderPresent);
        product.sa_sale = getIINValidationType(cursor.getString(cursor.getColumnIndex("Purchase")), groupId, CardholderEngagementMethodType.CardholderPresent);
        product.sa_cashback = getCashbackSupported(cursor.getString(cursor.getColumnIndex("PurchaseWithCash")));
        product.sa_moto = getIINValidationType(cursor.getString(cursor.getColumnIndex("KeyedCardNotPresent")), groupId, CardholderEngagementMethodType.MailOrder);
        // schemeId and schemeData both take the CardSchemeId column.
        product.schemeId = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
        product.schemeData = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
        product.merchantNumber = cursor.getString(cursor.getColumnIndex("MerchantNumber"));

        // The parent scheme entry gets an empty iinRange when all its ranges already appear in the
        // product ranges, and then it is not added.
        if (product != null && product.iinRange != null && product.iinRange.isEmpty() == false)
            list.add(product);
    }

    /**
     * Joins allowed schemes to their range-product configurations and range configurations,
     * grouped to one row per scheme. With group by a.id, SQLite takes the other columns from one
     * of the joined rows in each group. Schemes whose name contains any of the listed substrings
     * are logged and skipped. Each kept scheme can add two entries: a product holding the product
     * ranges, and a parent with parent set to Y holding the scheme ranges that are not already in
     * the product list.
     */
    public List<CardProduct> getCardProducts() {
        ArrayList<CardProduct> list = new ArrayList<>();
        String selectQuery = "select * from CardScheme a inner join AllowedCardScheme b on a.id = b.CardSchemeId  " +
                "inner join IssuerIdentificationNumberRangeProductConfiguration c on  b.CardSchemeId = c.CardSchemeId  " +
                "inner join IssuerIdentificationNumberRangeConfiguration d on  c.IssuerIdentificationNumberRangeConfigurationId = d.id " +
                "group by a.id";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                String id = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
                String schemeFromTblName = cursor.getString(cursor.getColumnIndex("Name"));
                // Matching is a case-sensitive substring test, so any name containing one of these
                // words is excluded.
                if (schemeFromTblName.contains("Diners") ||
                        schemeFromTblName.contains("Discover") ||
                        schemeFromTblName.contains("Flexecash") ||
                        schemeFromTblName.contains("JCB") ||
                        schemeFromTblName.contains("Union") ||
                        schemeFromTblName.contains("Nectar") ||
                        schemeFromTblName.contains("Alipay")) {
                    Log.i(TAG, "EXCLUDE:" + schemeFromTblName + "(" + id + ")");
                } else {
                    CardProduct product = new CardProduct();
                    CardProduct scheme = new CardProduct();
                    scheme.parent = "Y";
                    Log.i(TAG, "ADD:" + schemeFromTblName + "(" + id + ")");
                    // Product ranges are read first because getSchemeBinRangeForId leaves out any
                    // scheme range already present in them.
                    product.iinRange = getProductBinRangeForId(id);
                    scheme.iinRange = getSchemeBinRangeForId(id, product.iinRange);
                    schemeFromTblName = getNameForSchemeId(id);
                    schemeFromTblName = cursor.getString(cursor.getColumnIndex("Name"));
                    AddNewCardProducts(list, cursor, product, schemeFromTblName);
                    AddNewCardProducts(list, cursor, scheme, schemeFromTblName);
                }
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * Lists the scheme ranges for this scheme with CardCollectionId 1 as from-to pairs, each
     * followed by a comma, leaving out any pair already in bins and any repeat. With bins
     * 400000-499999, and rows 400000-499999 and 510000-559999, the result is 510000-559999,.
     */
    private String getSchemeBinRangeForId(String id, String bins) {
        String val = "";
        String selectQuery = "select * from IssuerIdentificationNumberRangeSchemeConfiguration a " +
                "inner join IssuerIdentificationNumberRangeScheme b on " +
                "a.IssuerIdentificationNumberRangeSchemeId = b.id " +
                "where a.CardSchemeId = " + id + " and a.CardCollectionId = 1";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                String fromRange = cursor.getString(cursor.getColumnIndex("FromRange"));
                String toRange = cursor.getString(cursor.getColumnIndex("ToRange"));
                String newItem = fromRange + "-" + toRange + ",";
                // contains is a plain substring test on the comma-separated list.
                if (bins.contains(newItem)) {
                    Log.i(TAG, "NormalRange:" + bins + "CONTAINS:" + newItem);
                } else {
                    if (val.contains(newItem))
                        Log.i(TAG, "Value:" + val + "CONTAINS:" + newItem);
                    else
                        val = val + newItem;
                }
                cursor.moveToNext();
            }
        }
        return val;
    }

    /**
     * Returns the first non-empty Name among the matching rows, otherwise the text Unknown. id
     * goes into the query unquoted, so it must be numeric text.
     */
    private String getNameForSchemeId(String id) {
        String val = "";
        String selectQuery = "select * from CardScheme where id =" + id;

        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                val = cursor.getString(cursor.getColumnIndex("Name"));
                if (val != null && val.isEmpty() == false)
                    return val;
                cursor.moveToNext();
            }
        }

        return "Unknown";
    }

    /**
     * Produces the same from-to list format as the scheme ranges, for example
     * 400000-449999,450000-499999,, with repeats dropped. An empty result means the scheme has no
     * product ranges, which keeps its product entry out of the list.
     */
    private String getProductBinRangeForId(String id) {
        String val = "";
        String selectQuery = "select * from IssuerIdentificationNumberRangeProductConfiguration a " +
                "inner join IssuerIdentificationNumberRangeProduct b on " +
                "a.IssuerIdentificationNumberRangeProductId = b.id " +
                "where a.CardSchemeId = " + id + " and a.CardCollectionId = 1";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                String fromRange = cursor.getString(cursor.getColumnIndex("FromRange"));
                String toRange = cursor.getString(cursor.getColumnIndex("ToRange"));
                String newItem = fromRange + "-" + toRange + ",";
                if (val.contains(newItem))
                    Log.i(TAG, "Value:" + val + "CONTAINS:" + newItem);
                else
                    val = val + newItem;
                cursor.moveToNext();
            }
        }
        return val;
    }

    /**
     * Appends every length row for the id, each followed by a comma, for example 16,19,. No match
     * gives an empty string.
     */
    private String getPanLengthForId(String id) {
        String val = "";
        String selectQuery = "select * from IssuerIdentificationNumberPrimaryAccountNumberLength " +
                " where PrimaryAccountNumberLengthId = " + id;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                val = val + cursor.getString(cursor.getColumnIndex("PrimaryAccountNumberLength")) + ",";
                cursor.moveToNext();
            }
        }
        return val;
    }

    /**
     * One row of getUsers: a user paired with one department, plus values looked up for that
     * department and user.
     */
    public class OptoUser {
        public String name;
        public String id;
        public String departmentId;
        public String departmentName;
        public String loginId;
        public String logonPass;
        public String salt;
        public String departments;
        public String terminalId;
        public String pinbypassEnabled;
        public String merchantReferenceSetting;
        public String merchantRoleId;
    }

    /**
     * Name of the department with this Id, taken from the first matching row, or an empty string
     * when none matches.
     */
    private String getMerchantDepartmentNameForId(String merchantDepartmentId) {
        String val = "";
        String selectQuery = "select * from MerchantDepartment" +
                "  where Id = " + merchantDepartmentId;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                val = name;
            }
        }
        return val;
    }

    /**
     * MerchantReferenceSetting of the department with this Id, taken from the first matching row,
     * or an empty string when none matches.
     */
    private String getMerchantReferenceSettingForId(String merchantDepartmentId) {
        String val = "";
        String selectQuery = "select * from MerchantDepartment" +
                "  where Id = " + merchantDepartmentId;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                String name = cursor.getString(cursor.getColumnIndex("MerchantReferenceSetting"));
                val = name;
            }
        }
        return val;
    }

    /**
     * Permission values copied as stored text from one row of the role permission table.
     */
    public class OptoRole {
        public String roleId;
        public String purchase;
        public String refund;
        public String cashback;
        public String cardholderPresent;
        public String mailOrder;
        public String telephone;
        public String cardholderPresentUnattended;
    }

    /**
     * One entry per permission row, in query order. Values are not converted, so callers interpret
     * the stored text themselves.
     */
    public List<OptoRole> getRoles() {
        ArrayList<OptoRole> list = new ArrayList<>();
        String selectQuery = "select * from MerchantRolePermissionElectronicFundsTransfer";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoRole item = new OptoRole();
                item.roleId = cursor.getString(cursor.getColumnIndex("MerchantRoleId"));
                item.purchase = cursor.getString(cursor.getColumnIndex("AllowPurchase"));
                item.refund = cursor.getString(cursor.getColumnIndex("AllowRefund"));
                item.cashback = cursor.getString(cursor.getColumnIndex("AllowCashback"));
                item.cardholderPresent = cursor.getString(cursor.getColumnIndex("AllowCardholderPresent"));
                item.mailOrder = cursor.getString(cursor.getColumnIndex("AllowMailOrder"));
                item.telephone = cursor.getString(cursor.getColumnIndex("AllowTelephone"));
                item.cardholderPresentUnattended = cursor.getString(cursor.getColumnIndex("AllowCardholderPresentUnattended"));
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * A user linked to two departments appears twice, once per department, because the join yields
     * one row per link. Each entry then runs several single-value lookups keyed by its department
     * id and user id.
     */
    public List<OptoUser> getUsers() {
        ArrayList<OptoUser> list = new ArrayList<>();
        String selectQuery = "select a.*, b.MerchantDepartmentId from PaymentChannelUser a " +
                "inner join PaymentChannelUserStoreDepartment b on a.id = b.PaymentChannelUserId";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoUser item = new OptoUser();
                item.name = cursor.getString(cursor.getColumnIndex("Name"));
                item.id = cursor.getString(cursor.getColumnIndex("Id"));
                item.departmentId = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
                item.departmentName = getMerchantDepartmentNameForId(item.departmentId);
                item.loginId = cursor.getString(cursor.getColumnIndex("LogOnId"));
                item.logonPass = cursor.getString(cursor.getColumnIndex("LogOnPasswordHash"));
                item.salt = cursor.getString(cursor.getColumnIndex("Salt"));
                // Takes the first terminal row for the department regardless of acquirer;
                // getOptoMap narrows the same lookup by acquirer as well.
                item.terminalId = getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer", "TerminalIdentifier", "MerchantDepartmentId =" + item.departmentId);
                item.pinbypassEnabled = getValueFromTable("MerchantDepartmentPermissionElectronicFundsTransfer", "PinBypassEnabled", "MerchantDepartmentId =" + item.departmentId);
                item.merchantReferenceSetting = getMerchantReferenceSettingForId(item.departmentId);
                // Empty when the user has no role row.
                item.merchantRoleId = getValueFromTable("MerchantUserRole", "MerchantRoleId", "PaymentChannelUserId =" + item.id);
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * Terminal action codes for one RID and acquirer pair, as read by getEmvTacs.
     */
    public class EmvTacs {
        public String rid;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;
        public String acquirerId;
    }

    /**
     * Groups EnvironmentId 1 rows by RID and acquirer, ordered by acquirer. When several rows
     * share a pair, SQLite takes the code columns from one of them, so the result holds only one
     * set of codes per pair.
     */
    public List<EmvTacs> getEmvTacs() {
        ArrayList<EmvTacs> list = new ArrayList<>();
        String selectQuery = "select * from TerminalActionCode where EnvironmentId =1 group by  RegisteredIdentifierId, AcquirerId order by AcquirerId";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                EmvTacs item = new EmvTacs();
                item.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                item.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
                item.tacDefault = cursor.getString(cursor.getColumnIndex("DefaultTerminalActionCode"));
                item.tacDenial = cursor.getString(cursor.getColumnIndex("DenialTerminalActionCode"));
                item.tacOnline = cursor.getString(cursor.getColumnIndex("OnlineTerminalActionCode"));
                list.add(item);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return list;
    }

    /**
     * getCtlsLimits overwrites all three limits for every row it reads, leaving them as text in
     * minor units.
     */
    public class CtlsLimits {
        public String rid;
        public String acquirerId;

        public String contactlessCVM = "3000";
        public String contactlessFloor = "0";
        public String contactlessMax = "35000";
        public String currencyNum;
    }

    // an amount with a decimal point, "12.5" or "12.50", in minor units: "1250"
    private static String minorUnits(String amount) {
        // Pads two zeros, then joins the digits before the point with the first two digits after
        // it. 12.5 pads to 12.500 and gives 12 plus 50, so 1250; 12.50 also gives 1250; 12.345
        // gives 1234 because extra decimals are cut. amount must contain a point, which every
        // caller checks first.
        String padded = amount + "00";
        int dot = amount.indexOf('.');
        return padded.substring(0, dot) + padded.substring(dot + 1, dot + 3);
    }

    public List<CtlsLimits> getCtlsLimits() {
        ArrayList<CtlsLimits> list = new ArrayList<>();
        // Returns one row per RID, currency and acquirer; the limit columns come from a row that
        // SQLite picks within each group.
        String selectQuery = "select * from ApplicationIdentifierCurrency group by RegisteredIdentifierId, CurrencyId, AcquirerId order by AcquirerId";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                CtlsLimits item = new CtlsLimits();
                item.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                item.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
                item.currencyNum = cursor.getString(cursor.getColumnIndex("CurrencyId"));
                item.contactlessFloor = cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimit"));
                // A whole amount gets two zeros appended, so 30 becomes 3000, while a decimal goes
                // through minorUnits. The column must not be NULL, because contains is called on
                // it.
                if (item.contactlessFloor.contains("."))
                    item.contactlessFloor = minorUnits(item.contactlessFloor);
                else
                    item.contactlessFloor += "00";
                item.contactlessMax = cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimit"));
                if (item.contactlessMax.contains("."))
                    item.contactlessMax = minorUnits(item.contactlessMax);
                else
                    item.contactlessMax += "00";
                item.contactlessCVM = cursor.getString(cursor.getColumnIndex("ReaderCardholderVerificationMethodRequiredLimit"));
                if (item.contactlessCVM.contains("."))
                    item.contactlessCVM = minorUnits(item.contactlessCVM);
                else
                    item.contactlessCVM += "00";
                list.add(item);
                cursor.moveToNext();
            }
        }

        cursor.close();

        return list;
    }


    /**
     * Per-RID settings built by getEmvGroup. The contactless defaults below remain when no
     * currency row exists for the RID.
     */
    public class EMvGroupItem {
        public String rid;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;

        public String contactlessCVM = "3000";
        public String contactlessFloor = "0";
        public String contactlessMax = "35000";

        public String floor = "0";
        public String envId;

        public String ttq;
    }

    /**
     * Works in two passes. The first builds one item per RID from the EnvironmentId 1 action
     * codes, each with the TTQ from the first matching device setting. The second sets each item's
     * contactless limits from its currency row, converted to minor units. The first cursor is
     * closed before the second pass opens one cursor per item.
     */
    public List<EMvGroupItem> getEmvGroup() {
        ArrayList<EMvGroupItem> list = new ArrayList<>();
        String selectQuery = "select * from TerminalActionCode where EnvironmentId =1 group by  RegisteredIdentifierId";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                EMvGroupItem item = new EMvGroupItem();
                item.rid = cursor.getString(cursor.getColumnIndex("RegisteredIdentifierId"));
                item.envId = cursor.getString(cursor.getColumnIndex("EnvironmentId"));
                item.tacDefault = cursor.getString(cursor.getColumnIndex("DefaultTerminalActionCode"));
                item.tacDenial = cursor.getString(cursor.getColumnIndex("DenialTerminalActionCode"));
                item.tacOnline = cursor.getString(cursor.getColumnIndex("OnlineTerminalActionCode"));
                // Goes through getInstance, so Initialise must have run. The RID is single-quoted
                // into the query, and a missing row gives an empty TTQ.
                item.ttq = OptoCfgDB.getInstance().getValueFromQuery("select TerminalTransactionQualifiers from DeviceAcquirerApplicationIdentifierSettings where RegisteredIdentifierId = '" + item.rid + "'");

                list.add(item);
                cursor.moveToNext();
            }
        }

        cursor.close();

        for (EMvGroupItem gitem : list) {
            // Grouping by RegisteredIdentifierId collapses all currencies and acquirers for the
            // RID into one row, so only one set of limits is taken even when several exist.
            selectQuery = "select * from ApplicationIdentifierCurrency where RegisteredIdentifierId = \"" + gitem.rid + "\" group by RegisteredIdentifierId ";
            cursor = getReadableDatabase().rawQuery(selectQuery, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                gitem.contactlessFloor = cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimit"));
                if (gitem.contactlessFloor.contains("."))
                    gitem.contactlessFloor = minorUnits(gitem.contactlessFloor);
                else
                    gitem.contactlessFloor += "00";
                gitem.contactlessMax = cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimit"));
                if (gitem.contactlessMax.contains("."))
                    gitem.contactlessMax = minorUnits(gitem.contactlessMax);
                else
                    gitem.contactlessMax += "00";
                gitem.contactlessCVM = cursor.getString(cursor.getColumnIndex("ReaderCardholderVerificationMethodRequiredLimit"));
                if (gitem.contactlessCVM.contains("."))
                    gitem.contactlessCVM = minorUnits(gitem.contactlessCVM);
                else
                    gitem.contactlessCVM += "00";
            }
            cursor.close();
        }

        return list;
    }

    /**
     * One allowed scheme for a department, with its merchant agreement, floor limit, terminal id
     * and optional loyalty settings, as built by getOptoMap.
     */
    public class OptoMap {
        public String cardSchemeId;
        public String acquirerId;
        public String departmentId;
        public String storeId;
        public String merchantNumber;
        public String merchantAgreementSettingId;
        public String merchantAgreementAllowed;
        public String terminalId;
        public String floorLimit;
        public boolean blueScorpionEnabled;
        public String blueScorpionApiKey;
        public String blueScorpionUrl;
        public String blueScorpionMerchantNumber;
        public String currencyNum;
    }

    /**
     * The left join keeps allowed schemes that have no merchant agreement; their agreement columns
     * then read as null. Each row gains a floor limit, loyalty settings and a terminal id from
     * further lookups. Rows missing a scheme, acquirer or department are logged and left out.
     */
    public List<OptoMap> getOptoMap() {
        ArrayList<OptoMap> list = new ArrayList<>();
        String selectQuery = "select * from AllowedCardScheme a left join CardSchemeMerchantAgreement b on " +
                "a.CardSchemeId = b.CardSchemeId and a.MerchantDepartmentId = b.MerchantDepartmentId";

        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoMap item = new OptoMap();
                item.cardSchemeId = cursor.getString(cursor.getColumnIndex("CardSchemeId"));
                item.acquirerId = cursor.getString(cursor.getColumnIndex("AcquirerId"));
                item.departmentId = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
                item.storeId = cursor.getString(cursor.getColumnIndex("MerchantStoreId"));
                item.currencyNum = cursor.getString(cursor.getColumnIndex("CurrencyId"));
                item.merchantNumber = cursor.getString(cursor.getColumnIndex("MerchantNumber"));
                item.merchantAgreementSettingId = cursor.getString(cursor.getColumnIndex("MerchantAgreementSettingId"));
                item.merchantAgreementAllowed = cursor.getString(cursor.getColumnIndex("Allowed"));
                // Stays 0 unless both department and store are set and a limit row with
                // PaymentLimitTypeId 1 exists for them.
                item.floorLimit = "0";
                if (item.departmentId != null && item.departmentId.isEmpty() == false &&
                        item.storeId != null && item.storeId.isEmpty() == false) {
                    String flr = OptoCfgDB.getInstance().getValueFromTable ("AllowedCardSchemePaymentLimit","Value", "CardSchemeId = " + item.cardSchemeId + " and MerchantDepartmentId =" + item.departmentId + " and MerchantStoreId = " + item.storeId + " and PaymentLimitTypeId = 1");
                    if (flr != null && flr.isEmpty() == false)
                        item.floorLimit = flr;
                }
                // The loyalty URL and key are read, and the enabled flag set, only when the
                // department has a non-empty loyalty merchant number.
                item.blueScorpionMerchantNumber = getValueFromTable("BlueScorpionLoyaltyDepartment", "BlueScorpionLoyaltyMerchantNumber", "MerchantDepartmentId =" + item.departmentId);
                if (item.blueScorpionMerchantNumber != null && item.blueScorpionMerchantNumber.isEmpty() == false) {
                    item.blueScorpionUrl = getValueFromTable("BlueScorpionLoyaltyDepartment", "BlueScorpionUrl", "MerchantDepartmentId =" + item.departmentId);
                    item.blueScorpionApiKey = getValueFromTable("BlueScorpionLoyaltyDepartment", "BlueScorpionApiKey", "MerchantDepartmentId =" + item.departmentId);
                    item.blueScorpionEnabled = true;
                }

                // The entry is kept only when scheme, acquirer and department are all non-empty.
                if (item.cardSchemeId == null || item.cardSchemeId.isEmpty() == true ||
                        item.acquirerId == null || item.acquirerId.isEmpty() == true ||
                        item.departmentId == null || item.departmentId.isEmpty() == true) {
                    Log.i(TAG, "Merchant Number with no matching details:" + item.merchantNumber);
                } else {
                    // Here the terminal id is matched on both department and acquirer.
                    item.terminalId = getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer", "TerminalIdentifier", "MerchantDepartmentId =" + item.departmentId + " and AcquirerId =" + item.acquirerId);
                    list.add(item);
                }

                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * One dynamic reader limit row. The flags are true only when the stored text is true in any
     * case, and the limit amounts are kept exactly as stored, without minor-unit conversion.
     */
    public class CtlsReaderLimit {
        public String programId;
        public boolean floorLimitFlg;
        public boolean txnLimitFlg;
        public boolean cvmLimitFlg;
        public String floorLimit;
        public String txnLimit;
        public String cvmLimit;
        public boolean statusCheck;
        public boolean zeroCheck;
        public String currencyNum;
    }

    /**
     * One entry per reader limit row, in query order. Boolean.parseBoolean turns NULL, 1 or any
     * text other than true into false.
     */
    public List<CtlsReaderLimit> getCtlsReaderLimit() {
        ArrayList<CtlsReaderLimit> list = new ArrayList<>();
        String selectQuery = "select * from ContactlessDynamicReaderLimit";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                CtlsReaderLimit item = new CtlsReaderLimit();
                item.programId = cursor.getString(cursor.getColumnIndex("ApplicationProgramId"));
                item.currencyNum = cursor.getString(cursor.getColumnIndex("CurrencyId"));
                item.floorLimitFlg = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimitCheck")));
                item.txnLimitFlg = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimitCheck")));
                item.cvmLimitFlg = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("ReaderCVMRequiredLimitCheck")));
                item.floorLimit = cursor.getString(cursor.getColumnIndex("ReaderContactlessFloorLimit"));
                item.txnLimit = cursor.getString(cursor.getColumnIndex("ReaderContactlessTransactionLimit"));
                item.cvmLimit = cursor.getString(cursor.getColumnIndex("ReaderCVMRequiredLimit"));
                item.statusCheck = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("StatusCheck")));
                item.zeroCheck = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("ZeroCheck")));
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * Each default applies to any setting that has no row or an empty value.
     */
    public class ConfigItems {
        public int screensaverTimeout = 30;                    //MerchantStoreA920Configuration ConfigId 1
        public boolean printMerchantFirst = false;               //                                  2
        public boolean printMerchantReceipt = true;             //                                  3
        public boolean printContactlessReceipts = true;         //                                  4
        public boolean suppressReceiptPrinting = false;          //                                  5
        public boolean enableReceiptData = false;                //                                  6
        public boolean enableAutoLogon = true;                  //                                  7
        public boolean autoLogoff = true;                       //                                  8
        public int autoLogoffTime = 30;                        //                                  9
        public int presentCardTimeout = 120;                   //                                  10
        public int cameraSetting = 0;                          //                                  11
        public boolean autoSale = false;                        //                                  12
        public boolean clearHistoryAfterZ = false;               //                                  13
        public boolean wifiBaseEnabled = false;                  //                                  16

    }

    /**
     * Each row of the store configuration table is a ConfigId and Value pair applied onto a fresh
     * ConfigItems. A later row with the same id overwrites an earlier one, and ids with no case,
     * such as 14 or 15, are only logged.
     */
    public ConfigItems getConfigItems() {
        String selectQuery = "select * from MerchantStoreA920Configuration";
        Cursor cursor = null;
        ConfigItems item = new ConfigItems();

        cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                // ConfigId is read as an integer to drive the switch; Value stays text until its
                // case converts it.
                int configId = cursor.getInt(cursor.getColumnIndex("ConfigId"));
                String value = cursor.getString(cursor.getColumnIndex("Value"));

                // Null or empty values are skipped so the default stays; for example, an empty
                // value for id 1 keeps screensaverTimeout at 30.
                if (value != null && value.length() > 0) {
                    switch (configId) {
                        case 1: {
                            // A non-numeric value for an integer setting makes Integer.parseInt
                            // throw, and the exception leaves this method without a result.
                            item.screensaverTimeout = Integer.parseInt(value);
                            break;
                        }
                        case 2: {
                            // Boolean.parseBoolean gives true only for true in any case, so values
                            // such as 1 or yes read as false.
                            item.printMerchantFirst = Boolean.parseBoolean(value);
                            break;
                        }
                        case 3: {
                            item.printMerchantReceipt = Boolean.parseBoolean(value);
                            break;
                        }
                        case 4: {
                            item.printContactlessReceipts = Boolean.parseBoolean(value);
                            break;
                        }
                        case 5: {
                            item.suppressReceiptPrinting = Boolean.parseBoolean(value);
                            break;
                        }
                        case 6: {
                            item.enableReceiptData = Boolean.parseBoolean(value);
                            break;
                        }
                        case 7: {
                            item.enableAutoLogon = Boolean.parseBoolean(value);
                            break;
                        }
                        case 8: {
                            item.autoLogoff = Boolean.parseBoolean(value);
                            break;
                        }
                        case 9: {
                            item.autoLogoffTime = Integer.parseInt(value);
                            break;
                        }
                        case 10: {
                            item.presentCardTimeout = Integer.parseInt(value);
                            break;
                        }
                        case 11: {
                            item.cameraSetting = Integer.parseInt(value);
                            break;
                        }
                        case 12: {
                            item.autoSale = Boolean.parseBoolean(value);
                            break;
                        }
                        case 13: {
                            item.clearHistoryAfterZ = Boolean.parseBoolean(value);
                            break;
                        }
                        case 16: {
                            item.wifiBaseEnabled = Boolean.parseBoolean(value);
                            break;
                        }
                        default: {
                            Log.i(TAG, "Unknown config ID:" + configId);
                            break;
                        }
                    }
                }


                cursor.moveToNext();
            }
        }

        return item;
    }


    /**
     * One image row, with the ImageData text copied unchanged.
     */
    public class OptoBrand {
        public String base64Image;
        public String type;
        public String name;
    }

    /**
     * One entry per image row, in query order; the image data is not decoded here.
     */
    public List<OptoBrand> getBranding() {
        ArrayList<OptoBrand> list = new ArrayList<>();
        String selectQuery = "select * from BrandingImage";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoBrand item = new OptoBrand();
                item.name = cursor.getString(cursor.getColumnIndex("Name"));
                item.type = cursor.getString(cursor.getColumnIndex("ImageMimeType"));
                item.base64Image = cursor.getString(cursor.getColumnIndex("ImageData"));
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }

    /**
     * Stored hash and salt for one department password type, copied as text.
     */
    public class OptoPassword {
        public String department;
        public String type;
        public String hash;
        public String salt;
    }

    /**
     * One entry per password row. Nothing is verified here; callers compare against the hash and
     * salt themselves.
     */
    public List<OptoPassword> getPasswords() {
        ArrayList<OptoPassword> list = new ArrayList<>();
        String selectQuery = "select * from MerchantDepartmentPassword";
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoPassword item = new OptoPassword();
                item.department = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
                item.type = cursor.getString(cursor.getColumnIndex("PasswordTypeId"));
                item.hash = cursor.getString(cursor.getColumnIndex("PasswordHash"));
                item.salt = cursor.getString(cursor.getColumnIndex("PasswordSalt"));
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }


    /**
     * One amount limit for a department and setting, as built by getLimitsForTransTypes.
     */
    public class OptoLimits {
        public String department;
        public String type;
        public String amount;
        public String currencyNum;
    }

    /**
     * Returns the limits of one store; storeId is placed in the query unquoted, so it must be
     * numeric text. The left join selects only A's columns, yet each A row still appears once per
     * matching B row, or once if none match.
     */
    public ArrayList<OptoLimits> getLimitsForTransTypes(String storeId) {
        ArrayList<OptoLimits> list = new ArrayList<>();
        final String selectQuery = "SELECT A.* FROM DepartmentCurrencyPaymentAmount A LEFT JOIN DepartmentCurrencyTransactionAmount B ON (A.MerchantDepartmentId = B.MerchantDepartmentId and A.DepartmentSettingId = B.DepartmentSettingId) where A.MerchantStoreId = " + storeId;
        Cursor cursor = getReadableDatabase().rawQuery(selectQuery, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); ++i) {
                OptoLimits item = new OptoLimits();
                item.department = cursor.getString(cursor.getColumnIndex("MerchantDepartmentId"));
                item.type = cursor.getString(cursor.getColumnIndex("DepartmentSettingId"));
                // Amount is read with getInt and written as plain decimal digits, for example
                // 2500.
                item.amount = String.format("%d", cursor.getInt(cursor.getColumnIndex("Amount")));
                item.currencyNum = cursor.getString(cursor.getColumnIndex("CurrencyId"));
                list.add(item);
                cursor.moveToNext();
            }
        }

        return list;
    }
}
