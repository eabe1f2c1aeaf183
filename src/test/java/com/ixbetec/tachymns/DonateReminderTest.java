/*
 * Checks that the donation reminder dialog appears only on a reminder day (a Sunday, or a day of
 * the month divisible by 7) and that its positive button opens DonateActivity. The test moves the
 * device's calendar date by replacing the JVM default time zone. It makes a first start on a
 * non-reminder day, then a later launch on a reminder day. It also reads the date the app stores
 * in its preferences when the reminder shows.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The donation reminder. The host sets the device's date through its time zone. */
@RunWith(RobolectricTestRunner.class)
public class DonateReminderTest {
    private HymnServer server;
    /**
     * Captured when JUnit creates the instance, before any test shifts the zone, so tearDown can
     * restore the original default; without it the shifted zone would carry into later tests in
     * the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        server.stop();
    }

    /** Moves the device's date to the first day from today that is (or is not) a reminder day. */
    private void dateWhereReminderDayIs(boolean wanted) {
        for (int d = 0; ; d++) {
            // Each pass adds d whole days (86400000 ms each) to today's offset, which moves the
            // local date forward by d days, and a Sunday comes within seven days, so the loop
            // ends. For example, from a Saturday the 13th, d = 0 is not a reminder day (not
            // Sunday, 13 % 7 = 6), and d = 1 gives Sunday the 14th.
            TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + d * 86400000, "D" + d));
            Calendar c = Calendar.getInstance();
            if ((c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || c.get(Calendar.DAY_OF_MONTH) % 7 == 0) == wanted)
                return;
        }
    }

    private static String lastDonateDate() {
        // Null until the app has stored a reminder date, which the first start on a non-reminder
        // day depends on.
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("mySettings", Context.MODE_PRIVATE).getString("last_donate_date", null);
    }

    @Test
    public void reminderShowsOnReminderDaysOnlyAndOpensDonate() throws Exception {
        server = startDevice();
        dateWhereReminderDayIs(false);
        HomeActivity home = firstRun();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ad_dialog"));
        assertNull(lastDonateDate());

        dateWhereReminderDayIs(true);
        home = (HomeActivity) launch();
        DialogFragment reminder = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("ad_dialog");
        assertTrue(reminder.getDialog().isShowing());
        // Date.toString puts weekday, month and day of month in its first ten characters, so this
        // checks that the stored value names today's shifted date without comparing the time.
        assertEquals(Calendar.getInstance().getTime().toString().substring(0, 10), lastDonateDate().substring(0, 10));
        ((AlertDialog) reminder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A copy is needed because home is reassigned above and so cannot be used inside the
        // lambda.
        HomeActivity reminded = home;
        // peekNextStartedActivity only looks, leaving the queued start for follow to take.
        idleUntil(() -> shadowOf(reminded).peekNextStartedActivity() != null);
        assertTrue(follow(home) instanceof DonateActivity);
    }
}
