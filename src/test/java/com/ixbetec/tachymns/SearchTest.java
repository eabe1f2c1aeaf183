/*
 * Tests the toolbar search on Home. Typed text filters the current tab on whichever field that
 * view shows, and the close button clears it. A context menu switches to searching hymn bodies,
 * and that choice survives a new start. A system ACTION_SEARCH intent filters at launch. search()
 * expands the toolbar's search action and types into its text field, and shown() waits for the
 * expected row count before returning the rows through HomeListsTest.rows.
 */
package com.ixbetec.tachymns;

import static com.ixbetec.tachymns.HomeListsTest.pick;
import static com.ixbetec.tachymns.HomeListsTest.rows;
import static launcher.StartApp.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    HymnServer server;

    @Before public void setUp() throws Exception { server = startDevice(); }
    @After public void tearDown() { server.stop(); }

    static SearchView search(HomeActivity home, String query) {
        Toolbar bar = home.findViewById(R.id.toolbar);
        bar.getMenu().findItem(R.id.action_search).expandActionView();
        // The text is set on the SearchView's inner edit field, as typing would, not submitted as
        // a query.
        home.searchView.<EditText>findViewById(R.id.search_src_text).setText(query);
        return home.searchView;
    }

    static String shown(HomeActivity home, int listId, int count) {
        // Filtering can finish after the text changes, so rows are polled until their count
        // matches; a count of 0 waits for an empty list.
        idleUntil(() -> rows(home, listId).size() == count);
        return rows(home, listId).toString();
    }

    @Test
    public void typingFiltersCurrentTabOnShownFieldAndCloseClears() {
        HomeActivity home = firstRun();
        SearchView box = search(home, "hOLy");
        // Mixed-case "hOLy" still matches, so the filter ignores case.
        assertEquals("[Holy Spirit, fill this place]", shown(home, R.id.EnglishRecyclerView, 1));
        box.findViewById(R.id.search_close_btn).performClick();
        // After close, all 5 hymns return.
        shown(home, R.id.EnglishRecyclerView, 5);
        pick(home, R.id.fab_menu_item_chorus);
        search(home, "LEAD");
        // In chorus view the query is matched against the chorus lines shown, not the hymn titles.
        assertEquals("[Lead me, lead me home]", shown(home, R.id.EnglishRecyclerView, 1));
    }

    @Test
    public void searchInBodyToggledFromContextMenuAndKept() {
        HomeActivity home = firstRun();
        search(home, "trees");
        // With title-only search, no English hymn has "trees" in its title.
        shown(home, R.id.EnglishRecyclerView, 0);
        home.searchView.performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Entry 0 of the long-press menu turns on searching in hymn bodies.
        menu.getListView().performItemClick(null, 0, 0);
        search(home, "");
        search(home, "TREES");
        assertEquals("[Morning light is on the hills]", shown(home, R.id.EnglishRecyclerView, 1));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        search(again, "trees");
        assertEquals("[Morning light is on the hills]", shown(again, R.id.EnglishRecyclerView, 1));
    }

    @Test
    public void tabSwitchKeepsQueryOnlyInHymnNumbersAndCategoryDisablesSearch() {
        HomeActivity home = firstRun();
        TabLayout tabs = home.findViewById(R.id.tabs);
        search(home, "holy");
        shown(home, R.id.EnglishRecyclerView, 1);
        tabs.getTabAt(1).select();
        // In title view a tab switch clears the query, and the Yoruba tab shows all 5 rows.
        assertEquals("", home.searchView.getQuery().toString());
        shown(home, R.id.YorubaRecyclerView, 5);

        pick(home, R.id.fab_menu_item_hymn_number);
        search(home, "3");
        assertEquals("[3]", shown(home, R.id.YorubaRecyclerView, 1));
        tabs.getTabAt(0).select();
        // In hymn-number view the query is kept across the switch and still filters the English
        // tab.
        assertEquals("3", home.searchView.getQuery().toString());
        assertEquals("[3]", shown(home, R.id.EnglishRecyclerView, 1));

        pick(home, R.id.fab_menu_item_category);
        // The category tree has no search, so the view is disabled there.
        assertFalse(home.searchView.isEnabled());
    }

    @Test
    public void systemSearchIntentFiltersCurrentTab() {
        firstRun();
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "father");
        // The intent's query is applied while Home starts, with no typing.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals("[Father, hear us when we pray, We give You thanks, O Father]",
                shown(home, R.id.EnglishRecyclerView, 2));
    }
}
