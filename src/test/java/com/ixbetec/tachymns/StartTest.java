/*
 * Robolectric tests of the app's first start, each against the HymnServer that setUp gets from
 * startDevice() and tearDown stops. They check the hymn download into the home list, how many
 * "POST /auth/token" entries the server logs, a stored token date that cannot be read, and the
 * failure and Retry path while tokens are refused.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import java.util.Collections;

/** Start and first-run download. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
     * Counts log entries exactly equal to "POST /auth/token"; getRequests returns a copy, so the
     * count is a snapshot taken at the call.
     */
    private int tokenRequests() {
        return Collections.frequency(server.getRequests(), "POST /auth/token");
    }

    /**
     * Title of the i-th child view; only rows laid out on screen are children, and past them
     * getChildAt returns null, so the call throws.
     */
    static String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.TitleView)).getText().toString();
    }

    @Test
    public void firstRunDownloadsHymnsAndOpensHome() {
        HomeActivity home = firstRun();
        assertTrue(AppPreferences.getInstance().isDatabaseDownloaded());
        RecyclerView list = home.findViewById(R.id.EnglishRecyclerView);
        assertEquals(5, list.getAdapter().getItemCount());
        // First Lines view: the English titles from the server, by title.
        assertEquals("Father, hear us when we pray", row(list, 0));
        assertEquals("Holy Spirit, fill this place", row(list, 1));
        assertEquals(1, tokenRequests());

        // A second download reuses the stored, still valid token.
        AppPreferences.getInstance().putBoolean("databaseDownloaded", false);
        // With the flag cleared, firstRun is expected to download again; the count below shows
        // that pass asked for no new token.
        firstRun();
        assertEquals(1, tokenRequests());
    }

    @Test
    public void hymnSentWithoutDetailsLeavesTheOthersToLoad() {
        // From here hymn 4 is served with no hymnDetail array, in the full list too; only that
        // hymn may be dropped, so four rows remain.
        server.removeHymnDetail(4);
        HomeActivity home = firstRun();
        assertEquals(4, ((RecyclerView) home.findViewById(R.id.EnglishRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void tokenDates() {
        // An unreadable stored date counts as expired: a new token is asked for.
        AppPreferences.getInstance().init(RuntimeEnvironment.getApplication());
        AppPreferences.getInstance().putSecureString("valid_to", "tomorrow");
        firstRun();
        assertEquals(1, tokenRequests());

        Calendar start = Calendar.getInstance();
        // The clone holds the same instant as start, so the two dates differ by exactly one hour
        // whenever the test runs.
        Calendar hourLater = (Calendar) start.clone();
        hourLater.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(-1, AppUtils.DateUtil.getDifference(start, hourLater, 6));
    }

    @Test
    public void refusedTokenShowsErrorAndRetryAsksAgain() {
        // While set, the server answers both /auth/token and any Bearer-token request with 401
        // (see HymnServer.isTokenValid).
        server.setRefuseTokens(true);
        Activity download = follow(launch());
        TextView status = download.findViewById(R.id.progressStatus);
        idleUntil(() -> "An Error Occur".contentEquals(status.getText()));
        assertEquals(View.VISIBLE, download.findViewById(R.id.RetryButton).getVisibility());
        assertEquals(View.VISIBLE, download.findViewById(R.id.CancelButton).getVisibility());
        assertNotEquals(View.VISIBLE, download.findViewById(R.id.downloadProgressBar).getVisibility());
        assertNull(shadowOf(download).peekNextStartedActivity());
        int asked = tokenRequests(); // Volley itself retries a refusal once

        server.setRefuseTokens(false);
        download.findViewById(R.id.RetryButton).performClick();
        idleUntil(() -> shadowOf(download).peekNextStartedActivity() != null);
        // Compared with the count saved before Retry rather than a fixed number, since the refused
        // attempts may number more than one.
        assertTrue(tokenRequests() > asked);
        assertTrue(follow(download) instanceof HomeActivity);
        // The download screen, left behind Home, swaps its bar for Cancel/Retry (showRetryControls).
        assertNotEquals(View.VISIBLE, download.findViewById(R.id.downloadProgressBar).getVisibility());
    }
}
