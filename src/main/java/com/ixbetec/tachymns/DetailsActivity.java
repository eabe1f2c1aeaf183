package com.ixbetec.tachymns;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tachymns.fragment.AboutFragment;
import com.ixbetec.tachymns.fragment.DetailFragment;
import com.ixbetec.tachymns.util.AppUtils;

/**
 * DetailsActivity for displaying the Details page
 * This activity is also used to show the AboutFragment for the about and credits pages 
 */
public class DetailsActivity extends AppCompatActivity 
{
	SharedPreferences preferences;//The Shared Preferences

	boolean showAbout, showCredits;
	
	/**
	 * Shows DetailFragment unless "blnAbout" or "blnCredit" is set. Both of those use
	 * AboutFragment, and "blnAbout" decides the title when both are true.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);

		AppUtils helper = new AppUtils(this);

		showAbout = getIntent().getBooleanExtra("blnAbout", false);
		showCredits = getIntent().getBooleanExtra("blnCredit", false);
		Fragment newDetailFragment = null;
		FragmentManager newFragmentManager = getSupportFragmentManager();//Instantiate the fragment manager
		FragmentTransaction transaction;
		
		setSupportActionBar(findViewById(R.id.toolbar));
		
		if (!showAbout && !showCredits) 
		{
			// Check Write External Storage Permission
			boolean result = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			// The request is asynchronous: the fragment below is loaded whether or not the user
			// grants it. Request code 112 must match the case in onRequestPermissionsResult.
			if (!result)
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 112);

			setTitle(getResources().getString(R.string.detail_fragment_display));
			newDetailFragment = new DetailFragment();
			// The fragment receives every extra of the launching intent as its arguments, not just
			// the ones read here.
			newDetailFragment.setArguments(getIntent().getExtras());//Pass the intent extras (Fragment arguments)

			transaction = newFragmentManager.beginTransaction();//Use FragmentTransaction to animate the addition
			transaction.replace(R.id.details_frame, newDetailFragment);//Use the latter layout
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		else //About or credits page
		{
			if (showAbout)
				setTitle(getResources().getString(R.string.about_fragment_display));
			else
				setTitle(getResources().getString(R.string.credit_display));

			// The about and credits pages share one fragment type and differ only in the title and
			// the forwarded extras.
			newDetailFragment = new AboutFragment();
			newDetailFragment.setArguments(getIntent().getExtras());//Pass the intent extras (Fragment arguments)

			transaction = newFragmentManager.beginTransaction();//Use FragmentTransaction to animate the addition
			transaction.replace(R.id.details_frame, newDetailFragment);//Use the latter layout
			// This branch uses the CLOSE transition, unlike the detail page.
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		}

		transaction.commit();//Commit the transaction
				
		//Now attach the shared preference change listener
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(helper.preferenceListener);//Use the default listener provider
	}

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive empty permissions
	 * and results arrays which should be treated as a cancellation.
	 * </p>
	 *
	 * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions  The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			// Matches the request code passed when asking for WRITE_EXTERNAL_STORAGE.
			case 112: {//Request code passed here
				//Warn the user when the WRITE_EXTERNAL_STORAGE permission was not granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					//nothing much to do here
				} else{
					// An interrupted request arrives with an empty grantResults array and is
					// treated as a denial, so the toast is shown then too.
					Toast.makeText(this, "The app was not allowed to write to your storage. " +
							"Hence, it cannot store hymn tune. Please consider granting it this permission", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Returning true for ACTION_MOVE marks it handled, so only non-move events reach the default
	 * handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) 
	{
		//Consume move events, handle the others normally
		return ev.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(ev);		
	}
}
