/*
 * Shows the donation screen: it inflates the layout, installs the toolbar as the action bar, then
 * picks one of two donation fragments by platform version and places it in the details frame with
 * an opening transition.
 */
package com.ixbetec.tachymns;

import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixbetec.tachymns.fragment.DonateFragment;
import com.ixbetec.tachymns.fragment.DonateFragment2;

/**
 * Donation Interface within Tachymns
 * Handles the display of the donation fragment with a neat layout
 */
public class DonateActivity extends AppCompatActivity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donate);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		// Devices on Jelly Bean (API 16) or later get DonateFragment2; older devices fall back to
		// DonateFragment.
		Fragment newFragment = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new DonateFragment2() : new DonateFragment();
		FragmentManager newFragmentManager = getSupportFragmentManager();//Instantiate the fragment manager
		FragmentTransaction transaction = newFragmentManager.beginTransaction();
		// Replace swaps out whatever fragment already sits in details_frame instead of stacking a
		// second one on top.
		transaction.replace(R.id.details_frame, newFragment);//Use the latter layout
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

}
