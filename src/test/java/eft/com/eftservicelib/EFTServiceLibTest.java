/*
 * Each test calls a public static EFTServiceLib method against the Robolectric application and
 * then reads back the broadcast it caused. The shadow application records every broadcast in
 * order, so the newest one is the request just made. Its event is sent through a Parcel and back
 * before it is checked, so each assertion sees what a receiver in another process would read.
 * EFTServiceTransEvent.apayCurrentVersionNumber is static and shared by every test, and one test
 * changes it, so setUp puts it back before each test. Refusals are proved by showing that the
 * broadcast count has not moved.
 */
package eft.com.eftservicelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import eft.com.eftservicelib.EFTServiceEvent.EventType;
import eft.com.eftservicelib.messages.IMessages;

@RunWith(RobolectricTestRunner.class)
public class EFTServiceLibTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // at -1 the parcel keeps every field these tests check, including the gratuity amount and
        // the gratuity flag, while versions 1 to 3 drop some of them, so leaving another value
        // here would fail unrelated tests
        EFTServiceTransEvent.apayCurrentVersionNumber = -1;
    }

    private List<Intent> sent() {
        // the list only grows during a test, so comparing its size before and after a call shows
        // whether anything was sent
        return shadowOf(app).getBroadcastIntents();
    }

    // the last request, as the payment service reads it from another process
    private EFTServiceTransEvent lastRequest(String action) {
        // throws if nothing has been broadcast yet, so callers only use it after a call that
        // returned true
        Intent intent = sent().get(sent().size() - 1);
        assertEquals(action, intent.getAction());
        // the event is read back from its parcelled form, so a field that writeToParcel leaves out
        // shows up here as its default value
        return parcelled((EFTServiceTransEvent) intent.getParcelableExtra(IMessages.SERVICE_EVENT));
    }

    private EFTServiceTransEvent lastRequest() {
        return lastRequest(IMessages.TRANSACTION_REQUEST_EVENT);
    }

    /**
     * generic so that any Parcelable, such as HistoryTransResult, can be round-tripped the same
     * way
     */
    static <T extends Parcelable> T parcelled(T event) {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(event, 0);
        // rewinds to the start, without which the read would begin after the written data and find
        // nothing
        parcel.setDataPosition(0);
        // the event's own class loader lets the reader resolve the class name that writeParcelable
        // stored
        T read = parcel.readParcelable(event.getClass().getClassLoader());
        // the parcel comes from a pool, so it is handed back once the copy has been read
        parcel.recycle();
        return read;
    }

    @Test
    public void saleIsBroadcastWithWhatTheCallerGave() {
        // 1250 is the amount and 150 the gratuity, and the final true is the flag read back as
        // isGratuityDisplayed
        assertTrue(EFTServiceLib.runTrans(app, 1250, 150, EFTServiceLib.TRANSACTION_TYPE_SALE, "T1", "M1", "Shop",
                "D1", "U1", "P1", "ref-9", true));
        EFTServiceTransEvent event = lastRequest();
        assertEquals(EventType.RUN_TRANS, event.getEventType());
        assertTrue(event.isRtnResult());
        assertEquals(1250, event.getAmount());
        assertEquals(150, event.getGratuityAmount());
        assertEquals(EFTServiceLib.TRANSACTION_TYPE_SALE, event.getTransType());
        // the originating app name is never passed in and is taken from the context's package name
        assertEquals(app.getPackageName(), event.getOriginatingAppName());
        assertEquals("T1", event.getVirtualTid());
        assertEquals("D1", event.getDepartmentId());
        assertEquals("U1", event.getCashierId());
        // the reference is passed as "ref-9" and arrives upper-cased as "REF-9"
        assertEquals("REF-9", event.getReference());
        assertTrue(event.isGratuityDisplayed());
        // printing stays enabled unless suppressPrinting was called just before
        assertFalse(event.isDisablePrinting());
    }

    @Test
    public void everyRunTransOverloadSendsItsType() {
        // each overload fills a different group of fields, and the request is checked through the
        // field that only that overload sets
        assertTrue(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_REFUND));
        assertEquals(EFTServiceLib.TRANSACTION_TYPE_REFUND, lastRequest().getTransType());
        assertTrue(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_SALE, "T2", "M2", "Route"));
        assertEquals("M2", lastRequest().getVirtualMid());
        assertTrue(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_CNPSALE, "D3", "U3", "P3", "cnp"));
        assertEquals("P3", lastRequest().getCashierPwd());
        assertTrue(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_SALE, "D4", "U4", "P4", "r", Boolean.TRUE));
        assertTrue(lastRequest().isGratuityDisplayed());
        assertTrue(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_SALE, "T5", "M5", "N5", "D5", "U5", "P5", "r", Boolean.FALSE));
        assertFalse(lastRequest().isGratuityDisplayed());
        assertTrue(EFTServiceLib.runTrans(app, 100, 20, EFTServiceLib.TRANSACTION_TYPE_SALE, "T6", "M6", "N6", "D6", "U6", "P6", "r"));
        assertEquals(20, lastRequest().getGratuityAmount());
        // card-not-present and test connect may carry a negative amount
        assertTrue(EFTServiceLib.runTrans(app, -1, EFTServiceLib.TRANSACTION_TYPE_CNPREFUND));
        assertTrue(EFTServiceLib.runTrans(app, -1, EFTServiceLib.TRANSACTION_TYPE_TESTCONNECT));
        assertEquals(EFTServiceLib.TRANSACTION_TYPE_TESTCONNECT, lastRequest().getTransType());
    }

    @Test
    public void runTransRefusesBadInput() {
        // every call below returns false and must broadcast nothing, which the count check at the
        // end proves
        int before = sent().size();
        assertFalse(EFTServiceLib.runTrans(null, 100, EFTServiceLib.TRANSACTION_TYPE_SALE));
        // a sale with a negative amount is refused, unlike the card-not-present and test-connect
        // types above
        assertFalse(EFTServiceLib.runTrans(app, -1, EFTServiceLib.TRANSACTION_TYPE_SALE));
        // runTrans refuses the reversal type, and reversals go through runReversal instead
        assertFalse(EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_REVERSAL));
        assertFalse(EFTServiceLib.runTrans(app, 100, "Anything"));
        assertEquals(before, sent().size());
    }

    @Test
    public void prebuiltEventIsSentOnlyWhenItsAmountAndTypeAreValid() {
        // built by hand with RUN_TRANS, a result requested, amount 500, the refund type and the
        // package name as the originating app
        EFTServiceTransEvent event = new EFTServiceTransEvent(EventType.RUN_TRANS, true, 500, EFTServiceLib.TRANSACTION_TYPE_REFUND, 0, app.getPackageName(), "", "", "");
        assertTrue(EFTServiceLib.runTrans(app, event));
        assertEquals(500, lastRequest().getAmount());

        int before = sent().size();
        // the same object is changed and sent again, so each refusal comes from one field alone
        event.setAmount(-500);
        assertFalse(EFTServiceLib.runTrans(app, event));
        event.setAmount(500);
        // this prebuilt-event path refuses CNPSALE, although the amount-based overload above
        // accepts it
        event.setTransType(EFTServiceLib.TRANSACTION_TYPE_CNPSALE);
        assertFalse(EFTServiceLib.runTrans(app, event));
        assertEquals(before, sent().size());
    }

    @Test
    public void suppressPrintingHoldsForTheNextRequestOnly() {
        // the flag lasts for one request only: the first runTrans carries it and the second has it
        // cleared
        EFTServiceLib.suppressPrinting();
        EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_SALE);
        assertTrue(lastRequest().isDisablePrinting());
        EFTServiceLib.runTrans(app, 100, EFTServiceLib.TRANSACTION_TYPE_SALE);
        assertFalse(lastRequest().isDisablePrinting());
    }

    @Test
    public void reversalsByReceiptAndByUti() {
        // 700 is the amount and 42 the receipt number of the transaction to reverse
        assertTrue(EFTServiceLib.runReversal(app, 700, 42));
        EFTServiceTransEvent event = lastRequest();
        assertEquals(EFTServiceLib.TRANSACTION_TYPE_REVERSAL, event.getTransType());
        assertEquals(42, event.getReceiptNumberForReversal());
        assertEquals(700, event.getAmount());

        // with both flags true the reversal becomes a RUN_TRANS_SILENT event with printing
        // disabled, and with both false it is a plain RUN_TRANS
        assertTrue(EFTServiceLib.runReversal(app, 700, "UTI-1", true, true));
        event = lastRequest();
        assertEquals(EventType.RUN_TRANS_SILENT, event.getEventType());
        assertEquals("UTI-1", event.getUti());
        assertTrue(event.isDisablePrinting());
        assertTrue(EFTServiceLib.runReversal(app, 700, "UTI-2", false, false));
        assertEquals(EventType.RUN_TRANS, lastRequest().getEventType());

        int before = sent().size();
        // a negative amount, a negative receipt number, a null UTI or a null context each refuse
        // the reversal before anything is sent
        assertFalse(EFTServiceLib.runReversal(app, -1, 42));
        assertFalse(EFTServiceLib.runReversal(app, 700, -1));
        assertFalse(EFTServiceLib.runReversal(app, -1, "UTI-1", false, false));
        assertFalse(EFTServiceLib.runReversal(app, 700, null, false, false));
        assertFalse(EFTServiceLib.runReversal(null, 700, 42));
        assertEquals(before, sent().size());
    }

    @Test
    public void serviceRequestsCarryTheirType() {
        // every request in this test is broadcast on the transaction request action, which
        // lastRequest asserts, and differs only in its event type
        assertTrue(EFTServiceLib.queryTrans(app, "UTI-7"));
        assertEquals(EventType.QUERY_TRANS, lastRequest().getEventType());
        assertEquals("UTI-7", lastRequest().getUti());
        assertTrue(EFTServiceLib.cancelTrans(app));
        assertEquals(EventType.CANCEL_TRANS, lastRequest().getEventType());
        // the two flags become the merchant and cardholder receipt fields, in that order
        assertTrue(EFTServiceLib.reprintTrans(app, true, false));
        assertEquals(EventType.REPRINT_TRANS, lastRequest().getEventType());
        assertTrue(lastRequest().isMerchantReceipt());
        assertFalse(lastRequest().isCardholderReceipt());
        assertTrue(EFTServiceLib.queryBatchCount(app));
        assertEquals(EventType.QUERY_BATCH_COUNT, lastRequest().getEventType());
        // true becomes the silent-submit field
        assertTrue(EFTServiceLib.submitTrans(app, true));
        assertEquals(EventType.SUBMIT_TRANS, lastRequest().getEventType());
        assertTrue(lastRequest().isSilentSubmitTrans());
        assertTrue(EFTServiceLib.executeReport(app));
        assertEquals(EventType.HISTORY_REPORT, lastRequest().getEventType());
        assertEquals(app.getPackageName(), lastRequest().getOriginatingAppName());

        // a null context makes each of these return false
        assertFalse(EFTServiceLib.queryTrans(null, "UTI-7"));
        assertFalse(EFTServiceLib.cancelTrans(null));
        assertFalse(EFTServiceLib.submitTrans(null, false));
    }

    @Test
    public void onlyXAndZReportsAreExecuted() {
        // the first flag becomes printReport and the second returnDataInResponse
        assertTrue(EFTServiceLib.executeXAndZReports(app, EventType.X_REPORT, true, false));
        EFTServiceTransEvent event = lastRequest();
        assertEquals(EventType.X_REPORT, event.getEventType());
        assertTrue(event.isPrintReport());
        assertFalse(event.isReturnDataInResponse());
        assertTrue(EFTServiceLib.executeXAndZReports(app, EventType.Z_REPORT, false, true));
        assertTrue(lastRequest().isReturnDataInResponse());

        int before = sent().size();
        // HISTORY_REPORT is a valid event type, yet this method sends only X and Z reports
        assertFalse(EFTServiceLib.executeXAndZReports(app, EventType.HISTORY_REPORT, true, true));
        assertEquals(before, sent().size());
    }

    @Test
    public void activationRequestsCarryThePartnerFields() {
        // activation uses its own broadcast action, not the transaction request action, and its
        // four strings become the store id, department id, licence key and store key
        assertTrue(EFTServiceLib.activateTerminal(app, "183611", "4521", "LIC-KEY", "STORE-KEY"));
        EFTServiceTransEvent event = lastRequest(IMessages.ACTIVATE_TERMINAL_EVENT);
        assertEquals(EventType.ACTIVATE_TERMINAL, event.getEventType());
        assertEquals("183611", event.getMerchantStoreId());
        assertEquals("4521", event.getDepartmentId());
        assertEquals("LIC-KEY", event.getLicenseKey());
        assertEquals("STORE-KEY", event.getStoreKey());

        assertTrue(EFTServiceLib.deActivateTerminal(app));
        // deactivation goes out on the same activation action and differs only in its event type
        assertEquals(EventType.DEACTIVATE_TERMINAL, lastRequest(IMessages.ACTIVATE_TERMINAL_EVENT).getEventType());
        assertFalse(EFTServiceLib.activateTerminal(null, "1", "2", "3", "4"));
    }

    // the payment service's answer to a request of ours
    private Intent result(EFTServiceTransEvent request) {
        // mimics the service's reply: the original request event is echoed back under
        // SERVICE_EVENT, with the outcome in plain extras beside it
        Intent result = new Intent(IMessages.TRANSACTION_RESULT_AUTO_EVENT);
        result.putExtra(IMessages.SERVICE_EVENT, request);
        result.putExtra("Approved", true);
        result.putExtra("ReceiptNumber", 17);
        result.putExtra("RRN", "RRN-1");
        result.putExtra("Reference", "REF");
        return result;
    }

    @Test
    public void unpackResultReadsOnlyOurOwnTransactionResults() {
        // runTrans stamps this app's package name as the originator, which unpackResult checks
        // below
        EFTServiceLib.runTrans(app, 999, EFTServiceLib.TRANSACTION_TYPE_SALE);
        EFTServiceTransEvent request = lastRequest();

        // the amount and transaction type come from the echoed request, while approval, receipt
        // number, RRN and reference come from the extras
        EFTServiceTransResult read = EFTServiceLib.unpackResult(app, result(request));
        assertTrue(read.isApproved());
        assertEquals(999, read.getAmount());
        assertEquals(EFTServiceLib.TRANSACTION_TYPE_SALE, read.getTransType());
        assertEquals(Integer.valueOf(17), read.getReceiptNumber());
        assertEquals("RRN-1", read.getRrn());
        assertEquals("REF", read.getReference());

        // a result on the manual action is not unpacked, so the result is null
        Intent manual = result(request).setAction(IMessages.TRANSACTION_RESULT_MANUAL_EVENT);
        assertNull(EFTServiceLib.unpackResult(app, manual));
        // request is a parcelled copy, so renaming its originator changes only the reply built
        // from it, which now belongs to another app and is ignored
        request.setOriginatingAppName("another.app");
        assertNull(EFTServiceLib.unpackResult(app, result(request)));
    }

    @Test
    public void scheduledEventRoundTrip() {
        // the trigger time is passed as epoch milliseconds and read back unchanged
        EFTServiceLib.configureScheduledEvent(app, new EFTServiceScheduledEvent(EFTServiceScheduledEvent.EventType.APP_REBOOT,
                IMessages.APP_REBOOT_EVENT, 1765800000000L));
        Intent intent = sent().get(sent().size() - 1);
        assertEquals(IMessages.APP_CFG_SCHEDULE_EVENT, intent.getAction());
        // the configuration is read straight from the broadcast intent, with no parcel round trip
        EFTServiceScheduledEvent read = EFTServiceLib.unpackScheduledEventConfig(intent);
        assertEquals(EFTServiceScheduledEvent.EventType.APP_REBOOT, read.getType());
        assertEquals(IMessages.APP_REBOOT_EVENT, read.getAction());
        assertEquals(1765800000000L, read.getTriggerTime());
    }

    @Test
    public void parcelFieldsFollowTheApayVersion() {
        // same constructor as elsewhere, but with 25 as the gratuity amount after the amount
        EFTServiceTransEvent event = new EFTServiceTransEvent(EventType.RUN_TRANS, true, 100, 25, EFTServiceLib.TRANSACTION_TYPE_SALE, 0, "pos", "", "", "");
        event.setMerchantReceipt(true);
        event.setPrintReport(true);
        event.setReference("R");

        // at version 1 the reference survives, while the gratuity amount and the merchant-receipt
        // flag come back as their defaults
        EFTServiceTransEvent.apayCurrentVersionNumber = 1;
        EFTServiceTransEvent read = parcelled(event);
        assertEquals("R", read.getReference());
        assertEquals(0, read.getGratuityAmount());
        assertFalse(read.isMerchantReceipt());

        // version 2 adds the gratuity and the receipt flags, but printReport still comes back
        // false
        EFTServiceTransEvent.apayCurrentVersionNumber = 2;
        read = parcelled(event);
        assertEquals(25, read.getGratuityAmount());
        assertTrue(read.isMerchantReceipt());
        assertFalse(read.isPrintReport());

        // version 3 adds printReport, and the message version written is the one set here
        EFTServiceTransEvent.apayCurrentVersionNumber = 3;
        read = parcelled(event);
        assertTrue(read.isPrintReport());
        assertEquals(3, read.getMsgVersion());
        // below message version 4 the gratuity flag stays behind
        event.setGratuityDisplayed(true);
        assertFalse(parcelled(event).isGratuityDisplayed());
    }

    @Test
    public void historyResultSurvivesAParcel() {
        // the transaction type and approval status are never set, so the values read back are
        // defaults that survived the parcel
        HistoryTransResult history = new HistoryTransResult();
        history.setTransAmount(4200);
        history.setTransDate("2026-12-15 10:00");
        history.setTransPan("************1234");
        history.setRnn("RRN-2");
        history.setReceiptNo(88);
        history.setPid("P1");
        history.setCvmMethod("PIN");
        history.setCurrency("GBP");
        HistoryTransResult read = parcelled(history);
        assertEquals("SALE_AUTO", read.getTransType());
        assertEquals("APPROVED", read.getTransApproved());
        assertEquals(4200, read.getTransAmount());
        assertEquals("************1234", read.getTransPan());
        assertEquals("RRN-2", read.getRnn());
        assertEquals(88, read.getReceiptNo());
        assertEquals("PIN", read.getCvmMethod());
        assertEquals("GBP", read.getCurrency());
    }
}
