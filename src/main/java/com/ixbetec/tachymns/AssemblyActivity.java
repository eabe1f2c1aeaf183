package com.ixbetec.tachymns;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tachymns.fragment.AssemblyAddFragment;
import com.ixbetec.tachymns.fragment.AssemblySearchFragment;

/**
 * This Activity will be used to display the Add Assembly or Search Assembly interface.
 */
public class AssemblyActivity extends AppCompatActivity 
{
	/**
	 * Chooses the fragment from the "fragment_id" extra, which callers must supply. Any value
	 * other than "add_assembly" or "search_assembly" leaves details_frame empty under the toolbar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_assembly);
		setSupportActionBar(findViewById(R.id.toolbar));
		
		String fragmentID = getIntent().getStringExtra("fragment_id");//The fragment id to be loaded
		Fragment newFragment = null;
		FragmentManager newFragmentManager = getSupportFragmentManager();//Instantiate the fragment manager
		FragmentTransaction transaction = null;
		
		if (fragmentID.equals("add_assembly")) 
		{
			setTitle("Addition");
			newFragment = new AssemblyAddFragment();			
		}
		else if (fragmentID.equals("search_assembly")) 
		{
			setTitle("Search Assembly");
			newFragment = new AssemblySearchFragment();
		}
		else 
		{
			//Unknown fragment id, so nothing to show
			return;
		}		
		
		transaction = newFragmentManager.beginTransaction();//Use FragmentTransaction to animate the addition
		// replace removes whatever fragment already sits in details_frame.
		transaction.replace(R.id.details_frame, newFragment);//Use the latter layout
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);		
		transaction.commit();
	}
	
	@Override
	public void onBackPressed()
	{
		//Open the home activity on back button
		Intent intent = new Intent(this, HomeActivity.class);
		// Back always opens a fresh HomeActivity rather than the previous screen, and this
		// activity is finished so it is not left underneath.
		finish();
		startActivity(intent);
	}	

}
