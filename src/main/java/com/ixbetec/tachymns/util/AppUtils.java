/*
 * Applies display settings to one Activity and offers small UI and date helpers. Construction
 * reads the default preferences and sets the screen orientation and the keep-screen-on flag.
 * preferenceListener handles later changes: it re-applies orientation and copies the title-case
 * and day/night choices into AppPreferences as integers. The three-argument constructor also takes
 * a progress bar and a text view, which the show and hide methods toggle. The static members and
 * the nested DateUtil need no instance.
 */
package com.ixbetec.tachymns.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbetec.tachymns.R;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtils {
    private Activity activity;
    private DotProgressBar progressBar;
    private TextView textView;


    /**
     * The listener acts only once the caller registers it on the default preferences. Keeping it
     * in a field holds a strong reference, which matters because SharedPreferences holds
     * registered listeners only weakly.
     */
    public SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("orientation")) {
                // List-style settings store their choices as strings such as "2", so each value is
                // parsed to an int; a non-numeric value throws NumberFormatException.
                int orientationValue = Integer.parseInt(sharedPreferences.getString("orientation", "1"));
                applyOrientation(orientationValue);
            }
            if (key.equals("title_case")) {
                int caseValue = Integer.parseInt(sharedPreferences.getString("title_case", "1"));
                // init runs before each put because the singleton's stores are null until it is
                // initialised, and calling it again only reopens them.
                AppPreferences.getInstance().init(activity);
                AppPreferences.getInstance().putInt("title_case", caseValue);
            }
            if (key.equals("day_night_mode")) {
                int dayNightModeMenuID = Integer.parseInt(sharedPreferences.getString("day_night_mode", "1"));
                AppPreferences.getInstance().init(activity);
                AppPreferences.getInstance().putInt("day_night_mode", dayNightModeMenuID);
            }
        }
    };

    /**
     * This constructor leaves the progress bar and text view null, so the progress and message
     * methods need the three-argument constructor.
     */
    public AppUtils(Activity context) {
        init(context);
    }

    public AppUtils(Activity context, DotProgressBar theProgressBar, TextView theTextView) {
        init(context);
        progressBar = theProgressBar;
        textView = theTextView;
    }

    /**
     * Codes 1, 2 and 3 select sensor, portrait and landscape; any other code leaves the current
     * orientation unchanged.
     */
    private void applyOrientation(int orientationValue) {
        switch (orientationValue) {
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 3:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    private void init(Activity context) {
        activity = context;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        int orientationValue = Integer.parseInt(sharedPref.getString("orientation", "1"));
        boolean keepScreenOn = sharedPref.getBoolean("screen_state", false);

        // Uses the same mapping as applyOrientation, applied once from the stored value, which
        // defaults to "1" (follow the sensor).
        switch (orientationValue) {
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 2:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 3:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // The flag is cleared as well as set, so turning the setting off also takes effect when
        // this runs.
        if (keepScreenOn)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void showSnackbar(View view, String message) {
        // Shows a long-duration snackbar with a red background and white message text;
        // snackbar_text is the Material library's own id for the message view.
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(Color.RED);
        // Changing message text color
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network yields false, while a connection still being set up counts as
        // available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public static void log(String message) {
    }

    public static void logError(String message) {
    }

    /**
     * Shows the message as the field's error and moves the focus to it.
     */
    public static void setFieldError(EditText field, String message) {
        field.setError(message);
        field.requestFocus();
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
    }

    public void showMessage(String message){
        // Shows only the text, leaving the progress bar at its current visibility.
        textView.setText(message);
        textView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        textView.setVisibility(View.VISIBLE);
    }

    public void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public static class DateUtil {
        public static int getDifference(Calendar lowerCal, int interval) {
            // Measures from lowerCal to the current time, so a lowerCal in the past gives a
            // negative number.
            return getDifference(lowerCal, Calendar.getInstance(), interval);
        }

        // Difference in seconds, divided according to the interval code (4, 5 or 6)
        public static int getDifference(Calendar lowerCal, Calendar higherCal, int interval) {
            // The subtraction is lower minus higher. For example, lowerCal 90 s before higherCal
            // with interval 5 gives -90000 ms, then -90.0 s, then (int)-90 / 60 = -1, because the
            // cast binds before the division and integer division truncates toward zero. Interval
            // codes other than the three return 0.
            long diff = lowerCal.getTimeInMillis() - higherCal.getTimeInMillis();
            float seconds = diff / 1000.0f;
            switch (interval) {
                case 4:
                    return (int) seconds;
                case 5:
                    return (int) seconds / 60;
                case 6:
                    return (int) seconds / 3600;
            }

            return 0;
        }

        public static Calendar parseDate(String dateString, String dateFormat) {
            Calendar calendar = Calendar.getInstance();
            Date date = null;
            try {
                // Locale.US makes month and day names parse the same whatever the device locale.
                date = new SimpleDateFormat(dateFormat, Locale.US).parse(dateString);
                calendar.setTime(date);
            } catch (ParseException e) {
                // A string that does not parse leaves the current time.
                e.printStackTrace();
            }
            return calendar;
        }


    }
}
