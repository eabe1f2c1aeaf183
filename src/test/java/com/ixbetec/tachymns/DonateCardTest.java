/*
 * Robolectric tests of the card donation form, reached through home drawer row 6. The first test
 * fills each field in turn and checks that the card preview mirrors it and that focus moves on as
 * each field completes. It ends with a submission whose progress dialog shows a failed status. The
 * second test checks date errors, the no-network refusal and one refusal per bad field. type
 * reports a field's text and error, and donate reports the text of the whole screen, so assertions
 * can search them.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbetec.tachymns.apis.CreditCardView;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** Donate by card, and the form's refusals. */
@RunWith(RobolectricTestRunner.class)
public class DonateCardTest {
    private HymnServer server;
    private Activity donate;

    @Before
    public void setUp() throws Exception {
        server = startDevice();
        HomeActivity home = firstRun();
        ((ListView) home.findViewById(R.id.menuList)).performItemClick(null, 6, 6);
        donate = follow(home);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String type(int id, String text) {
        EditText field = donate.findViewById(id);
        field.requestFocus();
        field.setText(text);
        idleUntil(() -> true);
        // Text and error are joined by a space, so a field with no error ends in "null".
        return field.getText() + " " + field.getError();
    }

    /** Clicks Donate; gives the form's text: field errors and the snackbar. */
    private String donate() {
        donate.findViewById(R.id.DonateButton).performClick();
        idleUntil(() -> true);
        return texts(donate.getWindow().getDecorView());
    }

    private static String texts(View v) {
        // Walks the whole view tree. Each EditText adds its error and each other TextView its
        // text, followed by '|', so contains can find a refusal shown anywhere, snackbar included.
        // EditText is tested first because it is also a TextView.
        String s = v instanceof EditText ? ((EditText) v).getError() + "|" : v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            s += texts(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /** A month and year some years ahead, e.g. "1229". */
    private static String future() {
        // Taking the year mod 100 keeps two digits, and %02d pads small years, so the value always
        // has four digits.
        return String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);
    }

    @Test
    public void cardDonationMirrorsTheCardAndEndsUnpaid() {
        CreditCardView card = donate.findViewById(R.id.credit_card_view);
        // The field regroups the number as it is typed and sets no error.
        assertEquals("4111 1111 1111 1111 null", type(R.id.CardNumberView, "4111111111111111"));
        assertEquals("4111 1111 1111 1111", ((TextView) card.findViewById(R.id.front_card_number)).getText().toString());
        assertEquals(R.drawable.ic_billing_visa_logo, shadowOf(((ImageView) card.findViewById(R.id.logo_img)).getDrawable()).getCreatedFromResId());
        // Sixteen digits complete a Visa number, so focus jumps on to the expiry field.
        assertTrue("a full number moves on to expiry", donate.findViewById(R.id.CardExpiryView).hasFocus());

        String expiry = future();
        type(R.id.CardExpiryView, expiry);
        // The card front shows the expiry with a slash after the month.
        String shown = expiry.substring(0, 2) + "/" + expiry.substring(2);
        assertEquals(shown, ((TextView) card.findViewById(R.id.front_card_expiry)).getText().toString());
        assertTrue(donate.findViewById(R.id.CardCvvView).hasFocus());
        // Focusing the CVV field flips the preview, and leaving it flips the card back, as checked
        // below.
        assertTrue("the CVV field turns the card to its back", card.isFlipped());

        type(R.id.CardCvvView, "123");
        assertEquals("123", ((TextView) card.findViewById(R.id.back_card_cvv)).getText().toString());
        assertTrue(donate.findViewById(R.id.AmountView).hasFocus());
        assertFalse(card.isFlipped());
        type(R.id.AmountView, "500");
        TextView button = donate.findViewById(R.id.DonateButton);
        // The button label follows the typed amount, 500, in NGN.
        assertEquals("Donate NGN 500", button.getText().toString());

        button.performClick();
        idleUntil(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Progress", shadowOf(dialog).getTitle().toString());
        String status = ((TextView) dialog.findViewById(R.id.progressStatus)).getText().toString();
        // The payment reaches the progress dialog and fails, and once the attempt finishes the
        // progress bar is no longer visible.
        assertTrue(status, status.startsWith("Donation Failed: "));
        assertNotEquals(View.VISIBLE, dialog.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void theFormFlagsBadDatesAndRefusesEachBadField() {
        // Month 13 is flagged as soon as two digits are typed.
        assertEquals("13 " + donate.getString(R.string.error_invalid_month), type(R.id.CardExpiryView, "13"));
        type(R.id.CardExpiryView, "012");
        // A past month and year gets the expired error rather than the month error.
        assertEquals("0120 " + donate.getString(R.string.error_card_expired), type(R.id.CardExpiryView, "0120"));

        ConnectivityManager cm = (ConnectivityManager) donate.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the form refuses, and the saved network is restored afterwards
        // for the rows below.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(donate().contains(donate.getString(R.string.error_no_internet)));
        shadowOf(cm).setActiveNetworkInfo(network);

        // number, CVV, amount typed -> the refusal
        String[][] refusals = {
                {"", "", "", "Empty Card Number"},
                {"4111111111111112", "", "", "Invalid Card Number"},
                {"4111111111111111", "", "", "Empty CVV"},
                {"4111111111111111", "12", "", "Invalid CVV"},
                // The card keeps the last date typed before the expired one: 01/2.
                {"4111111111111111", "123", "500", "Invalid Expiry Date"},
                {"4111111111111111", "123", "", "Enter Amount"},
                {"4111111111111111", "123", "99", "Minimum Donation Amount is NGN 100"}};
        for (String[] r : refusals) {
            type(R.id.CardNumberView, r[0]);
            type(R.id.CardCvvView, r[1]);
            // Only the row that expects "Enter Amount" sets a future expiry. The expiry row before
            // it still carries the bad date, and the rows before that fail earlier, on the number
            // or the CVV.
            if (r[3].equals("Enter Amount"))
                type(R.id.CardExpiryView, future());
            type(R.id.AmountView, r[2]);
            assertTrue(r[3], donate().contains(r[3]));
        }
        // getLatestAlertDialog is still null, so none of the refusals opened a dialog in this
        // test.
        assertNull("no refusal opens the payment dialog", ShadowAlertDialog.getLatestAlertDialog());
    }
}
