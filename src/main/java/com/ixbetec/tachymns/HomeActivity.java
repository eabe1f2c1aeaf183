/*
 * Shows the hymn catalogue as two tabbed pages, English and Yoruba, each listing hymns from
 * HymnsProvider either as a flat list sorted by number, first line or chorus, or as an expandable
 * tree grouped by category. The chosen view mode is stored in AppPreferences under viewMenuID:
 * handleMenuAction writes it, and refreshEnglishList and refreshYorubaList read it to rebuild the
 * matching adapter, with loadHymns doing the cursor work for flat lists. A tapped list row goes
 * through openHymn, and a cursor row with its category-list position through onHymnSelected; each
 * updates the details pane beside the list when the layout has one, or else starts
 * DetailsActivity. The toolbar SearchView filters the current tab's list adapter through
 * applyQuery, and switching tabs re-applies or clears the query. The menu, tab and search
 * callbacks read fields assigned in onCreate, so its setup must run before them.
 */
package com.ixbetec.tachymns;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ixbetec.tachymns.apis.HymnItem;
import com.ixbetec.tachymns.apis.HymnListAdapter;
import com.ixbetec.tachymns.apis.HymnTreeAdapter;
import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.fragment.AboutFragment;
import com.ixbetec.tachymns.fragment.AdDialogFragment;
import com.ixbetec.tachymns.fragment.DetailFragment;
import com.ixbetec.tachymns.fragment.EnglishFragment;
import com.ixbetec.tachymns.fragment.HymnDrawerFragment;
import com.ixbetec.tachymns.fragment.YorubaFragment;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeActivity extends AppCompatActivity {
	
	/**
	 * Found in onCreate from the layout; onBackPressed and the search item's expand and collapse
	 * callbacks close it.
	 */
	private HymnDrawerFragment drawerFragment;
	/*list of All english and yoruba Hymns*/
	public HymnListAdapter englishAdapter = null, yorubaAdapter = null;
	/**
	 * Category tree adapters used in mode 104; each refresh in that mode closes the previous
	 * tree's cursors before replacing it.
	 */
	public HymnTreeAdapter englishCategoryAdapter = null, yorubaCategoryAdapter = null;
	/*The searchview at the top*/
	public SearchView searchView;
	EditText searchText;
	
	private TabLayout tabLayout;
	private ViewPager viewPager;
	EnglishFragment englishFragment;
	YorubaFragment yorubaFragment;
	
	public AppPreferences appPreferences;
	SharedPreferences defaultPrefs;

	/*the menu FAB items*/
	ExtendedFloatingActionButton hymnNumberFab, firstLineFab, chorusFab, categoryFab;
	/**
	 * mainFab opens and closes the four menu buttons declared above, and each of those switches to
	 * one view mode.
	 */
	FloatingActionButton mainFab;
	/**
	 * Holds the last position given to openHymn or the _ID read in onHymnSelected; openHymn uses
	 * it as the adapter position.
	 */
	int selectedHymnIndex = 0;
	String searchQueryKey = "searchString";
	String searchViewStateKey = "searchViewState";
	/**
	 * Static, so it outlives a single activity instance; set on each unsuppressed query change,
	 * restored on tab switches in mode 101 and written to the saved state.
	 */
	public static String lastSearchQuery;
	/**
	 * When true, the next onQueryTextChange leaves lastSearchQuery and the filter untouched and
	 * resets the flag, so exactly one change is skipped.
	 */
	boolean suppressQueryChange = false;

	/**
	 * True while the four menu buttons are shown; the main button passes it to animateFabMenu as
	 * forceClose, so a click closes an open menu and opens a closed one.
	 */
	boolean fabMenuOpen = false;
	
	/**
	 * Tracks the tablet mode of the app 
	 */
    public static boolean isTwoPane = false;
    
    /**
     * Detects if the Details are overridden by Popup windows (About, Credits or Donate)
     */
    boolean aboutPending, creditsPending, donatePending;

	/**
	 * Detects if the details window has to be updated
	 */
	boolean detailsNeedRefresh ;
	/**
	 * Queries hymn details for one language synchronously on the calling thread and copies every
	 * row into a HymnItem. viewId picks order and filter: 101 sorts by _ID, 103 sorts by strctitle
	 * and drops rows whose chorus title is empty or the text 'null', and any other value sorts by
	 * strtitle. For example loadHymns("YOR", 103) filters strlanguage='YOR' AND strctitle !='' AND
	 * strctitle !='null', sorted by strctitle. An empty result gives an empty list.
	 */
	private List<HymnItem> loadHymns(String version, int viewId)
	{
		String sort = "strtitle";
		switch(viewId) {
			case 101:
				sort = BaseColumns._ID;
				break;
			case 103:
				sort = "strctitle";
				break;
		}
		String sqlWhere;
		if (viewId == 103) {
			sqlWhere = "strlanguage" + "='" + version + "'" + 
					" AND " + "strctitle" + " !=''" + 
					" AND " + "strctitle" + " !='null'";

		} else
			sqlWhere = "strlanguage" + "='" + version + "'";

		CursorLoader cursorLoader = new CursorLoader(this, HymnsProvider.detailsUri, HymnsProvider.detailsProjection, sqlWhere, null, sort);

	    Cursor c = cursorLoader.loadInBackground();
		List<HymnItem> items = new ArrayList<>();
		if (c.getCount() > 0) {
			c.moveToFirst();
			/* Transform based on title case preference */
			String tTitle = "strtitle", cTitle = "strctitle";
			// title_case is stored as a string: 2 reads the upper-case column expressions, 3 the
			// lower-case ones, and 1 or any other number keeps the plain columns. Each expression
			// is then used as a column name, so the cursor must expose a column under that exact
			// name.
			int val = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("title_case", "1"));
			switch (val) {
			case 2:
				//Upper Case
				tTitle="upper(strtitle)";
				cTitle = "upper(strctitle)";
				break;
				
			case 3:
				//Lower Case
				tTitle="lower(strtitle)";
				cTitle = "lower(strctitle)";
				break;
			case 1:
				default:
				//Normal Case is the default
				break;
			} 
			
			if (c.getCount() > 0) {
				do {
					String num = c.getString(c.getColumnIndex("strno"));
					String t = c.getString(c.getColumnIndex(tTitle));
					String ct = c.getString(c.getColumnIndex(cTitle));
					String b = c.getString(c.getColumnIndex("strbody"));
					String bib = c.getString(c.getColumnIndex("strbibletext"));
					String v = c.getString(c.getColumnIndex("strlanguage"));
					items.add( new HymnItem(num, t, ct, b, bib, v));
				} while (c.moveToNext());
			}
		}
		// The cursor is closed whether or not it had rows; the returned list holds only the copied
		// strings.
		c.close();
		return items;
	}
	
	/**
	 * The page count comes from the tab count, so the tabs must be added before this runs; the
	 * page listener keeps the tab indicator in step with swipes.
	 */
	private void setupViewPager(ViewPager viewPager) {
		HymnPagerAdapter adapter = new HymnPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
		viewPager.setAdapter(adapter);
		viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

	class HymnPagerAdapter extends FragmentPagerAdapter {
		int pageCount;
		HymnPagerAdapter(FragmentManager fm, int pageCount) {
			super(fm);
			this.pageCount = pageCount;
		}

		@Override
		public int getCount() {
			return pageCount;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter hands back an already attached fragment when one exists, such
			// as after recreation, and only calls getItem otherwise; capturing the result here
			// keeps englishFragment and yorubaFragment pointing at the fragments actually shown.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			switch (position) {
				case 0:
					englishFragment = (EnglishFragment) fragment;
					break;
				case 1:
					yorubaFragment= (YorubaFragment) fragment;
					break;
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			// Position 1 gives the Yoruba page; every other position falls back to English.
			switch (position) {
			case 1:
				return new YorubaFragment();
			default:
				return new EnglishFragment();
			}
		}
	}

	/**
	 * Typing updates lastSearchQuery and filters; submitting filters again with the full text but
	 * leaves lastSearchQuery unchanged.
	 */
	private SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextChange(String newText) {
			if (!suppressQueryChange){
				lastSearchQuery = newText;
				applyQuery( newText);        	
			} else {
				suppressQueryChange = false;
			}
			return true;
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			applyQuery( query);
			return true;
		}
	};
	
	/**
	 * Passes the tapped row's adapter position straight to openHymn.
	 */
	private HymnListAdapter.HymnViewHolder.OnItemClickListener itemClickListener 
	= new HymnListAdapter.HymnViewHolder.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			openHymn(position);
		}
	};

	/**
	 * Filters whichever tab is showing, page 0 English and any other page Yoruba; if that tab's
	 * list adapter has not been built yet the query is dropped. detailsNeedRefresh is set so the
	 * next two-pane selection rebuilds the details pane even for the same index.
	 */
	private void applyQuery(String query) {
		HymnListAdapter fa = null;
		if (viewPager.getCurrentItem()==0 ){
			if (englishAdapter==null)
				return;
			fa = englishAdapter;
		}else{
			if (yorubaAdapter==null)
				return;
			fa = yorubaAdapter;
		}
		fa.getFilter().filter(query);
		detailsNeedRefresh = true;
	}
	   
	/**
	 * Keeping the screen on applies only in the two-pane layout; single pane or false clears the
	 * flag.
	 */
	private void setKeepScreenOn(boolean enabled) {
		if (isTwoPane && enabled) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}	
	}

	/**
	 * Orientation preference values: 1 sensor, 2 portrait, 3 landscape; any other number leaves
	 * the requested orientation as it is.
	 */
	private void applyOrientation(int val) {
		switch (val) {
		case 2:
			//Portrait
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case 3:
			//Landscape
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 1:
			//Sensor
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			break;
		default:
			break;
		} 
	}

	
	private void openDoctrine() {
		Intent doctrineActivity = new Intent(this, DoctrineActivity.class);
		startActivity(doctrineActivity);
	}

	/**
	 * Passes the details of a Hymn (when selected) to DetailsActivity for
	 * processing
	 * 
	 * @param c
	 *            the cursor containing the selected Cursor
	 * @param listPosition
	 *            the selected row's flat position in the category list
	 */
	public void onHymnSelected(Cursor c, int listPosition) {
		// The row's _ID serves both as the remembered selection and as the index handed to the
		// details screen.
		selectedHymnIndex = c.getInt(c.getColumnIndex(BaseColumns._ID));
		ExpandableListView listView;
		if (viewPager.getCurrentItem() == 0) {
			/*english hymn*/
			if (englishFragment == null){
				englishFragment = new EnglishFragment ();
			}
			listView = englishFragment.getExpandListView();
		} else {
			/*yoruba hymn*/
			if (yorubaFragment == null){
				yorubaFragment = new YorubaFragment ();
			}
			listView = yorubaFragment.getExpandListView();
		}
		
		int index = c.getInt(c.getColumnIndex(BaseColumns._ID));
		
		// Two-pane checks the row and updates the details pane in place; single pane opens
		// DetailsActivity with the index, the hymn number and ENG or YOR from the current tab.
		if (isTwoPane) {
			listView.setItemChecked(listPosition, true);
			// While any of the three flags is set the pane is replaced unconditionally, skipping
			// the DetailFragment cast below, which would fail while an AboutFragment occupies the
			// pane; all three flags are then cleared.
			if (aboutPending || creditsPending || donatePending) {
				/*Override details fragment*/
				DetailFragment details = DetailFragment.newInstance(index, c.getString(c.getColumnIndex("strno")), isTwoPane , viewPager.getCurrentItem() != 0 ? "YOR" : "ENG");
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			     
			    ft.replace(R.id.details, details);		     
			    ft.commit();
			    aboutPending = false;
			    creditsPending = false;
			    donatePending  = false;
			} else {
				DetailFragment fragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.details);
				// The pane is rebuilt when empty, when it shows another index, after a search
				// changed the list, or for index 0; reselecting the hymn already shown with none
				// of these skips the transaction.
				if (fragment == null || fragment.getIndex() != index || detailsNeedRefresh || index == 0) {				
					//Insert the fragment by replacing any existing fragment
					DetailFragment details = DetailFragment.newInstance(index, c.getString(c.getColumnIndex("strno")), isTwoPane , viewPager.getCurrentItem() != 0 ? "YOR" : "ENG");
				    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			     
				    ft.replace(R.id.details, details);	
				    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				    ft.commit();
				}
			}
		} else {
			//Start the details activity
		     Intent detailsIntent = new Intent();
		     detailsIntent.setClass(this, DetailsActivity.class);
		     detailsIntent.putExtra("fragment_id", "details");
		     detailsIntent.putExtra("index",index);
		     detailsIntent.putExtra("no",c.getString(c.getColumnIndex("strno")));
		     if (viewPager.getCurrentItem() ==0 )
		     	detailsIntent.putExtra("hymn_version","ENG");
		     else
		    	detailsIntent.putExtra("hymn_version","YOR");
		     startActivity(detailsIntent);
		}
	}
	
	/**
	 * Shows the given HTML text in the details screen
	 * 
	 * @param tit
	 *            The HTML Text
	 * @param about
	 *            true if it's the about screen that should show
	 */
	void showHtmlPage(String tit, boolean about) {
		// Two-pane shows the HTML in an AboutFragment inside the details pane whatever about is;
		// single pane passes the text to DetailsActivity with blnAbout or blnCredit set to true
		// depending on about.
		if (isTwoPane) {
			AboutFragment aboutfrag = AboutFragment.newInstance(tit, true);
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			     
		    ft.replace(R.id.details, aboutfrag);
		    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		    ft.commit();
		} else {
		    Intent aboutIntent = new Intent(this, DetailsActivity.class);
	    	aboutIntent.putExtra("text", tit);
	    	aboutIntent.putExtra(about ? "blnAbout" : "blnCredit", true);
		    HomeActivity.this.startActivity(aboutIntent);				
		}
	}

	/**
	 * Handles a menu loading action
	 * 
	 * @param menu
	 *            The menu ID selected by from the navigation drawer
	 */
	public void handleMenuAction(int menu) {
		
		//Close the app when the app is exited with the 'Exit' menu
		if (menu == 109) {
			// Sends the task to the background before ending the process.
			moveTaskToBack(true);
			Process.killProcess(Process.myPid());
			System.exit(1); 
		}		
		
		//Show the history screen
		if (menu == 112) {
			 // Codes 112 and 106 both open HistoryActivity and differ only in the menuType extra.
			 Intent historyActivity = new Intent(this, HistoryActivity.class);
			 historyActivity.putExtra("menuType", 112);
			 startActivity(historyActivity);
			
		}

		//Show the history screen
		if (menu == 106) {
			 Intent historyActivity = new Intent(this, HistoryActivity.class);
			 historyActivity.putExtra("menuType", 106);
			 startActivity(historyActivity);
		}
		
		//Download More Hymns
		if(menu==113){
			Intent downloadIntent = new Intent();
			downloadIntent.setClass(this, UpdateActivity.class);
			downloadIntent.putExtra("fragment_id", "update");
			startActivity(downloadIntent);			
		}
		
		//Shows the About page
		if (menu == 105) {
			// aboutPending is set so the next two-pane hymn selection replaces this page without
			// casting it to DetailFragment.
			showHtmlPage(getResources().getString(R.string.about_app_html), true);
			aboutPending=true;
		}
		
		//Execute if the Doctrine option is to be shown
		if (menu == 107){
			openDoctrine();
		}

		//Execute if the assembly search (feature) option is to be shown
		if (menu == 114){
			Intent searchAssemblyIntent = new Intent();
			searchAssemblyIntent.setClass(this, AssemblyActivity.class);
			searchAssemblyIntent.putExtra("fragment_id", "search_assembly");
			startActivity(searchAssemblyIntent);
		}		
		
		//Execute if the settings option is to be shown
		if (menu == 108) {
			openSettings();			
		}
		
		//Execute if the credits option is to be shown
		if (menu == 110) {

			// creditsPending plays the same role for the Credits page as aboutPending does for
			// About.
			showHtmlPage(getResources().getString(R.string.credits_html),false);
			creditsPending=true;
		}

		//Execute if the Donate option is to be shown
		if (menu == 111) {
			openDonate();
			donatePending=true;
		}		

		// Hymn numbers, first lines and choruses enable the SearchView, category mode disables it,
		// and other codes leave it unchanged.
		if (menu == 101 || menu == 103 || menu == 102 ){
		if (searchView!=null)
			searchView.setEnabled(true);
		} else if (menu == 104) {
			if (searchView!=null)
				searchView.setEnabled(false);
		}
		
		// Only the four view modes reach this block: they persist viewMenuID, retitle the toolbar,
		// clear the search text and rebuild both tabs' lists.
		if (menu == 101 || menu == 102 
				|| menu == 103 || menu == 104) {
			appPreferences.putInt("viewMenuID", menu);
			switch (menu) {
			case 101:
					this.setTitle(getResources().
							getString(R.string.app_name) + " - Hymn Numbers");
					break;
			case 102:
				this.setTitle(getResources().
						getString(R.string.app_name) + " - First Lines");
				break;
			case 103:
				this.setTitle(getResources().
						getString(R.string.app_name) + " - Choruses");
				break;
			case 104:
				this.setTitle(getResources().
						getString(R.string.app_name) + " - Category");
				break;
			}
			
			if (searchView!=null)
				searchView.setQuery("", false);
			/*RECREATE FRAGMENTS*/
			if (englishFragment == null)
				englishFragment = new EnglishFragment ();
			if (yorubaFragment ==  null)
				yorubaFragment = new YorubaFragment ();
			// The store above must come first, because both refresh methods read the mode from
			// viewMenuID rather than taking it as a parameter.
			refreshEnglishList();
			refreshYorubaList();
			
			// In two-pane the first item of the current tab's list is opened so the pane matches
			// the new mode.
			if (isTwoPane)
				openHymn(0);
		}
		
			
	}
	
	/**
	 * LinearLayoutManager used for the hymn lists
	 */
	private static class NonScrollingLayoutManager extends LinearLayoutManager {

		public NonScrollingLayoutManager(Context context) {
			super(context);
		}

		/**
		 * Reporting no vertical scrolling stops the RecyclerView from scrolling its own content.
		 */
		@Override
		public boolean canScrollVertically() {
			return false;
		}
	}


	/**
	 * Sets the Title of the toolbar
	 * @param v the view Type
	 */
	void updateTitle(int v){
		// Appends the mode name to the app name for 101 to 104; any other value keeps the current
		// title. onCreate calls it with the stored mode.
		switch (v) {
		case 101:
				this.setTitle(getResources().
						getString(R.string.app_name) + " - Hymn Numbers");
				break;
		case 102:
			this.setTitle(getResources().
					getString(R.string.app_name) + " - First Lines");
			break;
		case 103:
			this.setTitle(getResources().
					getString(R.string.app_name) + " - Choruses");
			break;
		case 104:
			this.setTitle(getResources().
					getString(R.string.app_name) + " - Categories");
			break;
		}		
	}
	
	/**
	 * Opens the Hymn with the specified id
	 * @param hymnID	The id of Hymn
	 */
	public void openHymn(int hymnID){
		// hymnID is the position in the current tab's list adapter, and the same value goes to the
		// details screen as its index; single pane takes the version from the item's language
		// rather than from the tab.
		selectedHymnIndex = hymnID;
		HymnItem hymn = null;
		
		if (viewPager.getCurrentItem() == 0) {
			hymn = englishAdapter.getItem(selectedHymnIndex);
		} else {
			hymn = yorubaAdapter.getItem(selectedHymnIndex);
		}

		if (isTwoPane) {
			// Same pending-screen override and rebuild checks as onHymnSelected, with the hymn
			// number taken from the adapter item instead of a cursor.
			if (aboutPending || creditsPending || donatePending) {
				/*Override details fragment*/
				DetailFragment details = DetailFragment.newInstance(hymnID, hymn.getNumber(), isTwoPane , viewPager.getCurrentItem() != 0 ? "YOR" : "ENG");
			    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			     
			    ft.replace(R.id.details, details);		     
			    ft.commit();
			    aboutPending = false;
			    creditsPending = false;
			    donatePending  = false;
			} else {
				DetailFragment fragment = (DetailFragment) getSupportFragmentManager().findFragmentById(R.id.details);
				if (fragment == null || fragment.getIndex() != hymnID || detailsNeedRefresh || hymnID == 0 ) {				
					//Insert the fragment by replacing any existing fragment
					DetailFragment details = DetailFragment.newInstance(hymnID, hymn.getNumber(), isTwoPane ,   viewPager.getCurrentItem() != 0 ? "YOR" : "ENG");
				    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			     
				    ft.replace(R.id.details, details);		     
				    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				    ft.commit();
				}
			}
		} else {
			//Start the details activity
		     Intent detailsIntent = new Intent();
		     detailsIntent.setClass(this, DetailsActivity.class);		     
		     detailsIntent.putExtra("fragment_id", "details");
		     detailsIntent.putExtra("index",hymnID);
		     detailsIntent.putExtra("no", hymn.getNumber());
		     detailsIntent.putExtra("hymn_version",hymn.getLanguage());
		     startActivity(detailsIntent);
		}
		
	}
	
	/**
	 * Set the English Hymns
	 */
	public void refreshEnglishList() {

		String version = "ENG";
		// mode is the stored view id: 104 builds the category tree and hides the flat list,
		// anything else loads a flat list ordered according to mode.
		int mode = appPreferences.getViewMenuId();
		RecyclerView view = englishFragment.getRecyclerView();
		ExpandableListView exView = englishFragment.getExpandListView();
		if (mode == 104) {
			if (englishCategoryAdapter != null)
				englishCategoryAdapter.changeCursor(null); // closes the old tree's cursors
			englishCategoryAdapter = createEnglishCategoryAdapter();
			exView.setAdapter(englishCategoryAdapter);
			exView.setVisibility(View.VISIBLE);
			view.setVisibility(View.GONE);			
		} else {
			view.setLayoutManager(new NonScrollingLayoutManager(this));

			// Adding the divider only when none exists keeps repeated refreshes from stacking
			// dividers.
			if (view.getItemDecorationCount() == 0)
				view.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
			exView.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			
			List<HymnItem> engItems = loadHymns(version, mode);
			// A new adapter per refresh carries the mode and the stored search-in-body setting,
			// and replaces the one applyQuery filters.
			englishAdapter = new HymnListAdapter(engItems, itemClickListener, mode, appPreferences.isSearchMode());
			view.setAdapter(englishAdapter);
		}
	}

	@Override
	public void onBackPressed()
	{
		try {
			// A back press first closes an open drawer; only with the drawer closed does the
			// activity handle back. Any exception is logged instead of thrown.
			if (drawerFragment.isDrawerOpen()){
				drawerFragment.closeDrawer();
			} else {
				super.onBackPressed();
			}
		} catch(Exception ex){
			AppUtils.logError(ex.getMessage());
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// isChecked is read before setChecked, so each use here sees the old state and writes its
		// inverse: preference, both adapters, then the item.
		if (item.getItemId() == R.id.search_mode_toggle) {
			appPreferences.putBoolean("searchMode", !item.isChecked());
			englishAdapter.setSearchInBody(!item.isChecked());
			yorubaAdapter.setSearchInBody(!item.isChecked());
			item.setChecked(!item.isChecked());
		}
		return true;
	}

	 @Override
	 protected void onCreate(Bundle savedInstanceState) {

		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		try {
			// day_night_mode: 1 follows time of day, 2 forces light, 3 forces dark; other numbers
			// keep the current default and a non-numeric value is logged. This runs before
			// super.onCreate so the mode is in place when the activity builds its views.
			int day_night_mode = Integer.parseInt(defaultPrefs.getString( "day_night_mode", "1"));
			switch (day_night_mode) {
				case 2:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
					break;
				case 3:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
					break;
				case 1:
					AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
					break;
			}
		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
		}

		super.onCreate(savedInstanceState);
		
		//Setup layout
		setContentView(R.layout.fragment_layout);
		
		/*instantiate the appPreferences*/
		appPreferences = AppPreferences.getInstance();
		// Initialised before the database check below, which reads these preferences.
		appPreferences.init(this.getApplicationContext());
		
		//Start the Update activity if update has not been completed
		if (!appPreferences.isDatabaseDownloaded()) {
			// Until the database is downloaded the activity hands over to UpdateActivity and
			// finishes, returning before any view, pager or listener is set up.
			Intent updateIntent= new Intent();
			updateIntent.setClass(this, UpdateActivity.class);
			updateIntent.putExtra("fragment_id", "download");
			startActivity(updateIntent);
			finish();
			return;
		}
		
		/*setup the toolbar*/
		Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        /*setup the title of the appbar*/
		updateTitle(appPreferences.getViewMenuId());

		/*set the viewpager*/
		viewPager = findViewById(R.id.viewpager);
		tabLayout = findViewById(R.id.tabs);
		// Two tabs are added, English then Yoruba, matching pager positions 0 and 1;
		// setupViewPager must follow because it counts them.
		if (tabLayout != null) {
			TabLayout.Tab tab = tabLayout.newTab(); 
			tab.setText("English Version"); // set the Text for the first Tab
			tabLayout.addTab(tab); // add  the tab at in the TabLayout
			 tab = tabLayout.newTab();
			tab.setText("Yoruba Version"); 
			tabLayout.addTab(tab); 
		}
		
		setupViewPager(viewPager);
		// Choosing a tab moves the pager and re-applies search: in mode 101 the last typed query
		// is restored, in every other mode the query is cleared and an empty filter applied.
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				viewPager.setCurrentItem(tab.getPosition());
				if (searchView != null) {
					String query;
					if (appPreferences.getViewMenuId() != 101) {
						query = "";
						searchView.setQuery("", false);
					} else {
						searchView.setQuery(lastSearchQuery, false);
						query = lastSearchQuery;
					}
					applyQuery(query);
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		// Two-pane is decided by the layout: a visible details container beside the list.
		if (findViewById(R.id.details) != null && findViewById(R.id.details).getVisibility() == View.VISIBLE){
		  //The details pane is shown beside the list
			isTwoPane = true;
		}else{
		  //Single pane layout
			isTwoPane = false;
			// A saved expanded state reopens the search field only if the SearchView already
			// exists at this point.
			if (savedInstanceState != null && savedInstanceState.getBoolean(searchViewStateKey, false)){
				if (searchView != null)
              		searchView.setIconified(false);

			}
			 Intent resultIntent = getIntent();
		     // A search launched through the system search intent filters the current tab, once
		     // the tabs' lists are built (after the first layout).
		     if (Intent.ACTION_SEARCH.equals(resultIntent.getAction())) {
		      String query = resultIntent.getStringExtra(SearchManager.QUERY);
		      viewPager.post(() -> applyQuery(query));
		     }
		}
        // All five buttons share fabClickListener, which tells them apart by view id.
        hymnNumberFab = findViewById(R.id.fab_menu_item_hymn_number);
		firstLineFab = findViewById(R.id.fab_menu_item_first_line);
		chorusFab = findViewById(R.id.fab_menu_item_chorus);
		categoryFab = findViewById(R.id.fab_menu_item_category);
		mainFab = findViewById(R.id.mainFab);

		if (hymnNumberFab != null)
			hymnNumberFab.setOnClickListener(fabClickListener);
		if (firstLineFab != null)
		firstLineFab.setOnClickListener(fabClickListener);
		if (chorusFab != null)
		chorusFab.setOnClickListener(fabClickListener);
			if (categoryFab != null)
		categoryFab.setOnClickListener(fabClickListener);

		if (mainFab != null)
			mainFab.setOnClickListener(fabClickListener);
        
        //Register preference change listener
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is held in a field because SharedPreferences keeps only weak references to
        // registered listeners.
        defaultPrefs.registerOnSharedPreferenceChangeListener(prefsChangeListener);
        
		/*setup the drawer*/
		drawerFragment = (HymnDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		// The drawer fragment comes from the layout and is bound here to the drawer layout and
		// toolbar.
		drawerFragment.setUpDrawer(findViewById(R.id.drawerLayout), toolbar);
		if (getSupportActionBar() != null) { 
			getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
		}

		// Called on every creation, so the dialog check runs again after each recreation too.
		showAdDialog();
	}
	
	//Listener for the FAB menu buttons
	private View.OnClickListener fabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each menu button closes the FAB menu and switches mode only if it differs from the
			// stored one; picking the current mode just closes the menu.
			int prev_mode = appPreferences.getViewMenuId();
			switch (v.getId()) {
				case R.id.fab_menu_item_hymn_number:
					animateFabMenu(true);
					if (101 == prev_mode)
						return;
					else
						handleMenuAction(101);
					break;

				case R.id.fab_menu_item_first_line:
					animateFabMenu(true);
					if (102 == prev_mode)
						return;
					else
						handleMenuAction(102);
					break;

				case R.id.fab_menu_item_chorus:
					animateFabMenu(true);
					if (103 == prev_mode)
						return;
					handleMenuAction(103);
					break;

				case R.id.fab_menu_item_category:
					animateFabMenu(true);
					if (104 == prev_mode)
						return;
					handleMenuAction(104);
					break;

				case R.id.mainFab:
					animateFabMenu(fabMenuOpen);
					break;

				default:
					break;
			}
		}

		// Opening shows the four buttons and stacks them above the main button, each higher one
		// rising by the heights of those below plus one spacing per gap. With every button 56 px
		// and spacing 8: category -56, chorus -(56+56+8) = -120, first line -(168+16) = -184, hymn
		// number -(224+24) = -248. Closing slides all back to zero offset and hides them.
		// fabMenuOpen ends as the inverse of forceClose.
		private void animateFabMenu(boolean forceClose) {
			if (!forceClose) {
				// Open the menu
				hymnNumberFab.show();
				firstLineFab.show();
				chorusFab.show();
				categoryFab.show();

				float spacing = getResources().getDimension(R.dimen.small_margin);
				hymnNumberFab.animate().translationY(
						-(firstLineFab.getHeight() + chorusFab.getHeight() + categoryFab.getHeight() + mainFab.getHeight() + (spacing*3)));
				firstLineFab.animate().translationY(
						-(chorusFab.getHeight() + categoryFab.getHeight() + mainFab.getHeight() + (spacing*2)));
				chorusFab.animate().translationY(
						-(categoryFab.getHeight() + mainFab.getHeight() + spacing));
				categoryFab.animate().translationY(
						-(mainFab.getHeight()));

				mainFab.setImageResource(R.drawable.ic_close_white_24dp);
				fabMenuOpen = false;
			} else {
				// Close the menu
				hymnNumberFab.animate().translationY(0);
				firstLineFab.animate().translationY(0);
				chorusFab.animate().translationY(0);
				categoryFab.animate().translationY(0);
				hymnNumberFab.hide();
				firstLineFab.hide();
				chorusFab.hide();
				categoryFab.hide();

				mainFab.setImageResource(R.drawable.ic_view_list_white_24dp);
				fabMenuOpen = true;
			}

			fabMenuOpen = !forceClose;
		}
	};
	
	//Listener for changes to shared preferences
	public SharedPreferences.OnSharedPreferenceChangeListener prefsChangeListener = 
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	        // Only orientation and screen_state are acted on; orientation is parsed from its
	        // string value, and screen_state is read from defaultPrefs rather than the prefs
	        // argument.
	        if (key.equals("orientation")) {
	        	int val = Integer.parseInt(prefs.getString("orientation", "1"));
	        	applyOrientation(val);
	        }
	        if(key.equals("screen_state")){
	        	boolean stat = defaultPrefs.getBoolean("screen_state", false);
	        	setKeepScreenOn(stat);
	        }
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {	
		// Shown when the SearchView is long-pressed, since onCreateOptionsMenu registers this
		// activity as its context-menu listener; the toggle reflects the stored search-in-body
		// setting.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.searchbox_context_menu, menu);
	    menu.findItem(R.id.search_mode_toggle).setChecked(appPreferences.isSearchMode());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.hymn_home_menu, menu);
		SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		
		MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchMenuItem.getActionView();

		if (searchView != null){
		    searchView.setOnCreateContextMenuListener(this);
		    if (sm != null) {
		    	// When the search service exists, the view is configured from this activity's
		    	// searchable metadata.
		    	searchView.setSearchableInfo(sm.getSearchableInfo(getComponentName()));
		    }
		    // The close button clears both the text field and the query.
		    ImageView iconClose = searchView.findViewById(R.id.search_close_btn);
		    iconClose.setOnClickListener( new View.OnClickListener() {
		        @Override
		        public void onClick(View v)
		        {				            	
		        	searchText = findViewById(R.id.search_src_text);
		        	if (searchText !=null)
		        		searchText.setText("");		            		
		        	searchView.setQuery("",false);
		        }
		    });
		    searchView.setOnQueryTextListener(queryListener);
		    // Expanding or collapsing the search item closes the drawer, and returning true lets
		    // the change go ahead.
		    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

		        @Override
		        public boolean onMenuItemActionCollapse(MenuItem item) {
		            
		        	HomeActivity.this.drawerFragment.closeDrawer();
		            return true;
		        }

		        @Override
		        public boolean onMenuItemActionExpand(MenuItem item) {
		            HomeActivity.this.drawerFragment.closeDrawer();
		            return true;
		        }
		    }); 
		}
	    return super.onCreateOptionsMenu (menu);	    
	}


	@Override
	public void onPause() {
		super.onPause();
		try {
			// The shown tab is stored on pause and reselected on resume; failures are printed
			// rather than thrown.
			appPreferences.putInt("Tab", viewPager.getCurrentItem());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			int pos = appPreferences.getTab();
			viewPager.setCurrentItem(pos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
	        savedInstanceState.putString(searchQueryKey, lastSearchQuery);
			if (searchView != null)
				savedInstanceState.putBoolean(searchViewStateKey, searchView.isIconified() || searchView.isIconfiedByDefault() ? false : true);
    }

	/**
	 * Set the Yoruba Hymns
	 */
	public void refreshYorubaList() {
		// Yoruba counterpart of refreshEnglishList, reading the same stored mode and also marking
		// the list as fixed size.
		int viewID = appPreferences.getViewMenuId();
		RecyclerView yView = yorubaFragment.getYorubaRecyclerView();
		ExpandableListView exView = yorubaFragment.getExpandListView();
		if (viewID == 104) {
			if (yorubaCategoryAdapter != null)
				yorubaCategoryAdapter.changeCursor(null); // closes the old tree's cursors
			yorubaCategoryAdapter = createYorubaCategoryAdapter();
			exView.setAdapter(yorubaCategoryAdapter);
			exView.setVisibility(View.VISIBLE);
			yView.setVisibility(View.GONE);			
		} else {
			yView.setLayoutManager(new NonScrollingLayoutManager(this));
			if (yView.getItemDecorationCount() == 0)
				yView.addItemDecoration(new DividerItemDecoration(yView.getContext(), DividerItemDecoration.VERTICAL));
			yView.setHasFixedSize(true);
			exView.setVisibility(View.GONE);
			yView.setVisibility(View.VISIBLE);
			/*HIDE THE OTHER VIEW*/
			exView.setVisibility(View.GONE);
			yView.setVisibility(View.VISIBLE);

			List<HymnItem> yorubaItems = loadHymns("YOR", viewID);
			yorubaAdapter = new HymnListAdapter(yorubaItems, itemClickListener, viewID, appPreferences.isSearchMode());
			yView.setAdapter(yorubaAdapter);
		}
	}

	/**
	 * Create the English Category Adapter
	 */
	public HymnTreeAdapter createEnglishCategoryAdapter() {
		// Groups show the upper-cased stretitle column and children strtitle; both category
		// adapters run the same category query ordered by _ID and differ only in the group column
		// and the version tag.
		String[] groupFrom = new String[] { "upper(stretitle)" };
		int[] groupTo = new int[] { R.id.lblListHeader };
		String[] childrenFrom = new String[] { "strtitle" };
		int[] childrenTo = new int[] { R.id.lblListItem };
		String version = "ENG";

		CursorLoader cursorLoader = new CursorLoader(this, HymnsProvider.categoryUri,
		HymnsProvider.categoryProjection, null, null, BaseColumns._ID);
		
		Cursor c = cursorLoader.loadInBackground();

		return new HymnTreeAdapter(c, this,
				R.layout.expandable_list_group, R.layout.expandable_list_item,
				groupFrom, groupTo, childrenFrom, childrenTo, version);
	}
	
	/**
	 * Create the Yoruba Category Adapter
	 */
	public HymnTreeAdapter createYorubaCategoryAdapter() {
		// Same as the English adapter except for the strytitle group column and the YOR tag.
		String[] groupFrom = new String[] { "upper(strytitle)" };
		int[] groupTo = new int[] { R.id.lblListHeader };
		String[] childrenFrom = new String[] { "strtitle" };
		int[] childrenTo = new int[] { R.id.lblListItem };
		String version = "YOR";
		
		CursorLoader cursorLoader = new CursorLoader( this, HymnsProvider.categoryUri,
				HymnsProvider.categoryProjection, null, null, BaseColumns._ID);
		
		Cursor c = cursorLoader.loadInBackground();
		
		return new HymnTreeAdapter(c, this,
				R.layout.expandable_list_group, R.layout.expandable_list_item, 
				groupFrom, groupTo, childrenFrom, childrenTo, version );
	}

	void showAdDialog() {

		Calendar c = Calendar.getInstance();

		// The dialog shows on any Sunday and on the 7th, 14th, 21st and 28th of every month; for
		// example a Tuesday the 14th qualifies because 14 % 7 is 0, while Saturday the 15th does
		// not. Each showing stores the current time as text under last_donate_date.
		if ( (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
			|| (c.get(Calendar.DAY_OF_MONTH) % 7 == 0))) {
			appPreferences.putString("last_donate_date", c.getTime().toString());
			AdDialogFragment f = new AdDialogFragment();
			f.show(getSupportFragmentManager(), "ad_dialog");
		}
	}
	
	/**
	 * Shows the Donate page
	 */
	void openDonate() {	
		Intent i = new Intent(this, DonateActivity.class);
		startActivity(i);
	}

	/**
	 * Shows the Settings page
	 */
	void openSettings() {
		Intent pref = new Intent(this, SettingsActivity.class);
		startActivity(pref);
	}

}
