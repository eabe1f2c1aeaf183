package com.ixbetec.tachymns;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixbetec.tachymns.fragment.NavigationDrawerFragment;
import com.google.android.material.tabs.TabLayout;

/**
 * Doctrine Activity to display the doctrine sections in English or Yoruba.
 */
public class DoctrineActivity extends AppCompatActivity 
{
	private NavigationDrawerFragment drawerFragment;//The Navigation Drawer used by this activity
	private int selectedSection = 0;//Holds the current selected section
	private TabLayout tabLayout;
	private WebView webView;
	
	/**
	 * section 0, 1 and 2 select belief, conduct and tenets. Tab 0 gives English and any
	 * other tab gives Yoruba. Other values render only the empty styled page.
	 */
	public void loadDoctrine(int section)
	{
		// The text colour comes from a resource and is written into the page's CSS.
		String doctrineSection = "<html><head><style type='text/css'>body{color: "+
				getResources().getString(R.string.web_view_fore_colour)+";}</style></head><body>";
		
		// Stored before loading so the tab listener can reload this same section in the other
		// language.
		this.selectedSection = section;
		switch (section) 
		{
			case 0: 
			{
				doctrineSection += tabLayout.getSelectedTabPosition() == 0 ?
						getResources().getString(R.string.rules_of_belief_english)
										   : getResources().getString(R.string.rules_of_belief_yoruba);
				break;
			}
			case 1:
			{
				doctrineSection += tabLayout.getSelectedTabPosition() == 0 ?
						getResources().getString(R.string.rules_of_conduct_english)
										   : getResources().getString(R.string.rules_of_conduct_yoruba);
				break;
			}
			case 2:
			{
				
				doctrineSection += tabLayout.getSelectedTabPosition() == 0 ?
						getResources().getString(R.string.tenets_english)
										   : getResources().getString(R.string.tenets_yoruba);
				break;
			}
		}
		// Adds 30px of empty space after the section text.
		doctrineSection += "<p style='padding-bottom:30px'></p>";
		doctrineSection += "</body></html>";
		// A null base URL is passed, and the string is loaded as UTF-8 HTML.
		webView.loadDataWithBaseURL(null, doctrineSection, "text/html", "utf-8", null);
	}	
	
	@Override
	public void onBackPressed() 
	{
		if (drawerFragment.isDrawerOpen())
			drawerFragment.closeDrawer();
		else 
			super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doctrine);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		webView = findViewById(R.id.txtDoctrine);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		// The transparent background lets the layout behind the WebView show through.
		webView.setBackgroundColor(Color.TRANSPARENT);
	
		//Create the tabs
		tabLayout = findViewById(R.id.tabs);
		
		if (tabLayout != null) 
		{
			TabLayout.Tab tab = tabLayout.newTab();
			tab.setText("English");
			tabLayout.addTab(tab);

			tab = tabLayout.newTab();
			tab.setText("Yoruba");
			tabLayout.addTab(tab);
		}
		//Now add listeners
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {}

			// Switching language keeps the section and changes only the text.
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				//Reload the current section in the selected language
				loadDoctrine(selectedSection);
			}
		});

		//Set up the drawer for this Activity: Always
		drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.drawerFragment);
		// The drawer is bound to this layout's DrawerLayout and toolbar.
		drawerFragment.setUpDrawer(findViewById(R.id.drawerLayout), toolbar);
		
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (getActionBar() != null)) 
			getActionBar().setDisplayHomeAsUpEnabled(true);
		
		if (getSupportActionBar() != null) 
			getSupportActionBar().setHomeButtonEnabled(true);
		
		//Now load the content
		loadDoctrine(selectedSection);//Begin Rules of Belief
	}
}
