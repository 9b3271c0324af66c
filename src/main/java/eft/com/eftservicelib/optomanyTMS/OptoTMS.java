/*
 * Runs the terminal's exchanges with a remote management service: activation, deactivation, and a
 * download check that can install new software and copy configuration tables into the local
 * database. Each operation is an AsyncTask. Its onPreExecute takes one shared ReentrantLock on the
 * UI thread and its onPostExecute releases it, so only one task talks to the service at a time.
 * The download check compares the versions the service reports with digests kept in EnvCfg and
 * fetches every table named in tables. It stores the rows under the local names in dbTables, then
 * builds two XML files from the stored data and hands them to ResourceInstaller. Progress and
 * results reach the user only through DownloadDirector dialogs and updateComplete calls.
 */
package eft.com.eftservicelib.optomanyTMS;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import eft.com.Mal;
import eft.com.eftservicelib.downloader.DownloadDirector;
import eft.com.eftservicelib.downloader.DownloadManager;
import eft.com.eftservicelib.downloader.download.Download;
import eft.com.eftservicelib.downloader.download.ResourceInstaller;
import eft.com.eftservicelib.messages.Messages;
import eft.com.global.config.EnvCfg;
import eft.com.global.platform.EFTPLatform;
import eft.com.local.logger.MalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every member is static, so the lock, the two table maps and the public entry points are shared
 * by all callers in the process.
 */
public class OptoTMS {
    /**
     * Log tag used by both Log and MalLog calls in this class and in its nested tasks.
     */
    static final
    String TAG = "OPTOTMS";
    /**
     * EnvCfg key for the last configuration version that was applied. It is compared, ignoring
     * case, with the Configuration item's version. performDownloadCheck(true) sets it to FORCED,
     * so the next check sees a mismatch unless the service reports that same text.
     */
    private static final String SYSDIGESTCFG_OPTO = "dmgr.SysDigestOpto";
    /**
     * EnvCfg key for the last software version that was installed. It is compared, ignoring case,
     * with the Software item's version and is rewritten only after ResourceInstaller reports
     * RES_INSTALLED.
     */
    private static final String SYSDIGESTSOF_OPTO = "dmgr.SysDigestSofOpto";
    /**
     * Maps each table name requested from the service to a number that is sent with the request as
     * text. The configuration loop walks its keys, so an entry added here becomes part of every
     * configuration download. The map stays null until populateTables runs.
     */
    private static HashMap<String, Integer> tables = null;
    /**
     * Maps the table names used in tables to the local table names passed to
     * OptoCfgDB.updateTable. Every key in tables has an entry here, so the lookup in the download
     * loop never returns null for a table it fetches. Entries whose key is not in tables are never
     * fetched by this class.
     */
    private static HashMap<String, String> dbTables = null;

    /**
     * Builds both maps on the first call and leaves them unchanged afterwards, because each block
     * runs only while its map is still null. The download check calls it on its background thread
     * just before the configuration loop reads the maps.
     */
    static void populateTables() {
        if (tables == null) {
            tables = new HashMap<>();
            // The number beside each name is passed unchanged to UpdateCfgRequest.performRequest.
            // For example, MerchantStore is requested with "5" and Currency with "2"; most entries
            // use 1.
            tables.put("MerchantStore", 5);
            tables.put("AllowedCardScheme", 1);
            tables.put("CardScheme", 1);
            tables.put("IINProductConfig", 1);
            tables.put("PanLength", 1);
            tables.put("IINPanLength", 1);
            tables.put("MerchantStoreCurrency", 2);
            tables.put("Currency", 2);
            tables.put("MerchantRolePermissionEFT", 2);
            tables.put("IINConfig", 1);
            tables.put("IINRangeProduct", 1);
            tables.put("PaymentChannelUser", 1);
            tables.put("PaymentChannelUserStoreDepartment", 1);
            tables.put("Device", 1);
            tables.put("ServiceUrl", 1);
            tables.put("Merchant", 2);
            tables.put("PaymentChannelDetailsEFT", 1);
            tables.put("AllowedCardSchemePaymentLimit", 1);
            tables.put("Acquirer", 2);
            tables.put("AID", 2);
            tables.put("AIDCurrency", 1);
            tables.put("ContactlessAIDEnvironmentConfiguration", 1);
            tables.put("MerchantDepartment", 3);
            tables.put("TerminalActionCodeMerchant", 2);
            tables.put("TerminalActionCode", 2);
            tables.put("PaymentChannel", 2);
            tables.put("IINRangeScheme", 1);
            tables.put("IINSchemeConfig", 1);
            tables.put("BrandingConfiguration", 1);
            tables.put("IINValidationMatrix", 1);
            tables.put("MerchantDepartmentPassword", 1);
            tables.put("DepartmentCurrencyPaymentAmount", 1);
            tables.put("DepartmentCurrencyTransactionAmount", 1);
            tables.put("ContactlessDynamicReaderLimit", 1);
            tables.put("CardSchemeMerchantAgreement", 1);
            tables.put("MerchantDepartmentPermissionEFT", 1);
            tables.put("BrandingImage", 1);
            tables.put("DeviceAcquirerAIDSetting", 1);
            tables.put("BlueScorpionLoyaltyDepartment", 1);
            tables.put("MerchantRole", 1);
            tables.put("MerchantUserRole", 1);
            tables.put("MerchantStoreA920Configuration", 3);
        }

        if (dbTables == null) {
            dbTables = new HashMap<>();
            // The right-hand names are the local table names that later lookups use.
            // generatePaymentConfig reads several of them back directly, for example
            // MerchantRolePermissionElectronicFundsTransfer for the permission flags and
            // PaymentChannelDetailsElectronicFundsTransfer for each card's acquirer. Renaming one
            // here means changing those queries too.
            dbTables.put("BrandingImage", "BrandingImage");
            dbTables.put("Acquirer", "Acquirer");
            dbTables.put("AcquirerCallFailureEngine", "AcquirerCallFailureEngine");
            dbTables.put("AcquirerCVMOverride", "AcquirerCardholderVerificationMethodOverride");
            dbTables.put("AcquirerDefaults", "AcquirerDefaults");
            dbTables.put("AcquirerReferralTelephoneNumber", "AcquirerReferralTelephoneNumber");
            dbTables.put("AID", "ApplicationIdentifier");
            dbTables.put("AIDCurrency", "ApplicationIdentifierCurrency");
            dbTables.put("AllowedCardScheme", "AllowedCardScheme");
            dbTables.put("AllowedCardSchemePaymentLimit", "AllowedCardSchemePaymentLimit");
            dbTables.put("BrandingConfiguration", "BrandingConfiguration");
            dbTables.put("BrandingOrganization", "BrandingOrganization");
            dbTables.put("CAPK", "CardApplicationKey");
            dbTables.put("CardCollection", "CardCollection");
            dbTables.put("CardScheme", "CardScheme");
            dbTables.put("CardSchemeData", "CardSchemeData");
            dbTables.put("CardSchemeAID", "CardSchemeApplicationIdentifier");
            dbTables.put("CardSchemeLogoText", "");
            dbTables.put("CardSchemeMerchantAgreement", "CardSchemeMerchantAgreement");
            dbTables.put("CardSecurityCode", "CardSecurityCode");
            dbTables.put("CardSecurityCodeLength", "CardSecurityCodeLength");
            dbTables.put("Certificates", "");
            dbTables.put("Charity", "Charity");
            dbTables.put("CharityLogo", "CharityLogo");
            dbTables.put("ConfigDescriptor", "");
            dbTables.put("ConfigParameterDescriptor", "");
            dbTables.put("ContactlessAIDEnvironmentConfiguration", "ContactlessApplicationIdentifierEnvironmentConfiguration");
            dbTables.put("ContactlessDynamicReaderLimit", "ContactlessDynamicReaderLimit");
            dbTables.put("Country", "Country");
            dbTables.put("Currency", "Currency");
            dbTables.put("DepartmentCashbackRangeEFT", "DepartmentCashbackRangeElectronicFundsTransfer");
            dbTables.put("DepartmentCurrencyPaymentAmount", "DepartmentCurrencyPaymentAmount");
            dbTables.put("DepartmentCurrencyTransactionAmount", "DepartmentCurrencyTransactionAmount");
            dbTables.put("Device", "Device");
            dbTables.put("DeviceAcquirerAIDSetting", "DeviceAcquirerApplicationIdentifierSettings");
            dbTables.put("DeviceAcquirerCapabilities", "DeviceAcquirerCapabilities");
            dbTables.put("DeviceFeature", "DeviceFeature");
            dbTables.put("DonationServiceActivation", "DonationServiceActivation");
            dbTables.put("DonationServiceAdjustmentBand", "DonationServiceAdjustmentBand");
            dbTables.put("DonationServiceConfiguration", "DonationServiceConfiguration");
            dbTables.put("DonationServiceProviderSupportedCharity", "");
            dbTables.put("IINConfig", "IssuerIdentificationNumberRangeConfiguration");
            dbTables.put("IINMethodOfEntryMatrix", "IssuerIdentificationNumberRangeEntryMethodSupportMatrix");
            dbTables.put("IINPanLength", "IssuerIdentificationNumberPrimaryAccountNumberLength");
            dbTables.put("IINProductConfig", "IssuerIdentificationNumberRangeProductConfiguration");
            dbTables.put("IINProductMerchantAgreement", "");
            dbTables.put("IINRangeProduct", "IssuerIdentificationNumberRangeProduct");
            dbTables.put("IINRangeScheme", "IssuerIdentificationNumberRangeScheme");
            dbTables.put("IINRangeSubProduct", "IssuerIdentificationNumberRangeSubProduct");
            dbTables.put("IINSchemeConfig", "IssuerIdentificationNumberRangeSchemeConfiguration");
            dbTables.put("IINSchemeMerchantAgreement", "");
            dbTables.put("IINSubProductConfig", "IssuerIdentificationNumberRangeSubProductConfiguration");
            dbTables.put("IINSubProductMerchantAgreement", "");
            dbTables.put("IINValidationMatrix", "IssuerIdentificationNumberRangeValidationMatrix");
            dbTables.put("InstalledDevice", "InstalledDevice");
            dbTables.put("Licence", "License");
            dbTables.put("LocalisationDictionary", "LocalizationDictionary");
            dbTables.put("MCCConfig", "MerchantCategoryCodeConfiguration");
            dbTables.put("Merchant", "Merchant");
            dbTables.put("MerchantAIDCurrency", "");
            dbTables.put("MerchantCategoryCode", "MerchantCategoryCode");
            dbTables.put("MerchantDepartment", "MerchantDepartment");
            dbTables.put("MerchantDepartmentCardCollection", "MerchantDepartmentCardCollection");
            dbTables.put("MerchantDepartmentPassword", "MerchantDepartmentPassword");
            dbTables.put("MerchantDepartmentPermissionEFT", "MerchantDepartmentPermissionElectronicFundsTransfer");
            dbTables.put("MerchantDepartmentTemplate", "MerchantDepartmentTemplate");
            dbTables.put("MerchantDepartmentTerminalCallFailureEngine", "MerchantDepartmentTerminalCallFailureEngine");
            dbTables.put("MerchantImage", "MerchantImage");
            dbTables.put("MerchantPrintLogo", "");
            dbTables.put("MerchantRole", "MerchantRole");
            dbTables.put("MerchantRolePermissionEFT", "MerchantRolePermissionElectronicFundsTransfer");
            dbTables.put("MerchantStore", "MerchantStore");
            dbTables.put("MerchantStoreCurrency", "MerchantStoreCurrency");
            dbTables.put("MerchantStoreDonationService", "MerchantStoreDonationService");
            dbTables.put("MerchantStoreMCCOverride", "MerchantStoreMerchantCategoryCodeOverride");
            dbTables.put("MerchantStoreRSAKey", "MerchantStoreRSAKey");
            dbTables.put("MerchantStoreSignature", "MerchantStoreSignature");
            dbTables.put("MerchantUserRole", "MerchantUserRole");
            dbTables.put("PanLength", "PrimaryAccountNumberLength");
            dbTables.put("PaymentChannel", "PaymentChannel");
            dbTables.put("PaymentChannelDetailsEFT", "PaymentChannelDetailsElectronicFundsTransfer");
            dbTables.put("PaymentChannelInstall", "PaymentChannelInstall");
            dbTables.put("PaymentChannelInstallFeature", "PaymentChannelInstallFeature");
            dbTables.put("PaymentChannelUser", "PaymentChannelUser");
            dbTables.put("PaymentChannelUserStore", "PaymentChannelUserStore");
            dbTables.put("PaymentChannelUserStoreDepartment", "PaymentChannelUserStoreDepartment");
            dbTables.put("ProcessorType", "ProcessorType");
            dbTables.put("ProductBrandingImage", "ProductBrandingImage");
            dbTables.put("ReceiptPrintingConfiguration", "ReceiptPrintingConfiguration");
            dbTables.put("RegisteredIdentifier", "RegisteredIdentifier");
            dbTables.put("ServiceUrl", "ServiceUrl");
            dbTables.put("SurchargeBand", "SurchargeBand");
            dbTables.put("Template", "Template");
            dbTables.put("TemplateTypeTemplate", "TemplateTypeTemplate");
            dbTables.put("TerminalActionCode", "TerminalActionCode");
            dbTables.put("TerminalActionCodeMerchant", "TerminalActionCodeMerchantAgreement");
            dbTables.put("TerminalType", "TerminalType");
            dbTables.put("BlueScorpionLoyaltyDepartment", "BlueScorpionLoyaltyDepartment");
            dbTables.put("MerchantStoreA920Configuration", "MerchantStoreA920Configuration");
        }
    }

    /**
     * Single lock shared by the three senders and grabTMSLock. Each sender takes it in
     * onPreExecute and releases it in onPostExecute. Both callbacks run on the UI thread, which
     * matters because ReentrantLock.unlock must be called by the thread that holds the lock.
     */
    private static ReentrantLock tmsLock = new ReentrantLock();

    public static void initOptoTMS() {

    }

    /**
     * Non-blocking attempt to take tmsLock on the calling thread. A true result means the caller
     * now holds it (ReentrantLock counts repeated holds by the same thread) and must release it
     * from that thread. While another thread holds it, the senders' tryLock fails. While the UI
     * thread holds it, their isHeldByCurrentThread check cancels them.
     */
    public static boolean grabTMSLock() {
        if (!tmsLock.tryLock()) {
            return false;
        }
        return true;
    }

    /**
     * Makes sure OptoCfgDB is set up with the application context, optionally invalidates both
     * stored digests, then starts a new DownloadCheckSender. It returns true as soon as the task
     * is started. Whether the check ran, was cancelled because the lock was busy, or failed is
     * reported only through DownloadDirector. AsyncTask.execute must be called on the UI thread,
     * so callers need to be on it.
     */
    public static boolean performDownloadCheck(boolean forced) {

        //ensure we have an instance
        OptoCfgDB.Initialise(Mal.getInstance().getMalContext());


        // Writing FORCED over both digests makes the later equalsIgnoreCase comparisons fail for
        // any reported version other than that text. Both parts are then fetched again. A forced
        // run whose software is suppressed (demo build or no Wi-Fi) still refetches the
        // configuration.
        if (forced) {
            EnvCfg.getInstance().storeValue(SYSDIGESTCFG_OPTO, "FORCED");
            EnvCfg.getInstance().storeValue(SYSDIGESTSOF_OPTO, "FORCED");
        }
        // No lock check happens here. The task's onPreExecute runs synchronously inside execute,
        // and it shows the busy message and cancels itself when another operation is running.
        new DownloadCheckSender(tmsLock).execute();
        return true;
    }

    /**
     * Unlike the download check, this refuses up front and returns false while any thread holds
     * tmsLock. Otherwise it copies the four credentials into a new ActivationSender, starts it and
     * returns true. If the lock is taken between isLocked and onPreExecute, the task still cancels
     * itself there.
     */
    public static boolean performActivation(Context context, String storeId, String deptId, String licence, String storekey) {
        OptoCfgDB.Initialise(context);
        if (tmsLock.isLocked()) {
            return false;
        }

        ActivationSender activation = new ActivationSender(tmsLock);
        activation.setStoreId(storeId);
        activation.setDeptId(deptId);
        activation.setLicence(licence);
        activation.setStorekey(storekey);
        activation.execute();
        return true;
    }

    /**
     * Starts a DeactivationSender without checking the lock or the activation state here. Both
     * checks happen in the task's onPreExecute, so this always returns true even when nothing will
     * be sent.
     */
    public static boolean performDeactivate(Context context) {
        OptoCfgDB.Initialise(context);
        DeactivationSender deactivation = new DeactivationSender(tmsLock);
        deactivation.execute();
        return true;
    }

    /**
     * One-shot task carrying the credentials that performActivation sets before execute. Its
     * background step copies them into an OptoActivation request and maps the boolean outcome onto
     * DownloadDirector.updateComplete. An AsyncTask instance can execute only once, so every
     * activation creates a new sender.
     */
    @SuppressLint("StaticFieldLeak")
    private static class ActivationSender extends AsyncTask {

        /**
         * The shared tmsLock passed in by performActivation, taken in onPreExecute and released in
         * onPostExecute.
         */
        private ReentrantLock lock;
        String storeId;
        String deptId;
        String licence;
        String storekey;

        public ActivationSender(ReentrantLock rlock) {
            lock = rlock;
        }

        /**
         * Runs on the UI thread inside execute, before any background work. isHeldByCurrentThread
         * is tested first because tryLock by the thread that already holds the lock succeeds
         * again, which would let a second task run while the first is still talking to the
         * service.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // On refusal, cancel(true) makes AsyncTask deliver onCancelled instead of
            // onPostExecute. This task therefore never unlocks a lock it did not take, and the
            // holder keeps its claim.
            if (lock.isHeldByCurrentThread() || !lock.tryLock()) {
                // The busy message is shown and then dismissed straight away, so the user only
                // sees it briefly and no dialog stays open for a task that will not run.
                DownloadDirector.newProgressDialog("Activating Terminal", "Already Talking to TMS\nPlease Wait...", true);
                DownloadDirector.dismissProgressDialog();
                cancel(true);
            } else {
                DownloadDirector.newProgressDialog("Activating Terminal", "Please wait...", true);
            }
        }

        /**
         * Runs on the UI thread, the same thread that took the lock in onPreExecute, so unlock is
         * called by the owner. Any exception from unlock, such as IllegalMonitorStateException
         * when this thread is not the holder, is printed rather than rethrown. This task does not
         * call dismissProgressDialog here.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                lock.unlock();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Runs on the background thread. The credentials stored by the setters become the request
         * fields, and performRequest(false) is sent with that argument unchanged. Success reports
         * updateComplete(true, false) and failure reports (false, false). The returned null is not
         * read by onPostExecute.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            //initialise OptoTMS
            OptoTMS.initOptoTMS();

            OptoActivation act = new OptoActivation();
            act.deptId = getDeptId();
            act.licence = getLicence();
            act.storeId = getStoreId();
            act.storekey = getStorekey();

            if (act.performRequest(false)) {
                DownloadDirector.updateComplete(true, false);
            } else {
                DownloadDirector.updateComplete(false, false);
            }

            return null;
        }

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
    }

    /**
     * One-shot task that deregisters the terminal. The identifiers are read from OptoSoapCfg when
     * the request is built, and after a successful request Messages is asked to clear the local
     * database. It uses the same shared-lock pattern as the other senders and also dismisses the
     * progress dialog when it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    private static class DeactivationSender extends AsyncTask {

        private ReentrantLock lock;
        String storeId;
        String deptId;
        String licence;
        String storekey;

        public DeactivationSender(ReentrantLock rlock) {
            lock = rlock;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The activation test comes before the lock test, so an inactive terminal is refused
            // without touching tmsLock. The early return skips tryLock entirely, and cancellation
            // routes completion to onCancelled, so no unlock is attempted for a lock this task
            // never took.
            if (!OptoSoapCfg.getInstance().isActiavted()) {
                DownloadDirector.newProgressDialog("Deactivating Terminal", "Not Available (As not Activated)", true);
                DownloadDirector.dismissProgressDialog();
                cancel(true);
                return;
            }

            // Same rule as in ActivationSender: a UI thread that already holds the lock, or a lock
            // held by another thread, cancels this task instead of entering again.
            if (lock.isHeldByCurrentThread() || !lock.tryLock()) {
                DownloadDirector.newProgressDialog("Deactivating Terminal", "Already Talking to TMS\nPlease Wait...", true);
                DownloadDirector.dismissProgressDialog();
                cancel(true);
            } else {
                DownloadDirector.newProgressDialog("Deactivating Terminal", "Please wait...", true);
            }
        }

        /**
         * Runs on the UI thread that locked in onPreExecute, so the unlock is done by the owner.
         * It dismisses the progress dialog before unlocking, and exceptions are printed, not
         * rethrown.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                DownloadDirector.dismissProgressDialog();
                lock.unlock();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Activation is checked again on the background thread. If the state changed after
            // onPreExecute, no request is sent and no updateComplete is reported, but
            // onPostExecute still runs and releases the lock.
            if (!OptoSoapCfg.getInstance().isActiavted()) {
                return null;
            }
            //initialise OptoTMS
            OptoTMS.initOptoTMS();

            //will deactivate the terminal
            OptoDeactivate act = new OptoDeactivate();

            // All five identifiers are read from OptoSoapCfg at this point, not from this task's
            // own fields, so the values kept by the stored configuration are the ones sent with
            // the request.
            act.deptId = OptoSoapCfg.getInstance().getDefaultDepartmentId();
            act.licence = OptoSoapCfg.getInstance().getLicenceId();
            act.storeId = OptoSoapCfg.getInstance().getMerchantStoreId();
            act.storekey = OptoSoapCfg.getInstance().getDefaultMerchantSignatureKey();
            act.installationId = OptoSoapCfg.getInstance().getInstallationId();

            // On success, the clear-database request goes out before updateComplete(true, true).
            // On failure nothing is cleared and updateComplete(false, false) is reported instead.
            if (act.performRequest()) {
                Messages.getInstance().sendClearDatabaseRequest(Mal.getInstance().getMalContext());
                DownloadDirector.updateComplete(true, true);
            } else {
                DownloadDirector.updateComplete(false, false);
            }

            return null;
        }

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
    }

    /**
     * Asks the service which updates are available. It installs software when the reported version
     * differs from the stored digest and downloads are allowed, and downloads every configuration
     * table when the configuration version differs. It then rebuilds and installs the two XML
     * files, reports the results back to the service, and stores new digests only for the parts
     * that succeeded, so a failed part is retried on the next check.
     */
    @SuppressLint("StaticFieldLeak")
    private static class DownloadCheckSender extends AsyncTask {

        private ReentrantLock lock;

        public DownloadCheckSender(ReentrantLock rlock) {
            lock = rlock;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same lock rule as the other senders. Cancelling here means doInBackground's work,
            // the server report and the digest updates are all skipped for this run.
            if (lock.isHeldByCurrentThread() || !lock.tryLock()) {
                DownloadDirector.newProgressDialog("Updating Terminal", "Already Talking to TMS\nPlease Wait...", true);
                DownloadDirector.dismissProgressDialog();
                cancel(true);
            } else {
                DownloadDirector.newProgressDialog("Updating Terminal", "Please wait...", true);
            }
        }

        /**
         * Releases the lock on the UI thread that took it. Unlike the other senders, any exception
         * from unlock is swallowed without logging.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            try {
                lock.unlock();
            } catch (Exception ignored) {
            }
        }

        /**
         * Logs the outcome, records it through DownloadManager.setLastDownloadDate and shows it as
         * a dialog titled "Download " plus the outcome. For example, ("Failed", "Config
         * Incomplete") shows the title "Download Failed". Every path through doInBackground calls
         * this exactly once.
         */
        private void updateResults(String downloadRes, String reason) {
            MalLog.log(TAG, "UpdateResults " + downloadRes + " " + reason);
            DownloadManager.setLastDownloadDate(downloadRes, reason);
            DownloadDirector.newProgressDialog("Download " + downloadRes, reason, true);
        }

        /**
         * Runs on the background thread. swDownload and cfgDownload record which parts were
         * attempted, and swError and cfgError record which of those failed. Together the four
         * flags drive the server report, the digest updates, the result text and the final
         * updateComplete call.
         */
        @Override
        protected Object doInBackground(Object[] objects) {

            //will tell is app needs to be updated
            ArrayList<OptoDownloadCheck.DownloadItem> dldItems;
            // Holds the Software item whose URL and version both passed the filters, or null when
            // no install should happen this run. Later filters can reset it to null.
            OptoDownloadCheck.DownloadItem swUpdate = null;
            Download dlSw;

            boolean swDownload = false;
            boolean cfgDownload = false;
            boolean cfgError = false;
            boolean swError = false;

            String cfgDigest = "";
            String swDigest = "";

            // Both stored digests are read once, before the request. The comparisons below use
            // these copies, so a digest written during this run only affects the next check.
            String existingCfg = EnvCfg.getInstance().readValue(SYSDIGESTCFG_OPTO);
            String existingSofCfg = EnvCfg.getInstance().readValue(SYSDIGESTSOF_OPTO);

            //initialise OptoTMS
            OptoTMS.initOptoTMS();

            // Must run before the configuration loop, which reads tables and dbTables. Without
            // this call both maps would still be null when the loop dereferences them.
            OptoTMS.populateTables();

            OptoDownloadCheck check = new OptoDownloadCheck();
            DownloadDirector.newProgressDialog("Checking Terminal", "Please wait...", true);
            // performRequest returns the available items, or null on failure. In the null case
            // check.failureDetails carries the reason that updateResults shows to the user.
            dldItems = check.performRequest();

            // A failed check ends the run early: nothing is downloaded, neither digest changes, no
            // results are sent back to the service, and the user sees "Fail" with the failure
            // text.
            if (dldItems == null) {
                updateResults("Fail", check.failureDetails);
                DownloadDirector.updateComplete(false, false);
                return null;
            }

            DownloadDirector.newProgressDialog("Checking Terminal", "Please wait...", true);
            //look for software Update
            for (OptoDownloadCheck.DownloadItem dlItem : dldItems) {
                // Each item's type is compared with Configuration and Software ignoring case.
                // Items of any other type are only logged. The loop does not stop at a match, so a
                // later matching item replaces the version or URL taken from an earlier one.
                Log.i(TAG, "Item Available: " + dlItem.getProperty(OptoDownloadCheck.DownloadItem.UPDATE_TYPE).toString());
                if (dlItem.getProperty(OptoDownloadCheck.DownloadItem.UPDATE_TYPE).toString().equalsIgnoreCase("Configuration")) {
                    String version = dlItem.getProperty(OptoDownloadCheck.DownloadItem.VERSION).toString();

                    Log.i(TAG, "Config Version:" + version);
                    // A version that is empty or contains anyType{} is treated as absent, and
                    // cfgDigest keeps its previous value. The toString result is used for both the
                    // log line and these checks.
                    if (version != null && !version.isEmpty() && !version.contains("anyType{}")) {
                        cfgDigest = version;
                    }
                }

                if (dlItem.getProperty(OptoDownloadCheck.DownloadItem.UPDATE_TYPE).toString().equalsIgnoreCase("Software")) {
                    String url = dlItem.getProperty(OptoDownloadCheck.DownloadItem.URL).toString();
                    String version = dlItem.getProperty(OptoDownloadCheck.DownloadItem.VERSION).toString();

                    Log.i(TAG, "Software Version:" + version + " url:" + url);

                    // URL and version must both pass the same emptiness and anyType{} checks
                    // before the item becomes swUpdate. For example, an item with a URL but an
                    // empty version leaves swUpdate and swDigest unchanged.
                    if (url != null && !url.isEmpty() && !url.contains("anyType{}") &&
                            version != null && !version.isEmpty() && !version.contains("anyType{}")) {
                        swUpdate = dlItem;
                        swDigest = version;
                    }
                }
            }

            // Connectivity is checked once, after the items are parsed. Software installs are
            // suppressed when the build version is demo or Wi-Fi is not connected. Configuration
            // downloads are not affected and still go over whatever link is available.
            boolean wifiConnected = Mal.getInstance().getComms().isWifiConnectedToNetwork(Mal.getInstance().getMalContext());

            if (OptoSoapCfg.BUILD_VERSION.equals("demo") || !wifiConnected) {
                swUpdate = null;
                Log.i(TAG, "++++++++++++++++++++++++++++++++++ WARNING ++++++++++++++++++++++++++++++++++");
                Log.i(TAG, "Software Downloads Disabled: WIFI=" + wifiConnected);
                Log.i(TAG, "++++++++++++++++++++++++++++++++++ WARNING ++++++++++++++++++++++++++++++++++");
            }

            //download + install any software
            if (swUpdate != null && !existingSofCfg.equalsIgnoreCase(swDigest)) {
                // This branch runs only when swUpdate survived the filters and its version
                // differs, ignoring case, from the stored software digest. isSilent is cleared
                // before any download dialog is shown, here and in the configuration branch.
                DownloadDirector.isSilent = false;
                DownloadDirector.newProgressDialog("Downloading Terminal Software", "Please wait...", true);
                dlSw = new Download(swUpdate.getProperty(OptoDownloadCheck.DownloadItem.URL).toString());
                // startDownload(true) starts the transfer and this thread then polls it. swError
                // is set to true before waiting, so every ending other than a confirmed install
                // counts as a software failure.
                dlSw.startDownload(true);
                swDownload = true;
                swError = true;

                // Checks once per second (sleepMS(1000)) and stops when progress reaches 100, the
                // download is cancelled, or either failure status appears. There is no time limit,
                // so a transfer that stays below 100 percent without failing keeps this background
                // thread in the loop.
                while (!(dlSw.getDownloadProgress() >= 100) &&
                        !dlSw.isCancelled() &&
                        dlSw.getDownload_status() != Download.DOWNLOAD_STATUS.DOWNLOAD_FAILED &&
                        dlSw.getDownload_status() != Download.DOWNLOAD_STATUS.DOWNLOAD_FAILED_COMMS) {
                    Mal.getInstance().getHardware().sleepMS(1000);
                }

                // Only DOWNLOAD_COMPLETE leads to an install. For example, progress of 100 with
                // any other status, or a cancelled download, skips installation and leaves swError
                // true.
                if (dlSw.getDownload_status() == Download.DOWNLOAD_STATUS.DOWNLOAD_COMPLETE) {
                    ResourceInstaller.INSTALL_RESULT dwres = ResourceInstaller.getInstance().installResource(dlSw.getLocalFilePath());

                    Log.i(TAG, "Install App - " + dwres.toString());


                    // Any install result other than RES_INSTALLED keeps swError true. The result
                    // is also logged through its toString.
                    if (dwres == ResourceInstaller.INSTALL_RESULT.RES_INSTALLED) {
                        swError = false;
                    }
                }
            }

            //download and update config
            if (!existingCfg.equalsIgnoreCase(cfgDigest)) {
                // This branch runs whenever the stored configuration digest differs, ignoring
                // case, from cfgDigest, whether or not software was handled above.
                DownloadDirector.isSilent = false;
                DownloadDirector.newProgressDialog("Downloading Terminal Configuration", "Please wait...", true);
                cfgDownload = true;
                // HashMap key order is unspecified, so tables are fetched in an arbitrary order.
                // The loop calls next once per pass and stops after tables.size passes, so each
                // key is visited once unless an error ends the loop early.
                Iterator<String> tableNames = tables.keySet().iterator();
                int successCount = 0;
                int failedCount = 0;
                int count = 0;
                while (count < tables.size()) {
                    boolean error = false;
                    UpdateCfgRequest update = new UpdateCfgRequest();
                    String tname = tableNames.next();
                    // Each request sends the table name and its number as text. For example,
                    // Currency is requested with "2". A null result means no usable answer for
                    // that table and counts as an error.
                    JSONArray rows = update.performRequest(tname, tables.get(tname) + "");
                    if (rows != null) {
                        Log.i(TAG, "Acc Cfg " + rows.length());
                        // Rows are stored under the local name from dbTables. A false return
                        // counts as an error only when rows were received. An empty array whose
                        // update returns false changes neither counter and does not stop the loop.
                        if (!OptoCfgDB.getInstance().updateTable(dbTables.get(tname), rows)) {
                            if (rows.length() > 0) {
                                Log.i(TAG, "Config Insert failed for: " + tname);
                                error = true;
                            }
                        } else {
                            successCount++;
                        }
                    } else {
                        Log.i(TAG, "No Config Found for: " + tname);
                        error = true;
                    }

                    // The first error ends the loop, so the remaining tables are not requested
                    // this run. failedCount therefore ends as 0 or 1, and successCount equals the
                    // number of tables stored before the stop.
                    if (error) {
                        cfgError = true;
                        failedCount++;
                        break;
                    }
                    count++;
                }

                MalLog.log(TAG,"Failed Count :"+failedCount);
                MalLog.log(TAG,"Success Count :"+successCount);

                // The XML files are built only when every table arrived. They read the database
                // just updated by the loop, so this step has to stay after it.
                if(!cfgError) {
                    // A null path from generatePaymentConfig, or an install result other than
                    // RES_INSTALLED, marks the configuration as failed. pay_res keeps RES_UNKNOWN
                    // when nothing was generated.
                    String paymentFile = generatePaymentConfig(Mal.getInstance().getMalContext());
                    ResourceInstaller.INSTALL_RESULT pay_res = ResourceInstaller.INSTALL_RESULT.RES_UNKNOWN;
                    if (paymentFile != null) {
                        pay_res = ResourceInstaller.getInstance().installResource(paymentFile);
                        if (ResourceInstaller.INSTALL_RESULT.RES_INSTALLED != pay_res) {
                            MalLog.log(TAG,"pay_res Failed to install:" + successCount);
                            cfgError = true;
                        }
                    } else {
                        cfgError = true;
                        MalLog.log(TAG,"Failed to generate payment.xml" + successCount);
                    }
                    // The download file is built even when the payment file failed. A null result
                    // here leaves cfgError unchanged; only an install that does not return
                    // RES_INSTALLED sets it.
                    String downloadFile = generateDownloadConfig(Mal.getInstance().getMalContext());
                    ResourceInstaller.INSTALL_RESULT res;
                    if (downloadFile != null) {
                        res = ResourceInstaller.getInstance().installResource(downloadFile);
                        if (ResourceInstaller.INSTALL_RESULT.RES_INSTALLED != res) {
                            MalLog.log(TAG,"downloadFile Failed to install:" + successCount);
                            cfgError = true;
                        }
                    }
                }
            }

            //update the status in the cloud
            if (swDownload || cfgDownload) {
                // The service hears about the outcome only when something was attempted.
                // Afterwards, cfgDigest is stored whenever cfgError is false, including runs that
                // only tried software; in that case cfgDigest already matched the stored value
                // apart from case. swDigest is stored only after a confirmed install.
                check.updateServerWithResults(dldItems, swError, cfgError, swDownload, cfgDownload);
                if (!cfgError) {
                    EnvCfg.getInstance().storeValue(SYSDIGESTCFG_OPTO, cfgDigest);
                }
                if (swDownload && !swError) {
                    EnvCfg.getInstance().storeValue(SYSDIGESTSOF_OPTO, swDigest);
                }
            }

            //determine application level update status
            if(swDownload && cfgDownload) {
                if(!cfgError && !swError) {
                    updateResults("Success", "Software + Config Downloaded");
                } else {
                    updateResults("Failed","Software:"+(swError ? "Fail" : "OK") + " Config:"+(cfgError ? "Fail" : "OK"));
                }
            } else if(cfgDownload) {
                if(cfgError) {
                    updateResults("Failed", "Config Incomplete");
                } else {
                    updateResults("Success", "Config Downloaded");
                }
            } else if(swDownload) {
                if(swError) {
                    updateResults("Failed", "Software Incomplete");
                } else {
                    updateResults("Success", "Software Downloaded");
                }
            } else {
                updateResults("OK", "Nothing to Download");
            }

            //determine update screen updates
            if (swDownload && !swError) {
                Messages.getInstance().sendAppUpdateRequest(Mal.getInstance().getMalContext());
                DownloadDirector.updateComplete(true, false);
            } else if (cfgDownload && !cfgError) {
                DownloadDirector.updateComplete(true, true);
            } else {
                DownloadDirector.updateComplete(false, false);
            }
            return null;
        }
    }


    /**
     * Builds a fixed XML document without reading any stored data. It holds a config root with
     * version and address texts, placeholder locations, a time zone, a heartbeat window, a pstn
     * block and primary and secondary gprs blocks. It is written to downloadmanager under the
     * app's files directory, replacing any earlier file. Returns that path, or null if any step
     * throws.
     */
    private static String generateDownloadConfig(Context context) {
        String filePath = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("config");
            doc.appendChild(rootElement);

            // One variable is reused for every leaf. Each createElement returns a new node, so
            // reusing the variable never shares nodes between parents.
            Element element;
            element = doc.createElement("version");
            element.setTextContent("Opto");
            rootElement.appendChild(element);

            element = doc.createElement("tms1Address");
            element.setTextContent("Optomany");
            rootElement.appendChild(element);

            element = doc.createElement("tms2Address");
            element.setTextContent("Optomany");
            rootElement.appendChild(element);

            element = doc.createElement("digestLocation");
            element.setTextContent("n/a");
            rootElement.appendChild(element);

            element = doc.createElement("manifestLocation");
            element.setTextContent("n/a");
            rootElement.appendChild(element);

            element = doc.createElement("statusLocation");
            element.setTextContent("n/a");
            rootElement.appendChild(element);

            element = doc.createElement("timeZone");
            element.setTextContent("UTC+00:00");
            rootElement.appendChild(element);

            // The heartbeat subtree is filled while still detached and attached only afterwards.
            // The order of appendChild calls on each parent fixes the order of elements in the
            // written file.
            Element heartbeat = doc.createElement("heartbeat");

            element = doc.createElement("day");
            element.setTextContent("*");
            heartbeat.appendChild(element);

            element = doc.createElement("startTime");
            element.setTextContent("00:00");
            heartbeat.appendChild(element);

            element = doc.createElement("endTime");
            element.setTextContent("05:00");
            heartbeat.appendChild(element);

            rootElement.appendChild(heartbeat);

            Element pstn = doc.createElement("pstn");

            Element number = doc.createElement("number");
            number.setTextContent("0");
            pstn.appendChild(number);

            Element dialPrefix = doc.createElement("dialPrefix");
            dialPrefix.setTextContent("0");
            pstn.appendChild(dialPrefix);

            rootElement.appendChild(pstn);

            Element gprs = doc.createElement("gprs");
            Element prim = doc.createElement("primary");

            element = doc.createElement("apnName");
            element.setTextContent("ESEYE1");
            prim.appendChild(element);

            element = doc.createElement("user");
            element.setTextContent("USER");
            prim.appendChild(element);

            element = doc.createElement("apn");
            element.setTextContent("ESEYE.COM");
            prim.appendChild(element);

            element = doc.createElement("password");
            element.setTextContent("PASS");
            prim.appendChild(element);

            gprs.appendChild(prim);

            Element sec = doc.createElement("secondary");

            element = doc.createElement("apnName");
            element.setTextContent("O2");
            sec.appendChild(element);

            element = doc.createElement("user");
            element.setTextContent("O2");
            sec.appendChild(element);

            element = doc.createElement("apn");
            element.setTextContent("O2");
            sec.appendChild(element);

            element = doc.createElement("password");
            element.setTextContent("O2");
            sec.appendChild(element);

            gprs.appendChild(sec);
            rootElement.appendChild(gprs);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // A Transformer created without output properties copies the DOM unchanged to the
            // stream. The File-based StreamResult creates the file or overwrites its contents.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);


            String basePath = context.getFilesDir().getPath();
            StreamResult result = new StreamResult(new File(basePath + "/downloadmanager"));
            transformer.transform(source, result);

            // The path is set only after transform succeeds, so callers never receive a path to a
            // half-written file from this method.
            filePath = basePath + "/downloadmanager";
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Log.i(TAG, "Payment generated");

        return filePath;
    }

    /**
     * Reads the freshly downloaded tables through OptoCfgDB and the session values from
     * OptoSoapCfg, and mixes them with fixed defaults. The result is written to a file under the
     * app's files directory. As a side effect, branding images are also written to the common
     * directory. Any exception returns null, which the download check treats as a configuration
     * failure.
     */
    private static String generatePaymentConfig(Context context) {

        String filePath = null;
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();


            // root elements
            Document doc = docBuilder.newDocument();
            // The document is built top-down and written only at the end, so a failure partway
            // through leaves any earlier copy of the file untouched.
            Element rootElement = doc.createElement("config");
            doc.appendChild(rootElement);


            Element element;
            element = doc.createElement("stid");
            // stid and, later, serialNumber both come from Device.SerialNumber. The two-argument
            // getValueFromTable form passes no filter condition.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "SerialNumber"));
            rootElement.appendChild(element);

            element = doc.createElement("currencyCode");
            // currencyCode joins the default MerchantStoreCurrency row to Currency to get its
            // Abbreviation. currencyNum reads CurrencyId from the same default row directly, so
            // both describe the same currency when exactly one row has isDefault 'true'.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromQuery("select b.Abbreviation from MerchantStoreCurrency a inner join Currency b where a.isDefault='true' and a.CurrencyId = b.id"));
            rootElement.appendChild(element);

            element = doc.createElement("currencyNum");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromQuery("select CurrencyId from MerchantStoreCurrency  where isDefault = 'true'"));
            rootElement.appendChild(element);

            element = doc.createElement("mid");
            // The same lookup, MerchantNumber of the AllowedCardScheme row with CardSchemeId 11,
            // fills mid here and also CardAcceptorNumber and merchantId in the nested block below.
            // A change to one of them usually needs all three.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            rootElement.appendChild(element);

            element = doc.createElement("amexMid");
            element.setTextContent("");
            rootElement.appendChild(element);

            element = doc.createElement("customerName");
            element.setTextContent("Optomany");
            rootElement.appendChild(element);

            element = doc.createElement("countryNum");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "CountryId"));
            rootElement.appendChild(element);

            element = doc.createElement("acquirerId");
            element.setTextContent("");
            rootElement.appendChild(element);

            element = doc.createElement("authCentreTelNo");
            element.setTextContent("");
            rootElement.appendChild(element);

            // This nested element gathers terminal identifiers, keys, service URLs and the role,
            // user, contactless-limit, TAC, mapping, admin-password and limit lists. It is
            // attached to the root only after all of them, and the branding images, have been
            // handled.
            Element optomany = doc.createElement("Optomany");

            element = doc.createElement("merchantDepartmentId");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "Id", "DepartmentTypeId = 1"));
            optomany.appendChild(element);

            element = doc.createElement("paymentChannel");
            // paymentChannel and the two signature-key elements come from OptoSoapCfg's values
            // rather than the downloaded tables, so they reflect the activation state, not the
            // last configuration download.
            element.setTextContent(OptoSoapCfg.getInstance().getPaymentGatewayId());
            optomany.appendChild(element);

            element = doc.createElement("CardAcceptorNumber");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            optomany.appendChild(element);

            element = doc.createElement("merchantSignatureKey");
            element.setTextContent(OptoSoapCfg.getInstance().getMerchantStoreSignatureKey());
            optomany.appendChild(element);

            element = doc.createElement("merchantSignatureKeyId");
            element.setTextContent(OptoSoapCfg.getInstance().getMerchantSignatureKeyId());
            optomany.appendChild(element);

            element = doc.createElement("merchantStore");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Name"));
            optomany.appendChild(element);

            element = doc.createElement("merchantStoreId");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "MerchantStoreId", "DepartmentTypeId = 1"));
            optomany.appendChild(element);

            element = doc.createElement("merchantId");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("AllowedCardScheme", "MerchantNumber", "CardSchemeId = 11"));
            optomany.appendChild(element);

            element = doc.createElement("AuthorizedEntryPoint");
            // ServiceUrl rows are chosen by ServiceTypeId 1 to 6, one per entry-point element, in
            // the order written here.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 1"));
            optomany.appendChild(element);

            element = doc.createElement("UpgradeServiceEntryPoint");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 2"));
            optomany.appendChild(element);

            element = doc.createElement("TokenizationService");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 3"));
            optomany.appendChild(element);

            element = doc.createElement("SettlementEntryPoint");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 4"));
            optomany.appendChild(element);

            element = doc.createElement("TransactionSummary");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 5"));
            optomany.appendChild(element);

            element = doc.createElement("RemoteStorageHostService");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("ServiceUrl", "Url", "ServiceTypeId = 6"));
            optomany.appendChild(element);

            element = doc.createElement("deviceId");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "id"));
            optomany.appendChild(element);

            element = doc.createElement("serialNumber");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("Device", "SerialNumber"));
            optomany.appendChild(element);

            element = doc.createElement("allowPurchase");
            // allowPurchase here copies the stored text as it is. The root-level purchase element
            // below goes through getBooleanFromTable and is written as Y or N.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowPurchase"));
            optomany.appendChild(element);

            //role setup
            Element roleList = doc.createElement("roleList");
            // Each boolean-like role field becomes Y when it equals "true" ignoring case, and N
            // otherwise. For example, "TRUE" gives Y, while "false" or "1" give N. A null field
            // throws NullPointerException, which the outer catch turns into a null result for the
            // whole file.
            List<OptoCfgDB.OptoRole> roles = OptoCfgDB.getInstance().getRoles();
            for (OptoCfgDB.OptoRole role : roles) {
                Element roledetails = doc.createElement("role");

                element = doc.createElement("roleId");
                element.setTextContent(role.roleId);
                roledetails.appendChild(element);

                element = doc.createElement("purchase");
                element.setTextContent(role.purchase.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("refund");
                element.setTextContent(role.refund.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("cashback");
                element.setTextContent(role.cashback.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("cardholderPresent");
                element.setTextContent(role.cardholderPresent.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("mailOrder");
                element.setTextContent(role.mailOrder.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("telephone");
                element.setTextContent(role.telephone.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                element = doc.createElement("cardholderPresentUnattended");
                element.setTextContent(role.cardholderPresentUnattended.equalsIgnoreCase("true") ? "Y" : "N");
                roledetails.appendChild(element);

                roleList.appendChild(roledetails);
            }
            optomany.appendChild(roleList);

            //user setup
            Element userList = doc.createElement("userList");
            // User fields are copied as stored; only pinbypassEnabled is converted to Y or N with
            // the same "true" test. The stored password hash and salt go into the file unchanged.
            List<OptoCfgDB.OptoUser> users = OptoCfgDB.getInstance().getUsers();
            for (OptoCfgDB.OptoUser user : users) {
                Element userdetails = doc.createElement("user");

                element = doc.createElement("name");
                element.setTextContent(user.name);
                userdetails.appendChild(element);

                element = doc.createElement("pinbypassEnabled");
                element.setTextContent(user.pinbypassEnabled.equalsIgnoreCase("true") ? "Y" : "N");
                userdetails.appendChild(element);

                element = doc.createElement("departmentId");
                element.setTextContent(user.departmentId);
                userdetails.appendChild(element);

                element = doc.createElement("departmentName");
                element.setTextContent(user.departmentName);
                userdetails.appendChild(element);

                element = doc.createElement("id");
                element.setTextContent(user.id);
                userdetails.appendChild(element);

                element = doc.createElement("logOnId");
                element.setTextContent(user.loginId);
                userdetails.appendChild(element);

                element = doc.createElement("logOnPasswordHash");
                element.setTextContent(user.logonPass);
                userdetails.appendChild(element);

                element = doc.createElement("salt");
                element.setTextContent(user.salt);
                userdetails.appendChild(element);

                element = doc.createElement("terminalIdentifer");
                element.setTextContent(user.terminalId);
                userdetails.appendChild(element);

                element = doc.createElement("merchantReferenceSetting");
                element.setTextContent(user.merchantReferenceSetting);
                userdetails.appendChild(element);

                element = doc.createElement("merchantRoleId");
                element.setTextContent(user.merchantRoleId);
                userdetails.appendChild(element);

                userList.appendChild(userdetails);
            }
            optomany.appendChild(userList);

            //ctls limits
            Element ctlsLimits = doc.createElement("ctlsLimits");
            // One limit element per contactless entry, with every field copied as stored. An empty
            // list still writes an empty container element.
            List<OptoCfgDB.CtlsLimits> ctlsLimitsList = OptoCfgDB.getInstance().getCtlsLimits();
            for (OptoCfgDB.CtlsLimits limit : ctlsLimitsList) {
                Element limitDetails = doc.createElement("limit");

                element = doc.createElement("rid");
                element.setTextContent(limit.rid);
                limitDetails.appendChild(element);

                element = doc.createElement("acquirerId");
                element.setTextContent(limit.acquirerId);
                limitDetails.appendChild(element);

                element = doc.createElement("contactlessCVM");
                element.setTextContent(limit.contactlessCVM);
                limitDetails.appendChild(element);

                element = doc.createElement("contactlessFloor");
                element.setTextContent(limit.contactlessFloor);
                limitDetails.appendChild(element);

                element = doc.createElement("contactlessMax");
                element.setTextContent(limit.contactlessMax);
                limitDetails.appendChild(element);

                element = doc.createElement("currencyNum");
                element.setTextContent(limit.currencyNum);
                limitDetails.appendChild(element);

                ctlsLimits.appendChild(limitDetails);
            }
            optomany.appendChild(ctlsLimits);


            //Emv TACs
            Element tacList = doc.createElement("tacList");
            // One tac element per entry, with the three action-code values and the acquirer id
            // copied as stored.
            List<OptoCfgDB.EmvTacs> tacs = OptoCfgDB.getInstance().getEmvTacs();
            for (OptoCfgDB.EmvTacs tac : tacs) {
                Element tacdetails = doc.createElement("tac");

                element = doc.createElement("rid");
                element.setTextContent(tac.rid);
                tacdetails.appendChild(element);

                element = doc.createElement("tacDefault");
                element.setTextContent(tac.tacDefault);
                tacdetails.appendChild(element);

                element = doc.createElement("tacDenial");
                element.setTextContent(tac.tacDenial);
                tacdetails.appendChild(element);

                element = doc.createElement("tacOnline");
                element.setTextContent(tac.tacOnline);
                tacdetails.appendChild(element);

                element = doc.createElement("acquirerId");
                element.setTextContent(tac.acquirerId);
                tacdetails.appendChild(element);

                tacList.appendChild(tacdetails);
            }
            optomany.appendChild(tacList);

            //Acquirer mapping
            Element mapList = doc.createElement("optoMap");
            // One mapItem per entry, written in the order getOptoMap returns them. The single
            // boolean field is written as Y or N; every other field is copied as stored.
            List<OptoCfgDB.OptoMap> maps = OptoCfgDB.getInstance().getOptoMap();
            for (OptoCfgDB.OptoMap map : maps) {
                Element mapdetails = doc.createElement("mapItem");

                element = doc.createElement("acquirerId");
                element.setTextContent(map.acquirerId);
                mapdetails.appendChild(element);

                element = doc.createElement("cardSchemeId");
                element.setTextContent(map.cardSchemeId);
                mapdetails.appendChild(element);

                element = doc.createElement("departmentId");
                element.setTextContent(map.departmentId);
                mapdetails.appendChild(element);

                element = doc.createElement("storeId");
                element.setTextContent(map.storeId);
                mapdetails.appendChild(element);

                element = doc.createElement("merchantNumber");
                element.setTextContent(map.merchantNumber);
                mapdetails.appendChild(element);

                element = doc.createElement("merchantAgreementSettingId");
                element.setTextContent(map.merchantAgreementSettingId);
                mapdetails.appendChild(element);

                element = doc.createElement("merchantAgreementAllowed");
                element.setTextContent(map.merchantAgreementAllowed);
                mapdetails.appendChild(element);

                element = doc.createElement("terminalIdentifer");
                element.setTextContent(map.terminalId);
                mapdetails.appendChild(element);

                element = doc.createElement("floorLimit");
                element.setTextContent(map.floorLimit);
                mapdetails.appendChild(element);

                element = doc.createElement("blueScorpionEnabled");
                element.setTextContent(map.blueScorpionEnabled ? "Y" : "N");
                mapdetails.appendChild(element);

                element = doc.createElement("blueScorpionUrl");
                element.setTextContent(map.blueScorpionUrl);
                mapdetails.appendChild(element);

                element = doc.createElement("blueScorpionApiKey");
                element.setTextContent(map.blueScorpionApiKey);
                mapdetails.appendChild(element);

                element = doc.createElement("blueScorpionMerchantNumber");
                element.setTextContent(map.blueScorpionMerchantNumber);
                mapdetails.appendChild(element);

                element = doc.createElement("currencyNum");
                element.setTextContent(map.currencyNum);
                mapdetails.appendChild(element);

                mapList.appendChild(mapdetails);
            }
            optomany.appendChild(mapList);

            //Pull branding images and store them
            List<OptoCfgDB.OptoBrand> brands = OptoCfgDB.getInstance().getBranding();
            // Branding images go to files in the common directory and are not placed in the XML. A
            // brand whose name contains "Header" becomes header.png and one containing
            // "Screensaver" becomes screensaver.png. A name containing both writes both files, and
            // a later matching brand overwrites the file from an earlier one.
            String baseImagePath = Mal.getInstance().getFile().getCommonDir();
            for (OptoCfgDB.OptoBrand brand : brands) {
                if (brand.name.contains("Header")) {
                    // The chain is Base64 text, then bytes, then Bitmap, then PNG. The quality of
                    // 100 is ignored for the lossless PNG format. If the bytes cannot be decoded,
                    // decodeByteArray returns null and the compress call throws outside this inner
                    // catch, which aborts the whole file.
                    byte[] decodedString = Base64.decode(brand.base64Image, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    // try-with-resources closes the stream even when compress fails. Only
                    // IOException is caught here, so a failed image write is printed and the XML
                    // build continues.
                    try (FileOutputStream out = new FileOutputStream(baseImagePath + "/header.png")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (brand.name.contains("Screensaver")) {
                    byte[] decodedString = Base64.decode(brand.base64Image, Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    try (FileOutputStream out = new FileOutputStream(baseImagePath + "/screensaver.png")) {
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Element passwordList = doc.createElement("adminPasswords");
            // One adminPassword element per stored entry, with type, salt, hash and department id
            // copied as stored.
            List<OptoCfgDB.OptoPassword> passwds = OptoCfgDB.getInstance().getPasswords();
            for (OptoCfgDB.OptoPassword pass : passwds) {
                Element details = doc.createElement("adminPassword");

                element = doc.createElement("type");
                element.setTextContent(pass.type);
                details.appendChild(element);

                element = doc.createElement("salt");
                element.setTextContent(pass.salt);
                details.appendChild(element);

                element = doc.createElement("hash");
                element.setTextContent(pass.hash);
                details.appendChild(element);

                element = doc.createElement("deptId");
                element.setTextContent(pass.department);
                details.appendChild(element);

                passwordList.appendChild(details);
            }

            optomany.appendChild(passwordList);

            //Setup limits
            Element limitsList = doc.createElement("limits");
            // These limits are filtered by the merchant store id held in OptoSoapCfg rather than
            // by a value from the downloaded tables.
            List<OptoCfgDB.OptoLimits> olimits = OptoCfgDB.getInstance().getLimitsForTransTypes(OptoSoapCfg.getInstance().getMerchantStoreId());
            for (OptoCfgDB.OptoLimits limit : olimits) {
                Element details = doc.createElement("limit");

                element = doc.createElement("type");
                element.setTextContent(limit.type);
                details.appendChild(element);

                element = doc.createElement("amount");
                element.setTextContent(limit.amount);
                details.appendChild(element);

                element = doc.createElement("deptId");
                element.setTextContent(limit.department);
                details.appendChild(element);

                element = doc.createElement("currencyNum");
                element.setTextContent(limit.currencyNum);
                details.appendChild(element);

                limitsList.appendChild(details);
            }
            optomany.appendChild(limitsList);

            // Attaching the nested block here places it after the root's scalar fields and before
            // paymentSwitch in the written document.
            rootElement.appendChild(optomany);

            //Payment Switch
            Element paymentSwitch = doc.createElement("paymentSwitch");

            // The paymentSwitch block is made of fixed values only. The timeouts are written as
            // the text 35, 35 and 60, and useSsl is always Y.
            Element ip = doc.createElement("ip");

            element = doc.createElement("primary");
            element.setTextContent("test");
            ip.appendChild(element);

            element = doc.createElement("secondary");
            element.setTextContent("test");
            ip.appendChild(element);

            paymentSwitch.appendChild(ip);

            element = doc.createElement("dialTimeout");
            element.setTextContent("35");
            paymentSwitch.appendChild(element);

            element = doc.createElement("sendTimeout");
            element.setTextContent("35");
            paymentSwitch.appendChild(element);

            element = doc.createElement("receiveTimeout");
            element.setTextContent("60");
            paymentSwitch.appendChild(element);

            element = doc.createElement("useSsl");
            element.setTextContent("Y");
            paymentSwitch.appendChild(element);

            rootElement.appendChild(paymentSwitch);

            //Payment Allowed
            element = doc.createElement("cashback");
            // cashback, purchase and refund always come from the stored permission flags, each
            // mapped to Y or N.
            element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowCashback") ? "Y" : "N");
            rootElement.appendChild(element);

            element = doc.createElement("purchase");
            element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowPurchase") ? "Y" : "N");
            rootElement.appendChild(element);

            element = doc.createElement("refund");
            element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowRefund") ? "Y" : "N");
            rootElement.appendChild(element);

            // cardholderPresent, mailOrder and telephone read their stored flags only when the
            // current environment is TMS_QA. In every other environment they are forced to Y. For
            // example, outside TMS_QA a stored AllowMailOrder of false still writes Y.
            element = doc.createElement("cardholderPresent");
            if (OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA) {
                element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowCardholderPresent") ? "Y" : "N");
            } else {
                element.setTextContent("Y");
            }

            rootElement.appendChild(element);

            element = doc.createElement("mailOrder");
            if (OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA) {
                element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowMailOrder") ? "Y" : "N");
            } else {
                element.setTextContent("Y");
            }

            rootElement.appendChild(element);

            element = doc.createElement("telephone");
            if (OptoSoapCfg.currentEnvironment == OptoSoapCfg.TMS_ENVIRONMENT.TMS_QA) {
                element.setTextContent(OptoCfgDB.getInstance().getBooleanFromTable("MerchantRolePermissionElectronicFundsTransfer", "AllowTelephone") ? "Y" : "N");
            } else {
                element.setTextContent("Y");
            }
            rootElement.appendChild(element);

            element = doc.createElement("tipAllowed");
            element.setTextContent("Y");
            rootElement.appendChild(element);

            element = doc.createElement("panMask");
            element.setTextContent("001");
            rootElement.appendChild(element);

            element = doc.createElement("emvSupported");
            // These two flags describe the device hardware as reported by EFTPLatform, not
            // anything in the downloaded configuration.
            element.setTextContent(EFTPLatform.hasEMV() ? "Y" : "N");
            rootElement.appendChild(element);

            element = doc.createElement("contactlessSupported");
            element.setTextContent(EFTPLatform.hasCTLS() ? "Y" : "N");
            rootElement.appendChild(element);

            element = doc.createElement("autoCasherLogin");
            element.setTextContent("N");
            rootElement.appendChild(element);

            element = doc.createElement("exitAppAction");
            element.setTextContent("0");
            rootElement.appendChild(element);

            element = doc.createElement("custRefRequired");
            // custRefRequired copies MerchantReferenceSetting from MerchantDepartment with no
            // filter. Each user entry above carries its own merchantReferenceSetting separately.
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantDepartment", "MerchantReferenceSetting"));
            rootElement.appendChild(element);

            element = doc.createElement("custRefPrompt");
            element.setTextContent("");
            rootElement.appendChild(element);

            // The reconciliation schedule and the three back-off values are fixed text, not stored
            // data.
            Element autoRecon = doc.createElement("autoRecon");

            element = doc.createElement("day");
            element.setTextContent("EVERYDAY");
            autoRecon.appendChild(element);

            element = doc.createElement("time");
            element.setTextContent("05:00");
            autoRecon.appendChild(element);

            rootElement.appendChild(autoRecon);

            Element manRecon = doc.createElement("manRecon");

            element = doc.createElement("startTime");
            element.setTextContent("00:00");
            manRecon.appendChild(element);

            element = doc.createElement("endTime");
            element.setTextContent("23:59");
            manRecon.appendChild(element);

            element = doc.createElement("enable");
            element.setTextContent("N");
            manRecon.appendChild(element);

            rootElement.appendChild(manRecon);

            element = doc.createElement("reconBackOff1");
            element.setTextContent("2");
            rootElement.appendChild(element);

            element = doc.createElement("reconBackOff2");
            element.setTextContent("15");
            rootElement.appendChild(element);

            element = doc.createElement("reconBackOff3");
            element.setTextContent("30");
            rootElement.appendChild(element);

            Element receipt = doc.createElement("receipt");

            element = doc.createElement("printer");
            element.setTextContent("Y");
            receipt.appendChild(element);

            element = doc.createElement("logo");
            element.setTextContent("");
            receipt.appendChild(element);

            Element merchant = doc.createElement("merchant");

            element = doc.createElement("line0");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Name"));
            merchant.appendChild(element);

            element = doc.createElement("line1");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address1"));
            merchant.appendChild(element);

            element = doc.createElement("line2");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address2"));
            merchant.appendChild(element);

            element = doc.createElement("line3");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "Address3"));
            merchant.appendChild(element);

            element = doc.createElement("line4");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "TownCity"));
            merchant.appendChild(element);

            element = doc.createElement("line5");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "CountyState"));
            merchant.appendChild(element);

            element = doc.createElement("line6");
            element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("MerchantStore", "PostZipCode"));
            merchant.appendChild(element);

            receipt.appendChild(merchant);

            Element promo = doc.createElement("promo");

            element = doc.createElement("line1");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line2");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line3");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line4");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line5");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line6");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line7");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line8");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line9");
            element.setTextContent("");
            promo.appendChild(element);

            element = doc.createElement("line10");
            element.setTextContent("");
            promo.appendChild(element);

            receipt.appendChild(promo);

            Element help = doc.createElement("help");

            element = doc.createElement("line1");
            element.setTextContent("");
            help.appendChild(element);

            element = doc.createElement("line2");
            element.setTextContent("");
            help.appendChild(element);

            element = doc.createElement("line3");
            element.setTextContent("");
            help.appendChild(element);

            element = doc.createElement("line4");
            element.setTextContent("");
            help.appendChild(element);

            element = doc.createElement("line5");
            element.setTextContent("");
            help.appendChild(element);

            receipt.appendChild(help);

            Element footer = doc.createElement("footer");

            element = doc.createElement("line1");
            element.setTextContent("");
            footer.appendChild(element);

            element = doc.createElement("line2");
            element.setTextContent("");
            footer.appendChild(element);

            receipt.appendChild(footer);

            element = doc.createElement("showResponseCodeInfo");
            element.setTextContent("");
            receipt.appendChild(element);

            element = doc.createElement("printErrorCodeDescription");
            element.setTextContent("");
            receipt.appendChild(element);

            element = doc.createElement("minimalPrint");
            element.setTextContent("");
            receipt.appendChild(element);

            element = doc.createElement("hideAmount");
            element.setTextContent("");
            receipt.appendChild(element);

            rootElement.appendChild(receipt);

            // customerVerification is written entirely empty. In manualEntry only sale and refund
            // are set to Y; the rest are empty.
            Element customerVerification = doc.createElement("customerVerification");

            element = doc.createElement("sale");
            element.setTextContent("");
            customerVerification.appendChild(element);

            element = doc.createElement("voidSale");
            element.setTextContent("");
            customerVerification.appendChild(element);

            element = doc.createElement("refund");
            element.setTextContent("");
            customerVerification.appendChild(element);

            element = doc.createElement("cash");
            element.setTextContent("");
            customerVerification.appendChild(element);

            element = doc.createElement("cashback");
            element.setTextContent("");
            customerVerification.appendChild(element);

            element = doc.createElement("preauth");
            element.setTextContent("");
            customerVerification.appendChild(element);

            rootElement.appendChild(customerVerification);

            Element manualEntry = doc.createElement("manualEntry");

            element = doc.createElement("sale");
            element.setTextContent("Y");
            manualEntry.appendChild(element);

            element = doc.createElement("voidSale");
            element.setTextContent("");
            manualEntry.appendChild(element);

            element = doc.createElement("refund");
            element.setTextContent("Y");
            manualEntry.appendChild(element);

            element = doc.createElement("cash");
            element.setTextContent("");
            manualEntry.appendChild(element);

            element = doc.createElement("cashback");
            element.setTextContent("");
            manualEntry.appendChild(element);

            element = doc.createElement("preauth");
            element.setTextContent("");
            manualEntry.appendChild(element);

            rootElement.appendChild(manualEntry);

            Element cardProductList = doc.createElement("cardProductList");
            // One cardProduct per entry. Text fields are copied as stored, with no Y/N conversion,
            // unlike the role entries.
            List<OptoCfgDB.CardProduct> cardProducts = OptoCfgDB.getInstance().getCardProducts();
            for (OptoCfgDB.CardProduct card : cardProducts) {
                Element cardProduct = doc.createElement("cardProduct");

                element = doc.createElement("name");
                element.setTextContent(card.name);
                cardProduct.appendChild(element);

                element = doc.createElement("iinRange");
                element.setTextContent(card.iinRange);
                cardProduct.appendChild(element);

                element = doc.createElement("panLength");
                element.setTextContent(card.panLength);
                cardProduct.appendChild(element);

                element = doc.createElement("parent");
                element.setTextContent(card.parent);
                cardProduct.appendChild(element);

                element = doc.createElement("psi");
                element.setTextContent(card.psi);
                cardProduct.appendChild(element);

                element = doc.createElement("offlineSaleAllowed");
                element.setTextContent(card.offlineSaleAllowed);
                cardProduct.appendChild(element);

                element = doc.createElement("enableOfflineReferral");
                element.setTextContent(card.enableOfflineReferral);
                cardProduct.appendChild(element);

                element = doc.createElement("accountSelection");
                element.setTextContent(card.accountSelection);
                cardProduct.appendChild(element);

                element = doc.createElement("cardCenter");
                element.setTextContent(card.cardCenter);
                cardProduct.appendChild(element);

                element = doc.createElement("customerPanMask");
                element.setTextContent(card.customerPanMask);
                cardProduct.appendChild(element);

                element = doc.createElement("merchantPanMask");
                element.setTextContent(card.merchantPanMask);
                cardProduct.appendChild(element);

                element = doc.createElement("emvSupported");
                element.setTextContent(card.emvSupported);
                cardProduct.appendChild(element);

                element = doc.createElement("acquirerId");
                // The acquirer is the only value fetched separately for each card. The condition
                // text is built by concatenation, so a schemeId of "3" becomes "CardSchemeId = 3".
                element.setTextContent(OptoCfgDB.getInstance().getValueFromTable("PaymentChannelDetailsElectronicFundsTransfer", "AcquirerId", "CardSchemeId = " + card.schemeId));
                cardProduct.appendChild(element);

                element = doc.createElement("schemeId");
                element.setTextContent(card.schemeId);
                cardProduct.appendChild(element);

                element = doc.createElement("schemeData");
                element.setTextContent(card.schemeData);
                cardProduct.appendChild(element);

                element = doc.createElement("contactlessSupported");
                element.setTextContent(card.contactlessSupported);
                cardProduct.appendChild(element);

                element = doc.createElement("contactlessSupportedEMV");
                element.setTextContent(card.contactlessSupported);
                cardProduct.appendChild(element);

                element = doc.createElement("contactlessSupportedMag");
                element.setTextContent(card.contactlessSupportedMag);
                cardProduct.appendChild(element);

                element = doc.createElement("pinBypassExpiry");
                element.setTextContent(card.pinBypassExpiry);
                cardProduct.appendChild(element);

                element = doc.createElement("manualPanEntry");
                element.setTextContent(card.manualPanEntry);
                cardProduct.appendChild(element);

                element = doc.createElement("luhnCheck");
                element.setTextContent(card.luhnCheck);
                cardProduct.appendChild(element);

                element = doc.createElement("serviceCodeCheck");
                element.setTextContent(card.serviceCodeCheck);
                cardProduct.appendChild(element);

                element = doc.createElement("expiryDateCheck");
                element.setTextContent(card.expiryDateCheck);
                cardProduct.appendChild(element);

                element = doc.createElement("serviceCodeRequired");
                element.setTextContent(card.serviceCodeRequired);
                cardProduct.appendChild(element);

                element = doc.createElement("printCardholderName");
                element.setTextContent(card.printCardholderName);
                cardProduct.appendChild(element);

                element = doc.createElement("consecutiveTxn");
                element.setTextContent(card.consecutiveTxn);
                cardProduct.appendChild(element);

                // The nested limits, servicesAllowed, onlinePin and passwordRequired sub-blocks
                // are filled from the card's plain, sa_, op_ and pwd_ prefixed fields
                // respectively.
                Element limits = doc.createElement("limits");

                element = doc.createElement("min");
                element.setTextContent(card.min);
                limits.appendChild(element);

                element = doc.createElement("budgetMin");
                element.setTextContent(card.budgetMin);
                limits.appendChild(element);

                element = doc.createElement("cashFloor");
                element.setTextContent(card.cashFloor);
                limits.appendChild(element);

                element = doc.createElement("commFailCashFloor");
                element.setTextContent(card.commFailCashFloor);
                limits.appendChild(element);

                element = doc.createElement("cashMax");
                element.setTextContent(card.cashMax);
                limits.appendChild(element);

                element = doc.createElement("cashbackMax");
                element.setTextContent(card.cashbackMax);
                limits.appendChild(element);

                element = doc.createElement("offlineRefundMax");
                element.setTextContent(card.offlineRefundMax);
                limits.appendChild(element);

                element = doc.createElement("floor");
                element.setTextContent(card.floor);
                limits.appendChild(element);

                element = doc.createElement("commFailFloor");
                element.setTextContent(card.commFailFloor);
                limits.appendChild(element);

                element = doc.createElement("mangerAuthMax");
                element.setTextContent(card.mangerAuthMax);
                limits.appendChild(element);

                element = doc.createElement("telAuthMax");
                element.setTextContent(card.telAuthMax);
                limits.appendChild(element);

                element = doc.createElement("telPinAuthMax");
                element.setTextContent(card.telPinAuthMax);
                limits.appendChild(element);

                element = doc.createElement("max");
                element.setTextContent(card.max);
                limits.appendChild(element);

                cardProduct.appendChild(limits);

                Element servicesAllowed = doc.createElement("servicesAllowed");

                element = doc.createElement("payment");
                element.setTextContent(card.sa_payment);
                servicesAllowed.appendChild(element);

                element = doc.createElement("paymentOffline");
                element.setTextContent(card.sa_paymentOffline);
                servicesAllowed.appendChild(element);

                element = doc.createElement("sale");
                element.setTextContent(card.sa_sale);
                servicesAllowed.appendChild(element);

                element = doc.createElement("voidSale");
                element.setTextContent(card.sa_voidSale);
                servicesAllowed.appendChild(element);

                element = doc.createElement("refund");
                element.setTextContent(card.sa_refund);
                servicesAllowed.appendChild(element);

                element = doc.createElement("offlineRefund");
                element.setTextContent(card.sa_offlineRefund);
                servicesAllowed.appendChild(element);

                element = doc.createElement("cash");
                element.setTextContent(card.sa_cash);
                servicesAllowed.appendChild(element);

                element = doc.createElement("reversal");
                element.setTextContent(card.sa_reversal);
                servicesAllowed.appendChild(element);

                element = doc.createElement("cashback");
                element.setTextContent(card.sa_cashback);
                servicesAllowed.appendChild(element);

                element = doc.createElement("preauth");
                element.setTextContent(card.sa_preauth);
                servicesAllowed.appendChild(element);

                element = doc.createElement("balance");
                element.setTextContent(card.sa_balance);
                servicesAllowed.appendChild(element);

                element = doc.createElement("moto");
                element.setTextContent(card.sa_moto);
                servicesAllowed.appendChild(element);

                element = doc.createElement("cashWithdrawal");
                element.setTextContent(card.sa_cashWithdrawal);
                servicesAllowed.appendChild(element);

                element = doc.createElement("dcc");
                element.setTextContent(card.sa_dcc);
                servicesAllowed.appendChild(element);

                cardProduct.appendChild(servicesAllowed);

                Element onlinePin = doc.createElement("onlinePin");

                element = doc.createElement("payment");
                element.setTextContent(card.op_payment);
                onlinePin.appendChild(element);

                element = doc.createElement("sale");
                element.setTextContent(card.op_sale);
                onlinePin.appendChild(element);

                element = doc.createElement("voidSale");
                element.setTextContent(card.op_voidSale);
                onlinePin.appendChild(element);

                element = doc.createElement("refund");
                element.setTextContent(card.op_refund);
                onlinePin.appendChild(element);

                element = doc.createElement("cash");
                element.setTextContent(card.op_cash);
                onlinePin.appendChild(element);

                element = doc.createElement("cashback");
                element.setTextContent(card.op_cashback);
                onlinePin.appendChild(element);

                element = doc.createElement("preauth");
                element.setTextContent(card.op_preauth);
                onlinePin.appendChild(element);

                element = doc.createElement("balance");
                element.setTextContent(card.op_balance);
                onlinePin.appendChild(element);

                cardProduct.appendChild(onlinePin);

                Element passwordRequired = doc.createElement("passwordRequired");

                element = doc.createElement("payment");
                element.setTextContent(card.pwd_payment);
                passwordRequired.appendChild(element);

                element = doc.createElement("sale");
                element.setTextContent(card.pwd_sale);
                passwordRequired.appendChild(element);

                element = doc.createElement("voidSale");
                element.setTextContent(card.pwd_voidSale);
                passwordRequired.appendChild(element);

                element = doc.createElement("refund");
                element.setTextContent(card.pwd_refund);
                passwordRequired.appendChild(element);

                element = doc.createElement("cash");
                element.setTextContent(card.pwd_cash);
                passwordRequired.appendChild(element);

                element = doc.createElement("cashback");
                element.setTextContent(card.pwd_cashback);
                passwordRequired.appendChild(element);

                element = doc.createElement("preauth");
                element.setTextContent(card.pwd_preauth);
                passwordRequired.appendChild(element);

                element = doc.createElement("balance");
                element.setTextContent(card.pwd_balance);
                passwordRequired.appendChild(element);

                cardProduct.appendChild(passwordRequired);

                element = doc.createElement("emvFallback");
                element.setTextContent(card.emvFallback);
                cardProduct.appendChild(element);

                element = doc.createElement("paymentAllowed");
                element.setTextContent(card.paymentAllowed);
                cardProduct.appendChild(element);

                element = doc.createElement("forceOffline");
                element.setTextContent(card.forceOffline);
                cardProduct.appendChild(element);

                element = doc.createElement("rejectOffline");
                element.setTextContent(card.rejectOffline);
                cardProduct.appendChild(element);

                element = doc.createElement("referralOperatorCode");
                element.setTextContent(card.referralOperatorCode);
                cardProduct.appendChild(element);

                element = doc.createElement("tip");
                element.setTextContent(card.tip);
                cardProduct.appendChild(element);

                element = doc.createElement("refundOnline");
                element.setTextContent(card.refundOnline);
                cardProduct.appendChild(element);

                element = doc.createElement("voiceReferralMode");
                element.setTextContent(card.voiceReferralMode);
                cardProduct.appendChild(element);

                element = doc.createElement("forceReferral");
                element.setTextContent(card.forceReferral);
                cardProduct.appendChild(element);

                element = doc.createElement("specialFloorLimit");
                element.setTextContent(card.specialFloorLimit);
                cardProduct.appendChild(element);

                element = doc.createElement("authorizationBits");
                element.setTextContent(card.authorizationBits);
                cardProduct.appendChild(element);

                element = doc.createElement("startDate");
                element.setTextContent(card.startDate);
                cardProduct.appendChild(element);

                element = doc.createElement("issueNumber");
                element.setTextContent(card.issueNumber);
                cardProduct.appendChild(element);

                cardProductList.appendChild(cardProduct);
            }
            rootElement.appendChild(cardProductList);

            //EMV Group
            Element groupList = doc.createElement("emvGroupList");
            // One emvGroup per entry, carrying the action codes, contactless and floor values,
            // environment id and ttq as stored.
            List<OptoCfgDB.EMvGroupItem> emvGroups = OptoCfgDB.getInstance().getEmvGroup();
            for (OptoCfgDB.EMvGroupItem grp : emvGroups) {
                Element emvGroup = doc.createElement("emvGroup");

                element = doc.createElement("rid");
                element.setTextContent(grp.rid);
                emvGroup.appendChild(element);

                element = doc.createElement("tacDefault");
                element.setTextContent(grp.tacDefault);
                emvGroup.appendChild(element);

                element = doc.createElement("tacDenial");
                element.setTextContent(grp.tacDenial);
                emvGroup.appendChild(element);

                element = doc.createElement("tacOnline");
                element.setTextContent(grp.tacOnline);
                emvGroup.appendChild(element);

                element = doc.createElement("contactlessCVM");
                element.setTextContent(grp.contactlessCVM);
                emvGroup.appendChild(element);

                element = doc.createElement("contactlessFloor");
                element.setTextContent(grp.contactlessFloor);
                emvGroup.appendChild(element);

                element = doc.createElement("contactlessMax");
                element.setTextContent(grp.contactlessMax);
                emvGroup.appendChild(element);

                element = doc.createElement("floor");
                element.setTextContent(grp.floor);
                emvGroup.appendChild(element);

                element = doc.createElement("envId");
                element.setTextContent(grp.envId);
                emvGroup.appendChild(element);

                element = doc.createElement("ttq");
                element.setTextContent(grp.ttq);
                emvGroup.appendChild(element);

                groupList.appendChild(emvGroup);
            }
            rootElement.appendChild(groupList);

            Element dynamicReaderLimits = doc.createElement("dynamic_reader_limits");
            // Dynamic reader limits use underscore element names. The four boolean fields are
            // written as Y or N and the amounts are copied as stored.
            List<OptoCfgDB.CtlsReaderLimit> ctlsReaderLimits = OptoCfgDB.getInstance().getCtlsReaderLimit();
            for (OptoCfgDB.CtlsReaderLimit ctlsReaderLimit : ctlsReaderLimits) {
                Element drlDetails = doc.createElement("dynamic_reader_limit");

                element = doc.createElement("program_id");
                element.setTextContent(ctlsReaderLimit.programId);
                drlDetails.appendChild(element);

                element = doc.createElement("floor_limit_flg");
                element.setTextContent(ctlsReaderLimit.floorLimitFlg ? "Y" : "N");
                drlDetails.appendChild(element);

                element = doc.createElement("txn_limit_flg");
                element.setTextContent(ctlsReaderLimit.txnLimitFlg ? "Y" : "N");
                drlDetails.appendChild(element);

                element = doc.createElement("cvm_limit_flg");
                element.setTextContent(ctlsReaderLimit.cvmLimitFlg ? "Y" : "N");
                drlDetails.appendChild(element);

                element = doc.createElement("floor_limit");
                element.setTextContent(ctlsReaderLimit.floorLimit);
                drlDetails.appendChild(element);

                element = doc.createElement("txn_limit");
                element.setTextContent(ctlsReaderLimit.txnLimit);
                drlDetails.appendChild(element);

                element = doc.createElement("cvm_limit");
                element.setTextContent(ctlsReaderLimit.cvmLimit);
                drlDetails.appendChild(element);

                element = doc.createElement("status_check");
                element.setTextContent(ctlsReaderLimit.statusCheck ? "Y" : "N");
                drlDetails.appendChild(element);

                element = doc.createElement("zero_check");
                element.setTextContent(ctlsReaderLimit.zeroCheck ? "Y" : "N");
                drlDetails.appendChild(element);

                element = doc.createElement("currencyNum");
                element.setTextContent(ctlsReaderLimit.currencyNum);
                drlDetails.appendChild(element);

                dynamicReaderLimits.appendChild(drlDetails);
            }
            rootElement.appendChild(dynamicReaderLimits);

            //configItems
            OptoCfgDB.ConfigItems configDetails = OptoCfgDB.getInstance().getConfigItems();
            // getConfigItems returns a single object that is used directly, so a null result
            // throws and aborts the file. Numeric fields become text through + "", so 30 is
            // written as "30"; boolean fields become Y or N.
            Element configItems = doc.createElement("configItems");

            element = doc.createElement("screensaverTimeout");
            element.setTextContent(configDetails.screensaverTimeout + "");
            configItems.appendChild(element);

            element = doc.createElement("printMerchantFirst");
            element.setTextContent(configDetails.printMerchantFirst ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("printMerchantReceipt");
            element.setTextContent(configDetails.printMerchantReceipt ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("printContactlessReceipts");
            element.setTextContent(configDetails.printContactlessReceipts ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("suppressReceiptPrinting");
            element.setTextContent(configDetails.suppressReceiptPrinting ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("enableReceiptData");
            element.setTextContent(configDetails.enableReceiptData ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("enableAutoLogon");
            element.setTextContent(configDetails.enableAutoLogon ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("autoLogoff");
            element.setTextContent(configDetails.autoLogoff ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("autoLogoffTime");
            element.setTextContent(configDetails.autoLogoffTime + "");
            configItems.appendChild(element);

            element = doc.createElement("presentCardTimeout");
            element.setTextContent(configDetails.presentCardTimeout + "");
            configItems.appendChild(element);

            element = doc.createElement("cameraSetting");
            element.setTextContent(configDetails.cameraSetting + "");
            configItems.appendChild(element);

            element = doc.createElement("autoSale");
            element.setTextContent(configDetails.autoSale ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("clearHistoryAfterZ");
            element.setTextContent(configDetails.clearHistoryAfterZ ? "Y" : "N");
            configItems.appendChild(element);

            element = doc.createElement("wifiBaseEnabled");
            element.setTextContent(configDetails.wifiBaseEnabled ? "Y" : "N");
            configItems.appendChild(element);
            rootElement.appendChild(configItems);

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Written the same way as the download file: a Transformer with no output properties,
            // and a target file under the app's files directory that is replaced on every run.
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);

            String basePath = context.getFilesDir().getPath();
            StreamResult result = new StreamResult(new File(basePath + "/liquidpayment"));
            transformer.transform(source, result);

            // The path is set only after transform finishes. The caller passes it straight to
            // ResourceInstaller, and any earlier exception returns null instead.
            filePath = basePath + "/liquidpayment";
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

        Log.i(TAG, "liquidpayment generated");

        return filePath;
    }
}
