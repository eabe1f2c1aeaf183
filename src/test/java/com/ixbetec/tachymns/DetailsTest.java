/*
 * Robolectric tests of the hymn reading screen: opening a hymn from the home list, stepping with
 * previous and next, and switching language with the toolbar's radio buttons. open builds
 * DetailsActivity directly from intent extras, without going through the home list. title and
 * snack read the heading and the snackbar message. A server from startDevice runs for each test.
 */
package com.ixbetec.tachymns;

import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.RadioButton;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import hymnserver.HymnServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
	HymnServer server;

	@Before
	public void start() throws Exception { server = startDevice(); }

	@After
	public void stop() { server.stop(); }

	/** Opens a hymn with the intent HomeActivity.openHymn builds. */
	static DetailsActivity open(String no, String lang) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
				.putExtra("fragment_id", "details").putExtra("index", 0).putExtra("no", no).putExtra("hymn_version", lang);
		// setup() takes the activity through create, start, resume and visible, so its views and
		// menu exist when it returns.
		return Robolectric.buildActivity(DetailsActivity.class, i).setup().get();
	}

	static String title(Activity d) { return ((TextView) d.findViewById(R.id.lblTitle)).getText().toString(); }

	static String snack(Activity d) {
		// The snackbar's text view exists only while a snackbar is shown, so its appearance ends
		// the wait.
		idleUntil(() -> d.findViewById(R.id.snackbar_text) != null);
		return ((TextView) d.findViewById(R.id.snackbar_text)).getText().toString();
	}

	@Test
	public void readsTheTappedHymn() {
		HomeActivity home = firstRun();
		((RecyclerView) home.findViewById(R.id.EnglishRecyclerView)).getChildAt(0).performClick();
		DetailsActivity d = (DetailsActivity) follow(home);
		assertEquals("4.  FATHER, HEAR US WHEN WE PRAY", title(d));
		// The hymn body is HTML loaded into a WebView, and the shadow keeps the data from the last
		// loadDataWithBaseURL call.
		String page = shadowOf((WebView) d.findViewById(R.id.lblDisplay)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Matthew 7:7") && page.contains("Father, hear us when we pray,<br/>Guide"));
	}

	@Test
	public void languageRadioAndNextPrevious() {
		firstRun();
		DetailsActivity d = open("1", "ENG");
		Menu menu = ((Toolbar) d.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.action_previous, 0);
		// Previous on hymn 1 shows a snackbar and the title stays on hymn 1.
		assertEquals("This is the first hymn", snack(d));
		assertEquals("1.  MORNING LIGHT IS ON THE HILLS", title(d));
		menu.performIdentifierAction(R.id.action_next, 0);
		assertEquals("2.  WE GIVE YOU THANKS, O FATHER", title(d));
		menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_yoruba).performClick();
		// Switching language keeps hymn number 2 and shows its Yoruba text.
		assertEquals("2.  A DUPẸ LỌWỌ RẸ, BABA", title(d));
		menu.performIdentifierAction(R.id.action_previous, 0);
		assertEquals("1.  IMỌLẸ OWURỌ DE", title(d));
		menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_english).performClick();
		assertEquals("1.  MORNING LIGHT IS ON THE HILLS", title(d));

		// A redrawn menu shows the language on screen and keeps it.
		menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_yoruba).performClick();
		d.invalidateOptionsMenu();
		idleUntil(() -> true);
		assertEquals("1.  IMỌLẸ OWURỌ DE", title(d));
		// Fetched from the menu again after the redraw, so the check is on the radio group the
		// menu shows now.
		RadioButton yoruba = menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_yoruba);
		assertTrue(yoruba.isChecked());
		menu.findItem(R.id.action_version_radio).getActionView().findViewById(R.id.radio_button_english).performClick();
		assertEquals("1.  MORNING LIGHT IS ON THE HILLS", title(d));
	}
}
