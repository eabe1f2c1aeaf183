/*
 * Checks SettingsActivity opened from the Home drawer: the rows and summaries it lists. It checks
 * that list-dialog picks and a checkbox tap reach the app: screen orientation, title case stored
 * in mySettings, and keep-screen-on for screens opened later. It also checks that a day/night
 * change asks before closing and is applied by Home's next start. choose() finds a preference row
 * by title, taps it and, for list preferences, picks an entry in the dialog that opens, idling the
 * main looper around each step.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.Preference;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Settings, opened from the home drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private HymnServer server;
    /**
     * Replaced in the first test by a new Home, so openSettings afterwards opens from that one.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server = startDevice();
        home = firstRun();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SettingsActivity openSettings() {
        ListView menu = home.findViewById(R.id.menuList);
        // The Settings row is found by the string form of its adapter item, not by position.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().contains("text1=Settings"))
                menu.performItemClick(null, i, i);
        return (SettingsActivity) follow(home);
    }

    private static void idle() { // lets the dialogs draw and close
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Taps the row with this title; for a list, then picks the given entry in its dialog. */
    private static void choose(SettingsActivity settings, String title, int entry) {
        ListView rows = settings.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (title.contentEquals(((Preference) rows.getAdapter().getItem(i)).getTitle()))
                rows.performItemClick(null, i, i);
        idle();
        System.gc(); // the preferences hold their change listeners only weakly
        // A negative entry marks a row with no dialog, such as the Keep screen on checkbox, where
        // the tap alone changes the value.
        if (entry >= 0)
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, entry, entry);
        idle();
    }

    @Test
    public void changesOnTheScreenReachTheApp() {
        SettingsActivity settings = openSettings();
        StringBuilder shown = new StringBuilder();
        ListAdapter rows = settings.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Preference p = (Preference) rows.getItem(i);
            shown.append(p.getTitle()).append('=').append(p.getSummary()).append(';');
        }
        // The General category row and the checkbox rows have no summary, so they show null.
        assertEquals("General=null;Title case=As written;Day/Night mode=By time of day;Orientation=Auto rotate;"
                + "Keep screen on=null;Auto download tune=null;", shown.toString());

        choose(settings, "Orientation", 2);
        // Entry 2 of the orientation list is landscape and is applied to the settings screen
        // itself at once.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        assertEquals("Landscape", settings.findPreference("orientation").getSummary());

        choose(settings, "Title case", 1);
        // Picking entry 1 of Title case stores the int 2 under title_case in mySettings.
        assertEquals(2, home.getSharedPreferences("mySettings", Context.MODE_PRIVATE).getInt("title_case", 0));
        choose(settings, "Keep screen on", -1);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // Home's next start lists the titles upper-cased; screens opened now keep the screen on.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // home is a field, so this Home is the one openSettings uses below and the lambda can read
        // it; the wait ends once its English adapter exists, before the first row is read.
        idleUntil(() -> home.englishAdapter != null);
        RecyclerView list = home.findViewById(R.id.EnglishRecyclerView);
        assertEquals("FATHER, HEAR US WHEN WE PRAY",
                ((TextView) list.getChildAt(0).findViewById(R.id.TitleView)).getText().toString());
        // The keep-screen-on flag is checked on a settings screen opened after the change.
        assertNotEquals(0, openSettings().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void dayNightChangeAsksToRestartOnBack() {
        SettingsActivity settings = openSettings();
        choose(settings, "Day/Night mode", 2);
        settings.onBackPressed();
        // Back after a day/night change shows a question instead of finishing.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(settings.isFinishing());
        // The negative answer lets settings finish.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());

        // Reopened without a day/night change: plain Back closes, no question.
        SettingsActivity again = openSettings();
        choose(again, "Orientation", 1);
        again.onBackPressed();
        assertTrue(again.isFinishing());
        // Only appcompat AlertDialogs are counted, which leaves out the platform list dialogs the
        // preferences open, so the one counted is the question from the first round.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog).count());

        // The chosen mode (Night) applies at Home's next start.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The default night mode is process-wide static state, so it is reset for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }
}
