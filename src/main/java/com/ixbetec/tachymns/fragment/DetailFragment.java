/*
 * Shows one hymn and plays its tunes. loadHymn looks up the hymn by provider _id to get its number
 * and tune count, then fetches that number's details row in the chosen language and renders it as
 * HTML in the WebView. The same call keeps a plain copy for sharing and updates the history, the
 * favourite icon and the daily share counter in AppPreferences. A tune plays from a local file
 * when one exists; otherwise it streams with prepareAsync, and the fragment acts as the player's
 * prepared, error and completion listener. The menu's next and previous actions and the language
 * radio each reload through loadHymn, while isPlaying decides whether the play button starts or
 * stops.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;

import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.UpdateActivity;
import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;

public class DetailFragment extends Fragment implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Set in onAttach only when the context is an Activity; the loaders, DownloadManager, toasts
	 * and the update intent all use it.
	 */
	private Activity activity;
	/**
	 * "ENG" or another language code; read from the arguments, replaced by languageListener and
	 * passed to every loadHymn call.
	 */
	private String version;
	/**
	 * The strno of the hymn on screen, overwritten by each loadHymn; it keys the history,
	 * favourites and tune file names.
	 */
	private String hymnNumber;
	/**
	 * Provider _id of the hymn on screen; next and previous change it only after loadHymn returns.
	 */
	private int currentIndex;
	private int hymnCount;
	private boolean dualPane;
	private TextView titleView;
	private WebView webView;
	private MediaPlayer mediaPlayer;

	private ImageView playButton;
	private ImageView favouriteButton;
	private ImageView shareButton;
	private RadioButton englishRadio;
	private RadioButton tuneOneRadio;
	private RadioButton tuneTwoRadio;
	private RadioButton tuneThreeRadio;
	private RadioGroup tuneRadioGroup;
	/**
	 * Tune number 1 to 3, used as the file-name suffix in playTune.
	 */
	private int selectedTune = 1;
	/**
	 * Both set by playTune and read later in onPrepared to decide whether to download what was
	 * streamed.
	 */
	private String tuneUrl;
	private String tuneFileName;
	private TextView statusView;
	
	/**
	 * Built by loadHymn as the page without its style and bottom padding, prefixed with the title.
	 */
	private String shareHtml;
	private boolean isPlaying;
	private boolean isFavourite;

	private AppPreferences prefs;
	
	/**
	 * Reloads the same _id in the other language; only englishRadio's state counts, so any other
	 * checked button yields "YOR".
	 */
	private RadioGroup.OnCheckedChangeListener languageListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			version = (englishRadio.isChecked())?"ENG":"YOR";
			loadHymn(currentIndex, version);
		}
	};

	/**
	 * Records the tune and releases any playing one, so the next press of play fetches the newly
	 * chosen file.
	 */
	private RadioGroup.OnCheckedChangeListener tuneListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(tuneOneRadio.isChecked()){
				selectedTune = 1;
			}
			else if(tuneTwoRadio.isChecked()){
				selectedTune = 2;
			}
			else if(tuneThreeRadio.isChecked()){
				selectedTune = 3;
			}

			stopPlayback();
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.playButton:
					playTune();
					return;
				case R.id.favouriteButton:
					// The icon flips first because toggleFavouriteIcon reads isFavourite before
					// setFavourite changes it.
					toggleFavouriteIcon();
					setFavourite(!isFavourite);
					return;
				case R.id.shareButton:
					shareHymn();
					return;
				case R.id.updateButton:
					Intent intent = new Intent();
					intent.setClass(activity, UpdateActivity.class);
					intent.putExtra("fragment_id", "update");
					// Sends the current number and language, which after navigation may differ
					// from the fragment's arguments.
					intent.putExtra("hymn_number", hymnNumber);
					intent.putExtra("hymn_version", version);
					intent.putExtra("dual_pane", dualPane);
					startActivity(intent);
					return;
				default:
					return;
			}
		}
	};
	
	/**
	 * Runs both CursorLoaders synchronously with loadInBackground and takes the first row of each;
	 * the details query is ordered by strtitle.
	 */
	private void loadHymn(int index, String version) {
		String where = "_id = "+index;
		CursorLoader loader = new CursorLoader(activity, HymnsProvider.hymnsUri, HymnsProvider.hymnsProjection, where, null, BaseColumns._ID);
		Cursor cursor = loader.loadInBackground();
		cursor.moveToFirst();
		hymnNumber = cursor.getString(cursor.getColumnIndex("strno"));

		where = "strno = '"+hymnNumber+"' AND strlanguage='"+version+"'";
		// The body colour comes from a resource; the share copy later removes this exact style
		// string, so the two must stay identical.
		String htmlString ="<html><head><style type='text/css'>body{color: "+getResources().getString(R.string.web_view_fore_colour)+";}</style></head><body>";
		loader = new CursorLoader(activity, HymnsProvider.detailsUri, HymnsProvider.detailsProjection, where, null, "strtitle");
		Cursor detailsCursor = loader.loadInBackground();
		detailsCursor.moveToFirst();
		
		String BibleText = "";
		String HymnBody = "";
		
		// For strno "12" and title "Abide" this gives "12.  ABIDE"; Locale.US keeps the
		// upper-casing independent of the device locale.
		String hymn_display = detailsCursor.getString(detailsCursor.getColumnIndex("strno")) + ".  " +
							  detailsCursor.getString(detailsCursor.getColumnIndex("strtitle")).toUpperCase(Locale.US);
		this.titleView.setText(hymn_display);
		
		htmlString+="<p style='font-style:italic; text-align:center'>";
		BibleText = detailsCursor.getString(detailsCursor.getColumnIndex("strbibletext"));
		htmlString+= BibleText;
		htmlString+="</p>";

		HymnBody = detailsCursor.getString(detailsCursor.getColumnIndex("strbody"));
		if(HymnBody != null)
			htmlString+= HymnBody.replace("<html>", "").replace("</html>", "").replace("color: Black", "");
		
		// Adds space below the text; the share copy drops it.
		htmlString+="<p style='padding-bottom:30px'></p>";
		
		htmlString+="</body></html>";
		
		shareHtml = "<p>"+titleView.getText()+"</p>"+htmlString.replace("<style type='text/css'>body{color: "+getResources().getString(R.string.web_view_fore_colour)+";}</style>", "").replace("<p style='padding-bottom:30px'></p>", "");
		
		webView.loadDataWithBaseURL(null,htmlString, "text/html", "utf-8", null);
		// The tune count comes from the first query's row, not the details row.
		int count = cursor.getInt(cursor.getColumnIndex("tune"));
		showTuneButtons(count);
		cursor.close();
		detailsCursor.close();
		
		// Move this hymn to the front of the history list
		String hymnNo = " "+hymnNumber+" ";
		String currentHistory = prefs.getHistory();
		String currentFavs = prefs.getFavourite();
		
		if (currentHistory.length()!=0)
		{
			if(currentHistory.indexOf(hymnNo)>-1)
			{
				currentHistory = currentHistory.replace(hymnNo, "");
				// Removal from the middle leaves a double comma: " 3 , 12 , 5 " becomes " 3 ,, 5 "
				// and then " 3 , 5 ".
				currentHistory = currentHistory.replace(",,", ",");
				if (currentHistory.startsWith(","))
				{
					currentHistory = currentHistory.substring(1);
				}
			}
			if (!currentHistory.trim().equals(""))
			{
				currentHistory = hymnNo + "," + currentHistory;
			}
			else{
				currentHistory = hymnNo;
			}
		}
		else{
			currentHistory = hymnNo;
		}
		prefs.putString("historyString", currentHistory);
		// Favourites use the same padded format, so contains matches whole numbers only.
		this.isFavourite = (currentFavs.contains(hymnNo))? true : false;
		if(isFavourite){
			this.favouriteButton.setImageResource(R.drawable.ic_favorite);
		}
		else{
			this.favouriteButton.setImageResource(R.drawable.ic_nofavorite);
		}
		
		
		AppUtils.log("Last Share Date: "+prefs.getLastShareDay());
		AppUtils.log(("Today Date: "+Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
		
		// Reset the daily share counter on a new day
		if(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != prefs.getLastShareDay())
		{
			prefs.putInt("LastShareDay", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
			prefs.putInt("ShareCount", 0);
		}
		// Three shares a day is the limit; shareHymn checks it again because the button's state is
		// only refreshed here.
		if (prefs.getShareCount() >= 3)
		{
			this.shareButton.setVisibility(View.GONE);
		}
		else{
			this.shareButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Makes the TACHymns folder under the external storage root and queues a download there over
	 * wifi or mobile data, not roaming, hidden from the downloads list. The id is only logged, so
	 * isTuneDownloaded notices the file once it exists.
	 */
	private void downloadTune(String url, String filename)
	{
		File mydir = null;
	    String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/TACHymns/";
		mydir = new File(path);
		if (!mydir.exists())
		{
			boolean success = mydir.mkdirs();
			Log.e("TACHymn", "directory " + success);
		}
		Uri nUrl = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(nUrl);
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(filename);
		request.setDescription("Downloading a tune");
		request.setVisibleInDownloadsUi(false);
		request.setDestinationUri(Uri.fromFile(new File(mydir, filename)));
		
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = manager.enqueue(request);
		AppUtils.log(id+"");
	}
	
	/**
	 * Maps a strno to its _id, taking the lowest _id when several rows match.
	 */
	private int getIdByNumber(String no)
	{
		String where = "strno = '"+no+"'";
		CursorLoader loader = new CursorLoader(activity, HymnsProvider.hymnsUri, HymnsProvider.hymnsProjection, where, null, BaseColumns._ID);
		Cursor cursor = loader.loadInBackground();
		if(cursor !=null)
			cursor.moveToFirst();
		int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
		cursor.close();
		return id;
	}
	
	/**
	 * Uses the same folder as downloadTune and playTune; true only for an existing regular file.
	 */
	private boolean isTuneDownloaded(String filename)
	{
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/TACHymns/"+filename;
		File mydir = new File(path);
		return (mydir.exists() && mydir.isFile());
	}

	/**
	 * Hides every child and then shows the first count buttons; 1 and 2 show those, while any
	 * other value, 0 included, shows all three. The checked tune is left unchanged.
	 */
	private void showTuneButtons(int count)
	{
		for (int i = 0; i < tuneRadioGroup.getChildCount(); i++){
			tuneRadioGroup.getChildAt(i).setVisibility(View.GONE);
		}
		if(count == 1){
			tuneOneRadio.setVisibility(View.VISIBLE);
		}
		else if(count == 2){
			tuneOneRadio.setVisibility(View.VISIBLE);
			tuneTwoRadio.setVisibility(View.VISIBLE);
		}
		else{
			tuneOneRadio.setVisibility(View.VISIBLE);
			tuneTwoRadio.setVisibility(View.VISIBLE);
			tuneThreeRadio.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Removes any existing entry, then for true prepends the number, reusing hymnNo to hold the
	 * result. Removing 9 from " 9 , 7 " gives ", 7 " and then " 7 "; adding 9 to an empty list
	 * stores " 9 ".
	 */
	private void setFavourite(boolean valueToSet)
	{
		String currentFavs = prefs.getFavourite();
		String hymnNo = " "+hymnNumber+" ";
		if(currentFavs.indexOf(hymnNo)>-1)
		{
			currentFavs = currentFavs.replace(hymnNo, "");
			currentFavs = currentFavs.replace(",,", ",");
			if (currentFavs.startsWith(","))
			{
				currentFavs = currentFavs.substring(1);
			}
		}
		if (valueToSet)
		{
			if(!currentFavs.trim().equals(""))
			{
				hymnNo = hymnNo + "," + currentFavs;
			}
		}
		else{
			hymnNo = currentFavs;
		}
		isFavourite = valueToSet;
		prefs.putString("favouriteString", hymnNo);
	}
	
	/**
	 * Consuming every long click keeps the page from opening selection or a context menu.
	 */
	private void setupWebView()
	{
		this.webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
	    this.webView.setLongClickable(false);
	    this.webView.setHapticFeedbackEnabled(false);
	}

	/**
	 * Releases the player rather than stopping it: one still buffering cannot be stopped, and each
	 * play builds a new one.
	 */
	private void stopPlayback()
	{
		if(mediaPlayer != null)
		{
			mediaPlayer.release();
			resetPlayButton();
		}
	}
	
	/**
	 * At hymnCount it shows the last-hymn notice and stays put; without an activity the notice is
	 * skipped, and the nextIndex bound check stops the move instead.
	 */
	private void nextHymn()
	{
		if(currentIndex == hymnCount && getActivity() != null)
		{
 			AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.last_hymn_notice));
			return;
		}
		int nextIndex = currentIndex + 1;
		if (nextIndex <= hymnCount)
		{
			loadHymn(nextIndex, version);
			currentIndex = nextIndex;
		}
	}
	
	/**
	 * Hymn "12" with tune 2 gives the file "12_2.mp3". A local file is prepared and started
	 * synchronously, and a remote one is started in onPrepared. Pressing again while isPlaying is
	 * true releases the player.
	 */
	private void playTune()
	{
		tuneUrl = "https://hymnhost.example/downloads/tachymntunes/"+hymnNumber+"_"+selectedTune+".mp3";
		tuneFileName = hymnNumber+"_"+selectedTune+".mp3";
		
		if(!isPlaying)
		{
			// A new player each time, since a released one cannot be reused.
			mediaPlayer = new MediaPlayer();
			if(isTuneDownloaded(tuneFileName))
			{
				try {
					String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/TACHymns/"+tuneFileName;
					// The stop icon is shown before preparing so that a failure falls into the
					// catch, which restores the play icon.
					showPlayingState();
					mediaPlayer.setOnErrorListener(this);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setDataSource(filePath);
					mediaPlayer.prepare();
					mediaPlayer.start();
					statusView.setText(getResources().getString(R.string.playing_text));
				}catch (Exception e) {
					Log.e("TACHymns", "Media Player: "+e.getMessage());
					resetPlayButton();
				}
			}
			else {
				if (AppUtils.isNetworkAvailable(activity))
				{
					try {
						showPlayingState();
						statusView.setText(getResources().getString(R.string.buffering_text));
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnPreparedListener(this);
						mediaPlayer.setOnErrorListener(this);
						mediaPlayer.setDataSource(tuneUrl);
						// Returns at once, and onPrepared starts playback once enough has
						// buffered.
						mediaPlayer.prepareAsync();
						mediaPlayer.setOnCompletionListener(this);
					}catch (Exception e) {
						AppUtils.log(e.getMessage());
					}
				}
				else{
					Toast.makeText(activity, "It seems you don't have Internet connection", Toast.LENGTH_LONG).show();
				}
			}
		}
		else{
			mediaPlayer.release();
			resetPlayButton();
		}
	}
	
	/**
	 * Shared by stop, completion and error to restore the play icon, clear the status and clear
	 * isPlaying.
	 */
	private void resetPlayButton()
	{
		try {
			playButton.setImageResource(R.drawable.ic_action_play);
			statusView.setText("");
			isPlaying = false;
		} catch (Exception e) {
			Log.e("tachymns", "Play Error");
		}
	}
	
	/**
	 * Sends the text of shareHtml through a chooser and counts the share once the chooser is
	 * launched, whether or not anything is sent.
	 */
	private void shareHymn()
	{
		if(prefs.getShareCount() >= 3)
		{
			AppUtils.showSnackbar(shareButton, "Daily Share Limit of 3 exceeded. Please try again tomorrow");
			return;
		}
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "TAC Hymns");
		sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(shareHtml).toString());
		sendIntent.setType("text/html");
	    startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
		int count = prefs.getShareCount();
	    prefs.putInt("ShareCount", count+1);
	}
	
	private void showPlayingState()
	{
		try {
			this.playButton.setImageResource(R.drawable.ic_action_stop);
			isPlaying = true;
		} catch (Exception e) {
			Log.e("tachymns", "Play Error");
		}
	}
	
	/**
	 * Shows the opposite of isFavourite, so it must run before setFavourite flips that flag.
	 */
	private void toggleFavouriteIcon()
	{
		if(isFavourite){
			this.favouriteButton.setImageResource(R.drawable.ic_nofavorite);
		}
		else{
			this.favouriteButton.setImageResource(R.drawable.ic_favorite);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Releases the player so audio does not continue after the fragment leaves the screen.
		stopPlayback();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View detailsView = inflater.inflate(R.layout.fragment_detail_layout, container, false);

		playButton = detailsView.findViewById(R.id.playButton);
		favouriteButton = detailsView.findViewById(R.id.favouriteButton);
		shareButton = detailsView.findViewById(R.id.shareButton);
		ImageView updateButton = detailsView.findViewById(R.id.updateButton);
		tuneOneRadio = detailsView.findViewById(R.id.tuneOneRadio);
		tuneTwoRadio = detailsView.findViewById(R.id.tuneTwoRadio);
		tuneThreeRadio = detailsView.findViewById(R.id.tuneThreeRadio);
		playButton.setOnClickListener(clickListener);
		favouriteButton.setOnClickListener(clickListener);
		shareButton.setOnClickListener(clickListener);
		updateButton.setOnClickListener(clickListener);
		tuneRadioGroup = detailsView.findViewById(R.id.tuneRadioGroup);
		tuneRadioGroup.setOnCheckedChangeListener(tuneListener);
		statusView = detailsView.findViewById(R.id.statusMessage);

		titleView = detailsView.findViewById(R.id.lblTitle);
		webView = detailsView.findViewById(R.id.lblDisplay);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setBackgroundColor(Color.TRANSPARENT);

	    // The "index" argument is not used here; currentIndex is resolved from the number with
	    // getIdByNumber.
	    version = getArguments().getString("hymn_version");
		hymnNumber = getArguments().getString("no");
		this.dualPane = getArguments().getBoolean("mDualPane");
		currentIndex = getIdByNumber(hymnNumber);
		// Fixed upper bound that nextHymn checks.
		hymnCount = 1105;
		prefs = AppPreferences.getInstance();
		// Must come before loadHymn, which reads and writes history, favourites and share counts.
		prefs.init(getActivity());
		setupWebView();
		loadHymn(currentIndex, version);
		return detailsView;
	}
	
	@Override
	public void onAttach(android.content.Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			this.activity = (Activity) context;
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.details_menu, menu);  
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The radio's action view is looked up after each menu preparation, so englishRadio always
		// refers to the current menu's button.
		menu.findItem(R.id.action_version_radio).setVisible(true);
		RadioGroup radioVersionGroup = menu.findItem(R.id.action_version_radio).getActionView().findViewById(
                R.id.actionbar_radio_version);
		englishRadio = menu.findItem(R.id.action_version_radio).getActionView().findViewById(
				R.id.radio_button_english);
		RadioButton yorubaRadio = menu.findItem(R.id.action_version_radio).getActionView().findViewById(
                R.id.radio_button_yoruba);
		// The radio shows the language on screen, which the radio itself may have changed since the
		// arguments were written; re-checking it triggers no reload.
		if(version!=null){
			if(version.equals("ENG"))
				englishRadio.setChecked(true);
			else
				yorubaRadio.setChecked(true);
		}
		radioVersionGroup.setOnCheckedChangeListener(languageListener);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.action_next)
		{
			nextHymn();
			return true;
		}
		if(item.getItemId() == R.id.action_previous)
		{
			previousHymn();
			return true;
		}
		// Returns false for other items so the host can handle them.
		return false;
	}

	/**
	 * Stops at _id 1 with a notice; when there is no activity the notice is skipped and index 0 is
	 * still accepted by the bound check.
	 */
	private void previousHymn() {
		if(currentIndex == 1 && getActivity() != null)
		{
			AppUtils.showSnackbar(getActivity().findViewById(android.R.id.content), getResources().getString(R.string.first_hymn_notice));
			return;
		}
		int prevIndex = currentIndex - 1;
		if (prevIndex >= 0 )
		{
			loadHymn(prevIndex, version);
			currentIndex = prevIndex;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the menu callbacks above are never called.
		setHasOptionsMenu(true);
	}
	
	/**
	 * Returns the creation argument, 0 if absent, not the hymn navigated to since; getVersion
	 * likewise returns the original language.
	 */
	public int getIndex()
	{
		return getArguments().getInt("index", 0);
	}
	
	public String getVersion()
	{
		return getArguments().getString("hymn_version");
	}
	
	/**
	 * These keys must match those read in onCreateView and the getters.
	 */
	public static DetailFragment newInstance(int index, String no,
			boolean dualPane, String version) {
		DetailFragment f = new DetailFragment();

		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("no", no);
		args.putBoolean("mDualPane", dualPane);
		args.putString("hymn_version", version);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		resetPlayButton();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		try {
			Toast.makeText(activity, "Error occurred while playing Tune", Toast.LENGTH_LONG).show();
			resetPlayButton();
		}catch (Exception e) {
			AppUtils.log("Play Error");
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			mp.start();
			statusView.setText(getResources().getString(R.string.playing_text));
			if(!isTuneDownloaded(tuneFileName) && prefs.isAutoDownloadTune())
			{
				downloadTune(tuneUrl, tuneFileName);
			}
		} catch (Exception e) {
			Log.e("tachymns", e.getMessage());
		}
		
	}
}
