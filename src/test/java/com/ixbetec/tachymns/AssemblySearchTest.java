/*
 * Robolectric tests of the assembly search screen, plus static helpers that AssemblyAddTest
 * imports. openSearch reaches the screen through the home drawer, search submits a keyword and
 * returns the caption, and card reads one text from a result row. Each test gets a server from
 * startDevice and stops it afterwards.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssemblySearchTest {
    private HymnServer server;

    @Before
    public void setUp() throws Exception {
        server = startDevice();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Home drawer "Search Assembly" opens the search screen. */
    static Activity openSearch() {
        HomeActivity home = firstRun();
        ListView drawer = home.findViewById(R.id.menuList);
        // Position and id 3 are passed together to the list's click listener to pick the drawer
        // row.
        drawer.performItemClick(null, 3, 3);
        return follow(home);
    }

    /** Types the keyword, presses Search and waits for the caption (or the field error). */
    static String search(Activity a, String keyword) {
        TextView caption = a.findViewById(R.id.captionView);
        // Emptied first so the wait below ends only on a new caption or a field error, never on
        // the previous search's caption.
        caption.setText("");
        EditText field = a.findViewById(R.id.SearchView);
        field.setText(keyword);
        a.findViewById(R.id.SearchButton).performClick();
        // A blank keyword produces no caption, so the field error is the other way out of this
        // wait.
        idleUntil(() -> caption.length() > 0 || field.getError() != null);
        return caption.getText().toString();
    }

    static String card(RecyclerView list, int i, int id) {
        return ((TextView) list.getChildAt(i).findViewById(id)).getText().toString();
    }

    @Test
    public void searchShowsMatchingAssemblies() {
        Activity a = openSearch();
        assertEquals("Search Assembly", a.getTitle());
        // Spaces around the keyword are ignored. Two matches use the plural wording, while one
        // match, below, uses the singular.
        assertEquals("2 Assemblies Match Your Search", search(a, " Palm Grove "));
        RecyclerView list = a.findViewById(R.id.AssemblyRecyclerView);
        idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Grace Assembly", card(list, 0, R.id.AssemblyView));
        assertEquals("(Palm Grove District - Hillside Area)", card(list, 0, R.id.DetailsView));
        assertEquals("4 Church Road, Palm Grove", card(list, 0, R.id.AddressView));
        assertEquals("Goodwill Assembly", card(list, 1, R.id.AssemblyView));

        Toolbar bar = a.findViewById(R.id.toolbar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.action_add_assembly, 0));
        assertEquals("Addition", follow(a).getTitle());
    }

    @Test
    public void oneMatchNoMatchAndEmptyKeyword() {
        Activity a = openSearch();
        RecyclerView list = a.findViewById(R.id.AssemblyRecyclerView);
        assertEquals("1 Assembly Match Your Search", search(a, "zion"));
        // With no match, the caption shows an error string and the list empties.
        assertEquals(a.getString(R.string.error_no_assembly), search(a, "nowhere"));
        idleUntil(() -> list.getChildCount() == 0);

        // The request count is taken before a blank search; an equal count afterwards shows the
        // blank keyword was refused without contacting the server.
        int sent = server.getRequests().size();
        EditText field = a.findViewById(R.id.SearchView);
        assertEquals("", search(a, "   "));
        assertEquals("Please Enter Text to Search!", field.getError().toString());
        assertEquals(sent, server.getRequests().size());
    }
}
