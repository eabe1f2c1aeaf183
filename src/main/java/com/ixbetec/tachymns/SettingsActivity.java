package com.ixbetec.tachymns;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.List;

/**
 * This activity would be used to display the Settings to the User with ease
 */
public class SettingsActivity extends PreferenceActivity
{
	SharedPreferences preferences;//The Shared Preferences
	AppUtils helper;//Holds the listener: the preferences keep only a weak reference to it
	/**
	 * Static so the static change listener and onBackPressed share it. It is set when the
	 * day_night_mode listener fires.
	 */
	private static boolean dayNightChanged;

	/**
	 * Determine if the device is not xlarge
	 */
	private static boolean isNotXLargeScreen(Context context) 
	{
		// True for small, normal and large screens.
		return !isXLargeScreen(context);//Determine it is a small or normal determine
	}
	
	/**
	 * Setup the compatible preference
	 */
	@SuppressWarnings("deprecation")
	private void setupPreferences()
	{
		// Extra-large screens get their preferences through the headers in onBuildHeaders.
		if (!isNotXLargeScreen(this)) return;//The big layout uses the headers instead
		
		//IMPORTANT NOTE: These steps must be must in this exact order to load the PreferenceCategory Headers
		//otherwise it will be just one big useless PreferenceScreen for small screens
		//On the dummy preferences frag, add this only for the small layout preference:
		this.addPreferencesFromResource(R.xml.pref_dummy);
		//Add 'general' preferences, defined in the XML file
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(R.string.pref_header_general);
		// The category must be added to the screen before pref_general is added, so its entries
		// appear under this header.
		getPreferenceScreen().addPreference(category);
		//Must add this here to avoid error
		addPreferencesFromResource(R.xml.pref_general);
		
		//Now binding those preferences to update their summaries dynamically			
		bindPreferenceSummary(findPreference("title_case"));
		bindPreferenceSummary(findPreference("day_night_mode"));
		bindPreferenceSummary(findPreference("orientation"));
		// Binding calls the listener at once, which sets the flag for day_night_mode. It is reset
		// here so only a real change by the user counts.
		dayNightChanged = false;
		//END NOTE
	}
		
	/**
	 * Binds a preference's summary to its value. More specifically, when
	 * the preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 */
	private static void bindPreferenceSummary(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		
		// Trigger the listener immediately with the preference's current value.
		preferenceChangeListener.onPreferenceChange(preference, PreferenceManager
				.getDefaultSharedPreferences(preference.getContext()).getString(
						preference.getKey(), ""));
	}
	
	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object value)
		{
			String stringValue = value.toString();
			
			if(preference instanceof ListPreference)
			{
				//Now determine if the current preference will affect the backdrop
				if (preference.getKey().equals("day_night_mode"))
					dayNightChanged = true;

				//For list preferences, look up the correct display value in
				//following the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// The index is -1 when the value is not among the entry values, and the summary is
				// then cleared.
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index]: null);
			}
			// Returning true lets the new value be saved.
			return true;
		}
	};
	
	/**
	 * Determine if the device is a 10" tablet (i.e. is xlarge).
	 */
	private static boolean isXLargeScreen(Context context)
	{
		// Masks out the size bits of screenLayout. XLARGE is the largest size constant, so >=
		// means extra large.
		return (context.getResources().getConfiguration().screenLayout
			& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * Yes restarts the whole process into HomeActivity. No closes the settings without restarting.
	 */
	void showRestartDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
				// triggerRebirth ends the current process and starts the intent in a new one.
				ProcessPhoenix.triggerRebirth(SettingsActivity.this, intent);
			}
		});
		
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				SettingsActivity.this.finish();
			}	
		});
		
		builder.setTitle("Day Night Mode");
		builder.setMessage("The Day Night Setting has been changed. Do you want to restart the app to reflect the changes");
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			boolean unanswered = savedInstanceState != null && dayNightChanged;
			addPreferencesFromResource(R.xml.pref_general);
			
			//Now binding those preferences to update their summaries dynamically			
			bindPreferenceSummary(findPreference("title_case"));
			bindPreferenceSummary(findPreference("day_night_mode"));
			bindPreferenceSummary(findPreference("orientation"));
			// Reset for the same reason as in setupPreferences, because binding fires the
			// listener; a recreation keeps an unanswered change, as in onPostCreate.
			dayNightChanged = unanswered;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Only GeneralPreferenceFragment may be loaded from a header. Every other fragment name is
		// rejected.
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}
	
	@Override
	public void onBackPressed()
	{		
		// Once the day/night setting has changed, back asks about a restart instead of simply
		// leaving.
		if (dayNightChanged)
			showRestartDialog();
		else
			super.onBackPressed();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		//Load headers from a resource file if it is a big device
		if (!isNotXLargeScreen(this))
			loadHeadersFromResource(R.xml.pref_headers, target);		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane()
	{
		//Multi pane if it is 10" tablet
		return isXLargeScreen(this) && !isNotXLargeScreen(this); 
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// A recreation (a rotation, say) keeps a day/night change that Back has not asked about yet.
		boolean unanswered = savedInstanceState != null && dayNightChanged;
		// Preferences are added only after the base class has finished creating the activity.
		setupPreferences();
		dayNightChanged |= unanswered;
		
		helper = new AppUtils(this);
		//Initialize the app preferences
		AppPreferences appPrefs = AppPreferences.getInstance();
		appPrefs.init(getApplicationContext());
		
		//The Shared Preferences used instead of the Application preferences
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.registerOnSharedPreferenceChangeListener(helper.preferenceListener);//Use the default listener provider
	}
}
