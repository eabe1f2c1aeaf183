/*
 * Checks the home navigation drawer on a fixed 360 by 640 dp screen: the first run opens it, and
 * Back closes it without leaving Home. It also checks that each of the first nine rows closes the
 * drawer and starts the expected screen with its extras. A sliding drawer only moves as frames
 * pass, so every open and close is followed by frames(). A final relaunch checks that the drawer
 * opens by itself only on the first run.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {
    HymnServer server;

    @Before public void up() throws Exception { server = startDevice(); }
    @After public void down() { server.stop(); }

    /** Runs the frames a device would draw, which move a sliding drawer (DrawerLayout.computeScroll). */
    static void frames(DrawerLayout drawer) {
        // Sixty 16 ms steps cover about 960 ms; each step advances the looper clock first, so the
        // scroller sees time pass before computeScroll moves the drawer.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void firstRunOpensDrawerAndEachRowReachesItsScreen() {
        HomeActivity home = firstRun();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        View pane = home.findViewById(R.id.drawerFragment);
        assertTrue("first run opens the drawer", drawer.isDrawerOpen(pane));
        // With the drawer open, Back must close it, and isFinishing below shows that Home stayed
        // open.
        home.onBackPressed();
        frames(drawer);
        assertFalse("Back closes the open drawer", drawer.isDrawerOpen(pane));
        assertFalse(home.isFinishing());
        // Row labels are read from the laid-out child views, so each row must be on screen when
        // checked.
        ListView menu = home.findViewById(R.id.menuList);
        // Rows 0-8 (row 9, Exit, ends the process): screen and what it is asked to show.
        Class<?>[] screens = {HistoryActivity.class, HistoryActivity.class, DoctrineActivity.class,
                AssemblyActivity.class, UpdateActivity.class, DetailsActivity.class,
                DonateActivity.class, DetailsActivity.class, SettingsActivity.class};
        String[] labels = {"Favourites", "History", "TAC Doctrine", "Search Assembly", "Update Hymns",
                "Credit", "Donate", "About", "Settings", "Exit"};
        // Ten rows but only nine entries in screens, so the loop stops before Exit.
        assertEquals(10, menu.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // Each click closes the drawer, so it is reopened and settled before every row is read
            // and tapped.
            drawer.openDrawer(pane);
            frames(drawer);
            assertEquals(labels[i], ((TextView) menu.getChildAt(i).findViewById(R.id.text1)).getText());
            shadowOf(menu).performItemClick(i);
            frames(drawer);
            assertFalse(labels[i] + " closes the drawer", drawer.isDrawerOpen(pane));
            // getNextStartedActivity removes the intent from the queue, so each pass sees only the
            // start caused by its own click.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(labels[i], screens[i].getName(), next.getComponent().getClassName());
            // Rows 0 and 1 open the same activity and differ only in menuType: 112 for Favourites,
            // 106 for History.
            if (i == 0)
                assertEquals(112, next.getIntExtra("menuType", 106));
            if (i == 1)
                assertEquals(106, next.getIntExtra("menuType", 106));
            if (i == 3)
                assertEquals("search_assembly", next.getStringExtra("fragment_id"));
            if (i == 4)
                assertEquals("update", next.getStringExtra("fragment_id"));
            if (i == 5)
                assertTrue(next.getBooleanExtra("blnCredit", false));
            if (i == 7)
                assertTrue(next.getBooleanExtra("blnAbout", false));
        }
        // Opened once: the next start of Home leaves it closed.
        home.finish();
        // A new HomeActivity built after finish acts as the next start of the app.
        HomeActivity again = org.robolectric.Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertFalse(((DrawerLayout) again.findViewById(R.id.drawerLayout))
                .isDrawerOpen(again.findViewById(R.id.drawerFragment)));
    }
}
