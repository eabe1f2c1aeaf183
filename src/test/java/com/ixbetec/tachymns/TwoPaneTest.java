/*
 * Robolectric tests under large-land qualifiers, where HomeActivity shows a details pane beside
 * the hymn list: a chosen hymn or menu page must fill the fragment in R.id.details, read through
 * pane(), instead of starting a new screen, and the chosen hymn must stay there across pause and
 * resume.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.fragment.AboutFragment;
import com.ixbetec.tachymns.fragment.DetailFragment;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large-land")
public class TwoPaneTest {
    HymnServer server;

    @Before public void up() throws Exception { server = startDevice(); }
    @After public void down() { server.stop(); }

    @Test
    public void hymnAboutAndCreditsOpenInThePaneBesideTheList() {
        HomeActivity home = firstRun();
        RecyclerView list = home.findViewById(R.id.EnglishRecyclerView);
        ListView menu = home.findViewById(R.id.menuList);
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.TitleView)).getText().toString();
        list.getChildAt(0).performClick();
        idleUntil(() -> pane(home) instanceof DetailFragment);
        // getNextStartedActivity also takes the intent off Robolectric's queue, so each later
        // check sees only screens started since.
        assertNull("no new screen", shadowOf(home).getNextStartedActivity());
        TextView title = pane(home).getView().findViewById(R.id.lblTitle);
        // Upper-cased and matched with contains, as the pane's title may add the hymn number and
        // change case.
        assertTrue(title.getText().toString().toUpperCase().contains(first.toUpperCase()));

        String[][] pages = {{"7", "hymns@example.com"}, {"5", "https://github.com/google/volley"}};
        for (String[] p : pages) {
            shadowOf(menu).performItemClick(Integer.parseInt(p[0]));
            idleUntil(() -> pane(home) instanceof AboutFragment);
            assertNull(shadowOf(home).getNextStartedActivity());
            TextView text = pane(home).getView().findViewById(R.id.lblAbout);
            assertTrue(text.getText().toString().contains(p[1]));
            // A hymn chosen now replaces the page, even the one shown before it.
            list.getChildAt(0).performClick();
            // Back to a hymn before the next page, so the next wait sees an AboutFragment replace
            // a DetailFragment rather than the previous page still shown.
            idleUntil(() -> pane(home) instanceof DetailFragment);
        }
    }

    @Test
    public void chosenHymnStaysInThePaneWhenHomeResumes() {
        // A fresh HomeActivity after the first run is expected to open with a DetailFragment
        // already in the pane.
        firstRun().finish();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        idleUntil(() -> pane(home) instanceof DetailFragment);
        ((RecyclerView) home.findViewById(R.id.EnglishRecyclerView)).getChildAt(2).performClick();
        idleUntil(() -> ((DetailFragment) pane(home)).getIndex() == 2);
        controller.pause().resume();
        idleUntil(() -> true);
        // Row 2, clicked above, must still be shown after pause and resume, not the hymn shown on
        // start.
        assertEquals(2, ((DetailFragment) pane(home)).getIndex());
    }

    /**
     * Null while the details container holds no fragment.
     */
    static Fragment pane(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.details);
    }
}
