/*
 * Builds the main screen's side drawer, a list of icon entries whose taps become numeric action
 * codes for HomeActivity.handleMenuAction before the drawer closes. onAttach keeps the activity
 * and onCreateView initializes the preferences. setUpDrawer must come after both, since it reads
 * those preferences and provides the DrawerLayout and toggle that click handling, closeDrawer and
 * the option and configuration callbacks use. A stored flag opens the drawer by itself until the
 * user has opened or closed it.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HymnDrawerFragment extends Fragment {
	/**
	 * Stays null until setUpDrawer supplies it.
	 */
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Both this and homeActivity refer to the host activity, one taken from the attach context and
	 * one from getActivity.
	 */
	private HomeActivity attachedActivity;
	private HomeActivity homeActivity;
	private AppPreferences appPrefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appPrefs = AppPreferences.getInstance();
		appPrefs.init(getContext());
		homeActivity = (HomeActivity) getActivity();
		View rootView = inflater.inflate(
				R.layout.fragment_hymn_navigation_drawer, container, false);
		
		ListView navListView = rootView.findViewById(R.id.menuList);
		
		// The three arrays are parallel, and the list position is used directly as their index, so
		// adding or moving an entry means changing all three in the same order.
		final String[] menuText = {
				"Favourites",
				"History",
				"TAC Doctrine",
				"Search Assembly",
				"Update Hymns",
				"Credit",
				"Donate",
				"About",
				"Settings",
				"Exit"			
		};
		
		// Action codes handed to HomeActivity, one per menu entry
		final int [] menuAction = {
				112,
				106,
				107,
				114,
				113,
				110,
				111,
				105,
				108,
				109				
		};
		
		// Drawable resource ids, one per menu entry
		final int [] iconImages = new int [] {
				R.drawable.ic_menu_favourite,
				R.drawable.ic_menu_history,
				R.drawable.ic_menu_doctrine,
				R.drawable.ic_menu_search_assembly,
				R.drawable.ic_menu_update,
				R.drawable.ic_menu_credit,
				R.drawable.ic_menu_donate,
				R.drawable.ic_menu_about,
				R.drawable.ic_menu_settings,
				R.drawable.ic_menu_exit			
		};
		
		List<HashMap<String, String>> listItems = new ArrayList<HashMap<String, String>>();
		for(int mi=0; mi < menuText.length; mi++)
		{
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("text1", menuText[mi]);
			// SimpleAdapter binds a numeric String to an ImageView by treating it as a resource
			// id, so the drawable id is stored as its decimal text.
			item.put("imageIcon", Integer.toString(iconImages[mi]));
			listItems.add(item);
		}
		
		// Keys and view ids pair up by position, so "imageIcon" fills the ImageView and "text1"
		// fills the label.
		String[] from = {"imageIcon", "text1"};
		int[] to = {R.id.imageIcon, R.id.text1};
		
		
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), 
				listItems, R.layout.home_nav_listview_layout, from, to);
		navListView.setAdapter(adapter);		
		
		
		navListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 gives 112 for Favourites, and position 9 gives 109 for Exit.
				int actionId = menuAction[position];
				homeActivity.handleMenuAction(actionId);
				drawerLayout.closeDrawer(attachedActivity
						.findViewById(R.id.drawerFragment));
			}
		});


        TextView txtView = rootView.findViewById(R.id.AppVersionView);
        String vString = "App Version: 21 (2.04)";
        txtView.setText(vString);
		return rootView;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			attachedActivity = (HomeActivity) context;
		}
	}

	public void setUpDrawer(DrawerLayout drawerLayout, final Toolbar toolbar) {
		this.drawerLayout = drawerLayout;
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Either opening or closing the drawer sets this flag, so later setups no longer
				// open the drawer automatically.
				if (!appPrefs.isUserLearnedHymnDrawer()) {
					appPrefs.putBoolean("user_learned_hymn_drawer", true);
				}
				attachedActivity.invalidateOptionsMenu(); // calls
														// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// The toolbar fades as the drawer slides: closed (0) keeps alpha 1, halfway (0.5)
				// gives 0.75, and fully open (1) gives 0.5.
				toolbar.setAlpha(1 - slideOffset / 2);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!appPrefs.isUserLearnedHymnDrawer()) {
					appPrefs.putBoolean("user_learned_hymn_drawer", true);
				}
				attachedActivity.invalidateOptionsMenu(); // calls
														// onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!appPrefs.isUserLearnedHymnDrawer()) {
			this.drawerLayout.openDrawer(attachedActivity
					.findViewById(R.id.drawerFragment));
		}

		this.drawerLayout.addDrawerListener(drawerToggle);

		// Posting defers syncState until after the current main-thread pass, so the toggle
		// indicator matches the drawer's settled state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}

	public void closeDrawer() {
		drawerLayout.closeDrawer(attachedActivity.findViewById(R.id.drawerFragment));
	}

	/**
	 * Returns false if setUpDrawer has not run yet.
	 */
	public boolean isDrawerOpen() {
		return (drawerLayout != null && drawerLayout.isDrawerOpen(attachedActivity
				.findViewById(R.id.drawerFragment)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An exception here, such as drawerToggle still being null before setUpDrawer, is logged
		// instead of being thrown.
		try {
			drawerToggle.onConfigurationChanged(newConfig);
		} catch (Exception ex) {
			AppUtils.logError(ex.getMessage());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the toolbar navigation button to open or close the drawer.
		// Other items go to the default handling.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
