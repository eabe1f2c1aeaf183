/*
 * Side drawer for the doctrine screen. It holds a three-item list whose tap position goes to
 * DoctrineActivity.loadDoctrine before the drawer closes, and a button that returns to
 * HomeActivity. onCreateView initializes the preferences and must run before setUpDrawer, which
 * stores the DrawerLayout and the toggle that the other methods use. Its learned flag has its own
 * key, separate from the hymn drawer's, so each drawer is introduced separately.
 */
package com.ixbetec.tachymns.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.DoctrineActivity;
import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.util.AppPreferences;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Null until setUpDrawer is called, and isDrawerOpen checks for that.
	 */
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	private AppPreferences appPrefs;
	private DoctrineActivity doctrineActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		appPrefs = AppPreferences.getInstance();
		appPrefs.init(getActivity());
		doctrineActivity = (DoctrineActivity) getActivity();
		View rootView = inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		ListView navListView = rootView
				.findViewById(R.id.doctrineList);
		// Positions 0, 1 and 2 are passed to loadDoctrine, so this order decides which doctrine
		// each row opens.
		String[] doctrines = { "Rules of Belief", "Rules of Conduct", "Tenet" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_list_item_1, doctrines);
		navListView.setAdapter(adapter);
		navListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						doctrineActivity.loadDoctrine(position);
						drawerLayout.closeDrawer(getActivity().findViewById(R.id.drawerFragment));
					}
				});
		
		Button returnToHymnsButton = rootView.findViewById(R.id.BackToHymnsButton);
		returnToHymnsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), HomeActivity.class);        		
	    		// Finishing right after the start removes the doctrine screen from the back stack,
	    		// so Back from the hymn screen does not return to it.
	    		getActivity().startActivity(intent);
	    		getActivity().finish();
			}
		});

		return rootView;
	}

	public void setUpDrawer(DrawerLayout drawerLayout, final Toolbar toolbar) {
		this.drawerLayout = drawerLayout;
		drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Only opening sets the learned flag here; onDrawerClosed leaves it unchanged.
				if (!appPrefs.isUserLearnedDrawer()) {
					appPrefs.putBoolean("user_learned_drawer", true);
				}
				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls
															// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				// Alpha falls from 1 when closed to 0.5 when fully open, and a halfway slide gives
				// 0.75.
				toolbar.setAlpha(1 - slideOffset / 2);
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls
																// onPrepareOptionsMenu()
			}
		};

		// If the user hasn't 'learned' about the drawer, open it to introduce
		// them to the drawer.
		if (!appPrefs.isUserLearnedDrawer()) {
			// Finding the drawer view through the activity requires the activity layout to contain
			// the view R.id.drawerFragment.
			this.drawerLayout.openDrawer(getActivity().findViewById(R.id.drawerFragment));
		}

		this.drawerLayout.addDrawerListener(drawerToggle);
		// syncState runs from a posted Runnable, so the indicator is set after the layout settles
		// and not during setup.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});
	}


	public void closeDrawer()
	{
		drawerLayout.closeDrawer(getActivity().findViewById(R.id.drawerFragment));
	}
	
	/**
	 * Returns false instead of failing when setUpDrawer has not been called yet.
	 */
	public boolean isDrawerOpen()
	{
		return (drawerLayout!=null && drawerLayout.isDrawerOpen(getActivity().findViewById(R.id.drawerFragment)));
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lets the toggle update its resources for the new configuration. drawerToggle must
		// already have been set by setUpDrawer.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
