/*
 * Covers Home's two language tabs, each a RecyclerView of hymns, and the floating action button
 * menu that switches them between titles, hymn numbers, choruses and a category tree. Helpers lay
 * out a list and read its row texts, or open the FAB menu and pick an item. The tests check the
 * rows each view shows and that a tapped row or tree child opens DetailsActivity for that hymn and
 * language. They also check that the chosen view survives a new start of Home and that the
 * title_case setting changes the case of listed titles.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeListsTest {
    HymnServer server;

    @Before public void setUp() throws Exception { server = startDevice(); }
    @After public void tearDown() { server.stop(); }

    static List<String> rows(HomeActivity home, int listId) {
        RecyclerView list = home.findViewById(listId);
        // A 1080 by 4000 pixel layout gives room for every row; RecyclerView only creates child
        // views for rows inside its bounds, so a smaller height would drop rows from the result.
        list.measure(0, 0); list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<>();
        // Each row's text comes from its TitleView, which holds the number, chorus or title
        // depending on the chosen view.
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.TitleView)).getText().toString());
        return out;
    }

    static void pick(HomeActivity home, int fabId) {
        home.findViewById(R.id.mainFab).performClick();
        home.findViewById(fabId).performClick();
        // Running the main looper applies the switch before the caller reads the lists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fabSwitchesViewsOfBothTabsAndKeepsChoice() {
        HomeActivity home = firstRun();
        assertEquals("[Father, hear us when we pray, Holy Spirit, fill this place, Lead me gently, Shepherd kind, "
                + "Morning light is on the hills, We give You thanks, O Father]", rows(home, R.id.EnglishRecyclerView).toString());
        pick(home, R.id.fab_menu_item_hymn_number);
        // The view's name ends the activity title, so endsWith avoids depending on the part before
        // it.
        assertTrue(home.getTitle().toString().endsWith("Hymn Numbers"));
        assertEquals("[1, 2, 3, 4, 5]", rows(home, R.id.EnglishRecyclerView).toString());
        assertEquals("[1, 2, 3, 4, 5]", rows(home, R.id.YorubaRecyclerView).toString());
        pick(home, R.id.fab_menu_item_chorus);
        assertTrue(home.getTitle().toString().endsWith("Choruses"));
        assertEquals("[Come, Holy Spirit, come, Lead me, lead me home, Praise Him, praise Him every day]",
                rows(home, R.id.EnglishRecyclerView).toString());
        pick(home, R.id.fab_menu_item_category);
        assertTrue(home.getTitle().toString().endsWith("Category"));
        // In category view the English fragment shows an expandable tree, backed by the category
        // adapters held on Home.
        ExpandableListView tree = home.englishFragment.getExpandListView();
        assertEquals(View.VISIBLE, tree.getVisibility());
        assertEquals(3, home.englishCategoryAdapter.getGroupCount());
        // Column 2 of a group's cursor holds the category name.
        assertEquals("PRAISE AND THANKSGIVING", home.englishCategoryAdapter.getGroup(0).getString(2));
        assertEquals(2, home.yorubaCategoryAdapter.getChildrenCount(0));

        // Built after category view was chosen, this new Home must also open in category view.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(again.getTitle().toString().contains("Categor"));
        assertEquals(View.VISIBLE, again.englishFragment.getExpandListView().getVisibility());
    }

    @Test
    public void tappingRowOrTreeChildOpensThatHymn() {
        HomeActivity home = firstRun();
        home.<com.google.android.material.tabs.TabLayout>findViewById(R.id.tabs).getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Called only for its layout, so the Yoruba rows exist as child views before one is
        // clicked.
        rows(home, R.id.YorubaRecyclerView);
        RecyclerView list = home.findViewById(R.id.YorubaRecyclerView);
        list.getChildAt(0).performClick(); // "A dupẹ lọwọ Rẹ, Baba" = hymn 2
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("no"));
        assertEquals("YOR", open.getStringExtra("hymn_version"));

        pick(home, R.id.fab_menu_item_category);
        ExpandableListView tree = home.yorubaFragment.getExpandListView();
        // The tree is laid out before expandGroup and again after it, so the new child rows get
        // views at their flat positions.
        tree.measure(0, 0); tree.layout(0, 0, 1080, 4000);
        tree.expandGroup(2);
        tree.measure(0, 0); tree.layout(0, 0, 1080, 4000);
        // groups: 0,1,2 then children of 2 (sorted by title): "Baba, gbọ adura wa" (4), "Da mi lọna..." (5)
        int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1));
        // With groups at flat positions 0 to 2 and group 2's two children at 3 and 4, child 1 of
        // group 2 gives flat = 4.
        tree.performItemClick(tree.getChildAt(flat), flat, 0);
        open = shadowOf(home).getNextStartedActivity();
        assertEquals("5", open.getStringExtra("no"));
        assertEquals("YOR", open.getStringExtra("hymn_version"));
    }

    @Test
    public void titleCaseSettingAppliesToLists() {
        firstRun();
        // title_case "2" in the default preferences gives upper-case titles at Home's next start.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("title_case", "2").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("FATHER, HEAR US WHEN WE PRAY", rows(home, R.id.EnglishRecyclerView).get(0));
        // Changed while Home is open, value "3" shows once the view is switched to choruses, whose
        // rows then come out in lower case.
        PreferenceManager.getDefaultSharedPreferences(home).edit().putString("title_case", "3").commit();
        pick(home, R.id.fab_menu_item_chorus);
        assertEquals("come, holy spirit, come", rows(home, R.id.EnglishRecyclerView).get(0));
    }
}
