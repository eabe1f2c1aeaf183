/*
 * Robolectric tests, on a fixed 360x640dp screen, of the doctrine screen and the About and Credits
 * pages, each opened from the home drawer by row. The doctrine test walks the section list, the
 * language tabs, Back and the back-to-hymns button in one sequence. The second test checks that
 * both pages carry tappable links. page reads the HTML last loaded into the doctrine WebView.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DoctrineTest {
    HymnServer server;

    @Before public void up() throws Exception { server = startDevice(); }
    @After public void down() { server.stop(); }

    static Activity openFromDrawer(HomeActivity home, int row) {
        // As the tests use them, drawer row 2 opens the doctrine, row 5 the credits and row 7 the
        // about page.
        shadowOf((ListView) home.findViewById(R.id.menuList)).performItemClick(row);
        return follow(home);
    }

    static String page(Activity doctrine) {
        return shadowOf((WebView) doctrine.findViewById(R.id.txtDoctrine)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void doctrineSectionsAndLanguagesThenBackToHymns() {
        HomeActivity home = firstRun();
        Activity doctrine = openFromDrawer(home, 2);
        assertTrue(doctrine instanceof DoctrineActivity);
        assertTrue("starts with Rules of Belief in English", page(doctrine).contains("<h3>Rules of Belief</h3>"));
        DrawerLayout drawer = doctrine.findViewById(R.id.drawerLayout);
        // On its first visit the screen opens its own drawer, so the section list is visible at
        // once.
        assertTrue("first visit opens its drawer", drawer.isDrawerOpen(doctrine.findViewById(R.id.drawerFragment)));

        ListView sections = doctrine.findViewById(R.id.doctrineList);
        assertEquals("Tenet", ((TextView) sections.getChildAt(2)).getText());
        shadowOf(sections).performItemClick(1);
        // The drawer closes with an animation, so frames is called before its open state is
        // checked.
        DrawerTest.frames(drawer);
        assertFalse(drawer.isDrawerOpen(doctrine.findViewById(R.id.drawerFragment)));
        assertTrue(page(doctrine).contains("<h3>Rules of Conduct</h3>"));

        TabLayout tabs = doctrine.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        // Switching tab keeps the chosen section and changes only the language.
        assertTrue("same section in Yoruba", page(doctrine).contains(doctrine.getString(R.string.rules_of_conduct_yoruba)));
        shadowOf(sections).performItemClick(2);
        assertTrue(page(doctrine).contains(doctrine.getString(R.string.tenets_yoruba)));
        tabs.getTabAt(0).select();
        // Back on the English tab, the page shows Tenet, the section picked at row 2 while Yoruba
        // was selected.
        assertTrue(page(doctrine).contains("<h3>Tenet</h3>"));

        drawer.openDrawer(doctrine.findViewById(R.id.drawerFragment));
        DrawerTest.frames(drawer);
        // With the drawer open, Back closes it and the activity does not finish.
        doctrine.onBackPressed();
        DrawerTest.frames(drawer);
        assertFalse("Back closes the open drawer", drawer.isDrawerOpen(doctrine.findViewById(R.id.drawerFragment)));
        assertFalse(doctrine.isFinishing());
        doctrine.findViewById(R.id.BackToHymnsButton).performClick();
        assertTrue(doctrine.isFinishing());
        assertTrue(follow(doctrine) instanceof HomeActivity);
    }

    @Test
    public void aboutAndCreditsShowTheirPagesWithLiveLinks() {
        HomeActivity home = firstRun();
        // Each entry holds a drawer position, the expected title and a text the page must contain.
        String[][] pages = {{"7", "About", "hymns@example.com"}, {"5", "Credits", "https://github.com/google/volley"}};
        for (String[] p : pages) {
            Activity details = openFromDrawer(home, Integer.parseInt(p[0]));
            assertTrue(details instanceof DetailsActivity);
            assertEquals(p[1], details.getTitle().toString());
            TextView text = details.findViewById(R.id.lblAbout);
            assertTrue(text.getText().toString().contains(p[2]));
            // The URLSpans show the text holds links, and a LinkMovementMethod is what lets taps
            // on them open.
            URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
            assertTrue(p[1] + " has links", links.length > 0);
            assertTrue("links react to taps", text.getMovementMethod() instanceof LinkMovementMethod);
        }
    }
}
