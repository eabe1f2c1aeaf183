/*
 * Covers sharing and tunes on the hymn details screen. Sharing starts a chooser carrying the hymn
 * text, at most three times a day, tracked by the LastShareDay value in AppPreferences. Tunes
 * stream through MediaPlayer from the TUNES location, can be queued to DownloadManager into
 * TACHymns on external storage, and a stored file plays with no new download. ShadowMediaPlayer
 * only plays sources registered with device(), and a second click on play stops playback and
 * clears the status.
 */
package com.ixbetec.tachymns;

import static com.ixbetec.tachymns.DetailsTest.*;
import static launcher.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixbetec.tachymns.util.AppPreferences;

import hymnserver.HymnServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ShareTuneTest {
	/**
	 * Base location of the tune files; a file is named by hymn and tune number, as in 1_1.mp3.
	 */
	static final String TUNES = "https://hymnhost.example/downloads/tachymntunes/";
	HymnServer server;

	@Before
	public void start() throws Exception { server = startDevice(); firstRun(); }

	@After
	public void stop() { server.stop(); }

	static void device(String source) {
		// ShadowMediaPlayer has no media info for unregistered sources; this registers one lasting
		// 60000 ms with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	static String play(DetailsActivity d) {
		d.findViewById(R.id.playButton).performClick();
		// The condition is already true, so this only lets queued work run before the status is
		// read.
		idleUntil(() -> true);
		return ((TextView) d.findViewById(R.id.statusMessage)).getText().toString();
	}

	static ShadowDownloadManager downloads(DetailsActivity d) {
		return shadowOf((DownloadManager) d.getSystemService(DownloadManager.class));
	}

	@Test
	public void sharesThreeTimesADay() {
		DetailsActivity d = open("2", "ENG");
		View share = d.findViewById(R.id.shareButton);
		// Clears starts left over from opening the screen, so the first getNextStartedActivity
		// below returns the share chooser.
		shadowOf(d).clearNextStartedActivities();
		for (int i = 0; i < 3; i++) {
			share.performClick();
			Intent chooser = shadowOf(d).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			// The chooser wraps the share intent, whose text holds the upper-cased title, a
			// scripture reference and the body.
			String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
			assertTrue(text, text.contains("2. WE GIVE YOU THANKS, O FATHER") && text.contains("1 Thessalonians 5:18")
					&& text.contains("For bread upon"));
		}
		share.performClick();
		// The fourth share of the day starts nothing and shows a snackbar instead.
		assertNull(shadowOf(d).getNextStartedActivity());
		assertEquals("Daily Share Limit of 3 exceeded. Please try again tomorrow", snack(d));
		// The limit counts across hymns, so once it is reached a newly opened hymn hides its share
		// button.
		assertEquals(View.GONE, open("3", "ENG").findViewById(R.id.shareButton).getVisibility());
		// Storing yesterday's day of year makes the next screen treat today as a fresh day; on the
		// first day of the year this stores 0, which still differs from today's 1.
		AppPreferences.getInstance().putInt("LastShareDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR) - 1);
		assertEquals(View.VISIBLE, open("3", "ENG").findViewById(R.id.shareButton).getVisibility());
	}

	@Test
	public void streamsTuneAndQueuesDownload() {
		DetailsActivity d = open("1", "ENG");
		// Opening a hymn asks for storage permission with request code 112, and the denial is
		// delivered by hand because no system dialog runs.
		assertEquals(112, shadowOf(d).getLastRequestedPermission().requestCode);
		d.onRequestPermissionsResult(112, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The app was not allowed to write to your storage."));
		RadioGroup tunes = d.findViewById(R.id.tuneRadioGroup);
		// Tune radios differ per hymn: hymn 1 has a second tune but no third, hymn 2 has no
		// second, and hymn 3 has a third.
		assertEquals(View.VISIBLE, tunes.getChildAt(1).getVisibility());
		assertEquals(View.GONE, tunes.getChildAt(2).getVisibility());
		tunes = open("2", "ENG").findViewById(R.id.tuneRadioGroup);
		assertEquals(View.GONE, tunes.getChildAt(1).getVisibility());
		tunes = open("3", "ENG").findViewById(R.id.tuneRadioGroup);
		assertEquals(View.VISIBLE, tunes.getChildAt(2).getVisibility());

		// d is still hymn 1's screen; hymns 2 and 3 were only opened to read their radios.
		PreferenceManager.getDefaultSharedPreferences(d).edit().putBoolean("auto_download_tune", true).commit();
		device(TUNES + "1_1.mp3");
		assertEquals("Playing tune…", play(d));
		// With auto download on, playing a streamed tune also queues one download of the same file
		// into TACHymns on external storage.
		assertEquals(1, downloads(d).getRequestCount());
		DownloadManager.Request queued = downloads(d).getRequest(0);
		assertEquals(TUNES + "1_1.mp3", shadowOf(queued).getUri().toString());
		// Both sides are compared as URI paths, so the expected file is converted the same way.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "TACHymns/1_1.mp3").toURI().getPath(),
				shadowOf(queued).getDestination().getPath());
		// A second click stops the tune and clears the status.
		assertEquals("", play(d));

		// With no active network, the next play only reports the missing connection.
		shadowOf((ConnectivityManager) d.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		play(d);
		assertEquals("It seems you don't have Internet connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopWhileBufferingReleasesThePlayer() {
		List<MediaPlayer> players = new ArrayList<>();
		// As on a device, a call the player's state does not allow puts it in error.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// Every player the screen creates is kept so its final state can be checked.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			players.add(player);
		});
		DetailsActivity d = open("1", "ENG");
		device(TUNES + "1_1.mp3");
		d.findViewById(R.id.playButton).performClick();
		// No idling ran after the click, so the player is still preparing.
		assertEquals("Loading tune…", ((TextView) d.findViewById(R.id.statusMessage)).getText().toString());
		// This second click lands during preparation and must stop the player with an empty status
		// and no error toast.
		assertEquals("", play(d));
		assertNull(ShadowToast.getTextOfLatestToast());
		// END is the state after release, so the player was released rather than left preparing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void playsTheStoredTuneFile() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "TACHymns/3_2.mp3");
		file.getParentFile().mkdirs();
		// The file only needs to exist at the stored tune's path; playback goes through the source
		// registered with device.
		file.createNewFile();
		device(file.getAbsolutePath());
		PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putBoolean("auto_download_tune", true).commit();
		DetailsActivity d = open("3", "ENG");
		// Selects tune 2, matching the stored name 3_2.mp3.
		d.findViewById(R.id.tuneTwoRadio).performClick();
		assertEquals("Playing tune…", play(d));
		// Auto download is on, but the tune is already stored, so nothing is queued.
		assertEquals(0, downloads(d).getRequestCount());
		assertEquals("", play(d));
	}
}
