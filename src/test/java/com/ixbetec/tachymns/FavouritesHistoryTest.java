/*
 * Exercises the favourites and history lists, both shown by HistoryActivity and reached from
 * drawer rows 0 and 1. Hymns are opened through DetailsTest's open helper and favourited with the
 * heart button. The lists are read back as hymn numbers. The tests check newest-first order,
 * removal, and that reopening a hymn moves it to the front instead of adding it again.
 */
package com.ixbetec.tachymns;

import static com.ixbetec.tachymns.DetailsTest.*;
import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import hymnserver.HymnServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavouritesHistoryTest {
	HymnServer server;
	HomeActivity home;

	@Before
	public void start() throws Exception { server = startDevice(); home = firstRun(); }

	@After
	public void stop() { server.stop(); }

	/** Taps a drawer entry and returns the screen it opens. */
	HistoryActivity drawer(int row) {
		((ListView) home.findViewById(R.id.menuList)).performItemClick(null, row, row);
		return (HistoryActivity) follow(home);
	}

	/**
	 * Returns the placeholder text when the list is empty, otherwise the hymn numbers (cursor
	 * column 1) in list order joined by spaces, for example "5 3".
	 */
	static String shown(HistoryActivity h) {
		TextView empty = h.findViewById(R.id.dummyView);
		if (empty.getVisibility() == View.VISIBLE)
			return empty.getText().toString();
		ListView list = h.findViewById(R.id.historyList);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			s.append(((Cursor) list.getItemAtPosition(i)).getString(1)).append(' ');
		return s.toString().trim();
	}

	static DetailsActivity tap(HistoryActivity h, int row) {
		ListView list = h.findViewById(R.id.historyList);
		// Passes the adapter's item id for that row, as a real tap would.
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		return (DetailsActivity) follow(h);
	}

	static int heart(DetailsActivity d) {
		ImageView heart = d.findViewById(R.id.favouriteButton);
		heart.performClick();
		// The heart's drawable after the click gives the new state: ic_favorite once added,
		// ic_nofavorite once removed.
		return shadowOf(heart.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void heartTogglesFavourites() {
		assertEquals("No favourite hymn yet: tap the heart on a hymn to add it", shown(drawer(0)));
		assertEquals(R.drawable.ic_favorite, heart(open("3", "ENG")));
		assertEquals(R.drawable.ic_favorite, heart(open("5", "YOR")));
		HistoryActivity h = drawer(0);
		assertEquals("Favourite Hymns", h.getTitle().toString());
		// Hymn 5 was added after hymn 3, so it comes first.
		assertEquals("5 3", shown(h));
		DetailsActivity d = tap(h, 0);
		assertEquals("5.  LEAD ME GENTLY, SHEPHERD KIND", title(d));
		assertEquals(R.drawable.ic_nofavorite, heart(d));
		assertEquals("3", shown(drawer(0)));
	}

	@Test
	public void historyNewestFirstWithoutRepeats() {
		assertEquals("No hymn opened yet", shown(drawer(1)));
		open("2", "ENG");
		open("4", "YOR");
		open("2", "ENG");
		open("1", "ENG");
		HistoryActivity h = drawer(1);
		assertEquals("History", h.getTitle().toString());
		// Opening order 2, 4, 2, 1 gives "1 2 4": the second opening of 2 moved it forward instead
		// of listing it twice.
		assertEquals("1 2 4", shown(h));
		assertEquals("4.  FATHER, HEAR US WHEN WE PRAY", title(tap(h, 2)));
		// Opening hymn 4 from the history list counts as a new visit and moves it to the front.
		assertEquals("4 1 2", shown(drawer(1)));
	}
}
