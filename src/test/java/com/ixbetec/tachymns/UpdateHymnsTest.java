/*
 * Robolectric tests of the update screen, opened from a hymn's details or from the drawer, against
 * the local HymnServer. Test hooks change a hymn's text on the server; each test then checks the
 * exact requests logged since a saved log size and the titles HymnsProvider holds afterwards,
 * covering one hymn, all hymns in one language with an expired token, a recreated screen, and the
 * error and Cancel paths.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.firstRun;
import static launcher.StartApp.follow;
import static launcher.StartApp.idleUntil;
import static launcher.StartApp.startDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.util.AppPreferences;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateHymnsTest {

    private HymnServer server;

    @Before
    public void setUp() throws Exception {
        server = startDevice();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads strtitle for that number and language from HymnsProvider, closing the cursor after.
     * With no matching row moveToFirst is false and getString throws, so only existing rows may be
     * asked for.
     */
    private static String title(Activity a, String no, String lang) {
        try (Cursor c = a.getContentResolver().query(HymnsProvider.detailsUri, new String[]{"strtitle"},
                "strno=? AND strlanguage=?", new String[]{no, lang}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /** Drawer "Update Hymns" on the home screen: the update screen with "(ALL)". */
    private static Activity openFromDrawer(HomeActivity home) {
        ListView menu = home.findViewById(R.id.menuList);
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        return follow(home);
    }

    /**
     * Entries logged after the first from ones: save getRequests().size() before an action to see
     * just what it sent. getRequests copies the log, so the view holds no later requests.
     */
    private List<String> sentSince(int from) {
        List<String> all = server.getRequests();
        return all.subList(from, all.size());
    }

    @Test
    public void updateFromDetailsShowsNewText() {
        HomeActivity home = firstRun();
        // Both languages change because the update below runs with radio_button_both checked.
        server.setHymnText(4, "ENG", "Father, new words", "<p>New verse</p>");
        server.setHymnText(4, "YOR", "Baba, oro titun", "<p>Ese titun</p>");
        RecyclerView list = home.findViewById(R.id.EnglishRecyclerView);
        list.getChildAt(0).performClick(); // First Lines: "Father, hear us..." is hymn 4
        Activity details = follow(home);
        details.findViewById(R.id.updateButton).performClick();
        Activity update = follow(details);

        // The spinner's items are provider rows, so the selection is a Cursor on the chosen row;
        // its strno must be the hymn the details screen showed.
        Cursor selected = (Cursor) ((Spinner) update.findViewById(R.id.HymnSpinner)).getSelectedItem();
        assertEquals("4", selected.getString(selected.getColumnIndex("strno")));
        assertEquals(R.id.radio_button_both, ((RadioGroup) update.findViewById(R.id.radio_version)).getCheckedRadioButtonId());

        int sent = server.getRequests().size();
        update.findViewById(R.id.UpdateButton).performClick();
        idleUntil(update::isFinishing); // (the details screen's permission request stays queued)
        // the first run's token is reused: no new /auth/token
        assertEquals(List.of("GET /hymns/4?churchCode=TACN"), sentSince(sent));
        Activity back = follow(update);
        assertTrue(back instanceof DetailsActivity);
        assertEquals("4.  FATHER, NEW WORDS", ((TextView) back.findViewById(R.id.lblTitle)).getText().toString());
        assertEquals("Baba, oro titun", title(back, "4", "YOR"));
    }

    @Test
    public void updateAllNeedsLanguageAndRefreshesExpiredToken() {
        HomeActivity home = firstRun();
        // Hymn 3's Yoruba text changes too, but only English is requested later, so that title
        // must stay as the data file has it.
        server.setHymnText(1, "ENG", "Morning, new words", "<p>x</p>");
        server.setHymnText(3, "ENG", "Spirit, new words", "<p>y</p>");
        server.setHymnText(3, "YOR", "Emi, oro titun", "<p>z</p>");
        Activity update = openFromDrawer(home);
        Cursor selected = (Cursor) ((Spinner) update.findViewById(R.id.HymnSpinner)).getSelectedItem();
        assertEquals("(ALL)", selected.getString(selected.getColumnIndex("strno")));

        // no language chosen: the message, nothing sent
        int sent = server.getRequests().size();
        update.findViewById(R.id.UpdateButton).performClick();
        idleUntil(() -> update.findViewById(R.id.snackbar_text) != null);
        assertEquals("Please Select the language to update!",
                ((TextView) update.findViewById(R.id.snackbar_text)).getText().toString());
        // The language check runs before any request: nothing logged and the Update button still
        // shown.
        assertEquals(0, sentSince(sent).size());
        assertEquals(View.VISIBLE, update.findViewById(R.id.UpdateButton).getVisibility());

        // an expired token is fetched again before the hymns
        AppPreferences.getInstance().putSecureString("valid_to", "2000-01-01T00:00:00Z");
        ((RadioGroup) update.findViewById(R.id.radio_version)).check(R.id.radio_button_english);
        update.findViewById(R.id.UpdateButton).performClick();
        idleUntil(update::isFinishing);
        // The token comes first and the hymns after it; language=ENG limits the answer to English
        // details.
        assertEquals(List.of("POST /auth/token", "GET /hymns?churchCode=TACN&language=ENG"), sentSince(sent));
        assertTrue(follow(update) instanceof HomeActivity);
        assertEquals("Morning, new words", title(update, "1", "ENG"));
        assertEquals("Spirit, new words", title(update, "3", "ENG"));
        assertEquals("Ẹmi Mimọ, kun ile yii", title(update, "3", "YOR"));
        // the fresh token is stored and reused next time
        assertFalse(AppPreferences.getInstance().getSecureString("valid_to", "").startsWith("2000"));
    }

    @Test
    public void recreatedScreenKeepsTheChosenHymnAndLanguage() {
        HomeActivity home = firstRun();
        ListView menu = home.findViewById(R.id.menuList);
        // The drawer click of openFromDrawer, but the started intent is built through an
        // ActivityController so the screen can be recreated.
        menu.performItemClick(menu.getChildAt(4), 4, 4);
        ActivityController<UpdateActivity> screen =
                Robolectric.buildActivity(UpdateActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ((Spinner) screen.get().findViewById(R.id.HymnSpinner)).setSelection(2);
        ((RadioGroup) screen.get().findViewById(R.id.radio_version)).check(R.id.radio_button_yoruba);
        // recreate() destroys the activity and creates a new one from its saved instance state, as
        // on a configuration change; the spinner position and radio choice must come back from
        // that state.
        screen.recreate();
        idleUntil(() -> true);
        assertEquals(2, ((Spinner) screen.get().findViewById(R.id.HymnSpinner)).getSelectedItemPosition());
        assertEquals(R.id.radio_button_yoruba,
                ((RadioGroup) screen.get().findViewById(R.id.radio_version)).getCheckedRadioButtonId());
    }

    @Test
    public void serverErrorAndCancel() {
        HomeActivity home = firstRun();
        Activity update = openFromDrawer(home);
        View updateButton = update.findViewById(R.id.UpdateButton);
        ((RadioGroup) update.findViewById(R.id.radio_version)).check(R.id.radio_button_yoruba);

        // a server error: the message and the Update button back
        server.setRefuseTokens(true);
        updateButton.performClick();
        idleUntil(() -> updateButton.getVisibility() == View.VISIBLE);
        assertEquals("An Error Occur", ((TextView) update.findViewById(R.id.progressStatus)).getText().toString());
        assertNull(shadowOf(update).peekNextStartedActivity());

        // Cancel during a request stops it: nothing is written, the screen stays
        server.setRefuseTokens(false);
        // A new Yoruba title for hymn 1 on the server: if Cancel did not stop the request, the
        // title read below would become it.
        server.setHymnText(1, "YOR", "Ko gbodo de", "<p>x</p>");
        updateButton.performClick();
        // No idling between the clicks, so Cancel comes while the request started by Update is
        // still running.
        update.findViewById(R.id.CancelButton).performClick();
        // A fixed 1.5 s of wall time lets any response that was not stopped arrive and be handled
        // before the checks.
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(update).peekNextStartedActivity());
        assertEquals("Imọlẹ owurọ de", title(update, "1", "YOR"));
        assertFalse(update.isFinishing());

        // Cancel with no request running closes the screen
        assertEquals(View.VISIBLE, updateButton.getVisibility());
        update.findViewById(R.id.CancelButton).performClick();
        // No idling before the check: the Cancel click itself must finish the screen.
        assertTrue(update.isFinishing());
    }
}
