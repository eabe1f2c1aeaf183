/*
 * Drives a store donation from the home drawer, where row 6 opens DonateActivity and the test then
 * places DonateFragment in its details frame. It checks that the amount spinner gates the Donate
 * button. It also checks that a purchase first ends with an error toast and, once
 * StoreStandIn.answerPaid(true) is set, with a thank-you toast.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.Spinner;

import appstore.StoreStandIn;

import com.ixbetec.tachymns.fragment.DonateFragment;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Donate through the app store, the fragment DonateActivity shows below API 16. */
@RunWith(RobolectricTestRunner.class)
public class DonateStoreTest {
    private HymnServer server;

    @After
    public void tearDown() {
        // answerPaid is set through a static call, so without this reset the paid answer would
        // carry into the next test.
        StoreStandIn.answerPaid(false);
        server.stop();
    }

    @Test
    public void storeDonationFailsUnpaidAndThanksWhenPaid() throws Exception {
        server = startDevice();
        HomeActivity home = firstRun();
        ((ListView) home.findViewById(R.id.menuList)).performItemClick(null, 6, 6);
        DonateActivity donate = (DonateActivity) follow(home);
        // Robolectric cannot run API 15 (faking SDK_INT breaks AppCompat's setContentView), so
        // the frame gets the fragment DonateActivity commits there.
        donate.getSupportFragmentManager().beginTransaction()
                .replace(R.id.details_frame, new DonateFragment()).commitNow();
        // The condition is already true, so the call only lets queued main-thread work run before
        // the views are read.
        idleUntil(() -> true);

        Spinner amounts = donate.findViewById(R.id.spnMoney);
        // At position 0 the button is disabled; choosing position 2 below is what enables it.
        assertEquals(0, amounts.getSelectedItemPosition());
        assertFalse(donate.findViewById(R.id.DonateButton).isEnabled());
        amounts.setSelection(2);
        idleUntil(() -> true);
        assertTrue(donate.findViewById(R.id.DonateButton).isEnabled());

        donate.findViewById(R.id.DonateButton).performClick();
        idleUntil(() -> true);
        assertEquals(donate.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast());

        // Same button and same amount, so only the store's answer differs between this click and
        // the one above.
        StoreStandIn.answerPaid(true);
        donate.findViewById(R.id.DonateButton).performClick();
        idleUntil(() -> true);
        assertEquals(donate.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
    }
}
