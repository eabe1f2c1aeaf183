package com.ixbetec.tachymns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tachymns.fragment.HymnDownloadFragment;
import com.ixbetec.tachymns.fragment.UpdateFragment;
import com.ixbetec.tachymns.util.AppPreferences;

/**
 * Updates Activity 
 * Handles the display of the Updates Fragment with a neat layout
 * Also used for displaying the Hymn Download fragment.
 */
public class UpdateActivity extends AppCompatActivity
{
	/**
	 * Set the Progress Status to the definition in the parameter
	 * @param dwnStatus The progress status to set to
	 */
	public void setProgressStatus(String dwnStatus)
	{
		// If the current layout has no progressStatus view, the resulting exception is caught and
		// only printed.
		try
		{
			TextView tvDwnStatus = findViewById(R.id.progressStatus);
			tvDwnStatus.setText(dwnStatus);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Showing of the retry controls 
	 */
	public void showRetryControls()
	{
		try
		{
			// Swaps the progress bar for the Cancel and Retry buttons. The bar stays in the
			// layout, since it is made INVISIBLE rather than GONE.
			findViewById(R.id.downloadProgressBar).setVisibility(View.INVISIBLE);
			findViewById(R.id.CancelButton).setVisibility(View.VISIBLE);
			findViewById(R.id.RetryButton).setVisibility(View.VISIBLE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Callers must supply "fragment_id" as "download" or "update". Any other value leaves
	 * details_frame empty.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		setSupportActionBar(findViewById(R.id.toolbar));
		
		String fragmentId = getIntent().getStringExtra("fragment_id");//The fragment id to be loaded
		Fragment newFragment = null;
		FragmentManager newFragmentManager = getSupportFragmentManager();//Instantiate the fragment manager
		FragmentTransaction transaction = null;
		
		if (fragmentId.equals("download")) 
		{
			setTitle("Hymn Download");
			newFragment = new HymnDownloadFragment();			
		}
		else if (fragmentId.equals("update"))
		{
			setTitle("Hymn Update");
			// "dual_pane" defaults to false when the intent lacks it.
			newFragment = UpdateFragment.newInstance(getIntent().getStringExtra("hymn_number"), 
													getIntent().getStringExtra("hymn_version"), 
													getIntent().getBooleanExtra("dual_pane", false)); 
		}		
		else 
		{
			//Unknown fragment id, so nothing to show
			return;
		}		
		
		// A recreated screen keeps the fragment the manager restored, with its state.
		if (savedInstanceState != null)
			return;
		transaction = newFragmentManager.beginTransaction();//Use FragmentTransaction to animate the addition
		transaction.replace(R.id.details_frame, newFragment);//Use the latter layout
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);		
		transaction.commit();
	}
	
	/**
	 * The flag is saved before HomeActivity starts. This activity is not finished, so it stays in
	 * the back stack.
	 */
	public void onDatabaseDownloaded()
	{
		//Save the booleanDatabase Downloaded in the preferences
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.init(UpdateActivity.this);
		prefs.putBoolean("databaseDownloaded", true);
		
		//Now Set the HomeActivity to show as a newly opened activity
		Intent homeActivityIntent = new Intent();
		homeActivityIntent.setClass(UpdateActivity.this, HomeActivity.class);
		startActivity(homeActivityIntent);
	}
}
