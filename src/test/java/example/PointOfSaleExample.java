/*
 * Takes a sale through both sides of the intent exchange: EFTServiceLib.runTrans broadcasts a
 * request carrying a ServiceEvent, the test plays the payment app by putting that same event into
 * a TRANSACTION_RESULT intent with the result extras, and unpackResult turns that intent into an
 * EFTServiceTransResult.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eft.com.eftservicelib.EFTServiceLib;
import eft.com.eftservicelib.EFTServiceTransEvent;
import eft.com.eftservicelib.EFTServiceTransResult;

// The README's example: a point-of-sale app sells, the payment app answers, the sale is read back.
@RunWith(RobolectricTestRunner.class)
public class PointOfSaleExample {

    @Test
    public void sale() {
        // One Robolectric application plays both apps; the request is read back from its recorded
        // broadcasts.
        Application pos = RuntimeEnvironment.getApplication();

        // the point-of-sale app asks the payment app for a sale of 12.50
        EFTServiceLib.runTrans(pos, 1250, EFTServiceLib.TRANSACTION_TYPE_SALE);

        // the payment app takes the request and answers it
        Intent request = shadowOf(pos).getBroadcastIntents().get(0);
        // The first recorded broadcast is the request; its ServiceEvent goes back unchanged in the
        // answer.
        EFTServiceTransEvent event = request.getParcelableExtra("ServiceEvent");
        Intent answer = new Intent("eft.com.TRANSACTION_RESULT");
        answer.putExtra("ServiceEvent", event);
        // The answer's extras are the approval flag, receipt number 1 and a 12-digit RRN, which
        // unpackResult exposes through the result's getters.
        answer.putExtra("Approved", true);
        answer.putExtra("ReceiptNumber", 1);
        answer.putExtra("RRN", "000000123456");

        // the point-of-sale app reads the result
        EFTServiceTransResult sale = EFTServiceLib.unpackResult(pos, answer);
        // Nothing is asserted: the test passes unless a step throws, and it prints the type,
        // amount, approval, receipt and RRN.
        System.out.println(sale.getTransType() + " of " + sale.getAmount() + ": "
                + (sale.isApproved() ? "approved" : "declined") + ", receipt " + sale.getReceiptNumber() + ", RRN " + sale.getRrn());
    }
}
