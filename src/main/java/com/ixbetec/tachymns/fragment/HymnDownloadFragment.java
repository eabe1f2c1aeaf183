/*
 * Downloads the hymn and hymn-category data from the API and writes them into the app's content
 * provider, reporting progress to the hosting UpdateActivity. onCreateView reuses a stored access
 * token while its expiry lies ahead; otherwise requestToken posts credentials, and tokenListener
 * stores the new token and expiry before calling requestHymns. requestHymns queues two authorised
 * GETs through Volley, and their responses are parsed and inserted on background threads by
 * HymnInsertTask and CategoryInsertTask. Only the hymn task reports back to the activity, which is
 * told the database is downloaded when that task succeeds; network and parse failures show the
 * Retry and Cancel buttons with a status message.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.UpdateActivity;
import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.app.AppConfig;
import com.ixbetec.tachymns.app.AppController;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;
import com.ixbetec.tachymns.util.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HymnDownloadFragment extends Fragment {
    /**
     * Token store used below API 23, while secureStorage is used from API 23 on. Only one of the
     * two is set in onCreateView, and each read and write picks the store by SDK level, so a saved
     * token is found again.
     */
    private SecurePreferences secureSettings;
    private AppPreferences secureStorage;
    /**
     * Set in onAttach and passed to the insert tasks, which hold it only through a WeakReference.
     */
    public UpdateActivity activity;
    private ProgressBar progressBar;
    private TextView statusView;
    private Button cancelButton;
    private Button retryButton;

    private Response.Listener<String> hymnsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // Volley delivers this response on the main thread, so parsing and inserting are moved
            // to a background task.
            new HymnInsertTask(activity).execute(response);
        }
    };

    private Response.Listener<String> categoriesListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            //insert Categories into database
            new CategoryInsertTask(activity).execute(response);
        }
    };

    private Response.Listener<String> tokenListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // optString yields an empty string for a missing key, so an absent token or expiry is
            // stored as empty. Any exception, such as a reply that is not a JSON object, ends in
            // the retry state.
            JSONObject obj;
            try {
                obj = new JSONObject(response);
                String token = obj.optString("access_token");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    secureStorage.putSecureString("access_token", token);
                    // valid_to is kept as the server sent it; onCreateView later parses it with
                    // the pattern yyyy-MM-dd'T'HH:mm:ss'Z'.
                    secureStorage.putSecureString("valid_to", obj.optString("valid_to"));
                } else {
                    secureSettings.putString("access_token", token);
                    secureSettings.putString("valid_to", obj.optString("valid_to"));
                }
                requestHymns(token);
            } catch (Exception ex) {
                showRetry();
                setStatus("An Error Occur");
            }
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by the token, hymn and category requests, so a failure of any one of them
            // shows the retry controls.
            String message = error.getMessage();
            AppUtils.logError("error: " + message);
            showRetry();
            setStatus("An Error Occur");
            Crashlytics.log(message);
        }
    };

    private void requestHymns(final String token) {
        try {
            String hymnsUrl = AppConfig.baseUrl + "/hymns?churchCode=TACN";
            String categoriesUrl = AppConfig.baseUrl + "/hymnCategories?churchCode=TACN";
            statusView.setText(getResources().getString(R.string.msg_manual_download));
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            // Both requests send the captured token as a Bearer Authorization header. They run
            // independently in the queue, so categories may be inserted before or after the hymns.
            StringRequest hymnReq = new StringRequest(Request.Method.GET, hymnsUrl, hymnsListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headersList = new HashMap<>();
                    headersList.put("Authorization", "Bearer " + token);
                    return headersList;
                }
            };
            StringRequest categoriesReq = new StringRequest(Request.Method.GET, categoriesUrl, categoriesListener, errorListener) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headersList = new HashMap<>();
                    headersList.put("Authorization", "Bearer " + token);
                    return headersList;
                }
            };

            AppController.getInstance().addToRequestQueue(hymnReq);
            AppController.getInstance().addToRequestQueue(categoriesReq);
        } catch (Exception ex) {
            showRetry();
            setStatus("An Error Occur");
        }
    }

    /**
     * Holds the activity through a WeakReference so a pending insert does not keep a finished
     * activity alive; onPostExecute checks for null and for finishing before touching it.
     */
    static class HymnInsertTask extends AsyncTask<String, String, String> {
        private WeakReference<UpdateActivity> activityRef;

        HymnInsertTask(UpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            activityRef.get().setProgressStatus("Inserting Hymns ...");
        }

        @Override
        protected String doInBackground(String... args) {
            String retVal = null;
            try {
                UpdateActivity activity = activityRef.get();
                // Parsing here first means a response that is not a JSON array returns the error
                // text without inserting anything; the array is then serialised again for
                // insertHymns.
                JSONArray hymns = new JSONArray(args[0]);
                insertHymns(activity, hymns.toString());
            } catch (JSONException ex) {
                AppUtils.logError(ex.getMessage() + "");
                retVal = "Network Error";
                Crashlytics.logException(ex);
            }
            // null signals success to onPostExecute; any other value is shown as the status.
            return retVal;
        }

        @Override
        protected void onProgressUpdate(String... text) {
        }

        @Override
        protected void onPostExecute(String success) {
            UpdateActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                // Retry controls are shown in both outcomes before the result is reported.
                activity.showRetryControls();
                if (success == null)
                    activity.onDatabaseDownloaded();
                else activity.setProgressStatus(success);
            } else AppUtils.logError("Update Activity is NULL on post execute");
        }
    }

    /**
     * The context is null when the weak reference was cleared; the JSON is then still walked, but
     * nothing is inserted.
     */
    private static void insertHymns(Context activity, String jsonHymns) throws JSONException {
        try {
            JSONArray hymns = new JSONArray(jsonHymns);
            ContentValues values;
            //Insert all the hymns into the database
            if (hymns.length() > 0) {
                for (int i = 0; i < hymns.length(); i++) {
                    JSONObject obj = hymns.getJSONObject(i);
                    //Define a new map to contain the values to be inserted
                    values = new ContentValues();
                    // Hymn rows get sequential ids from 1 in response order, whatever their hymn
                    // number; for example, the third array entry gets _id 3.
                    values.put("_id", i + 1);
                    values.put("strno", obj.optString("number"));
                    values.put("category", obj.optString("categoryID"));
                    values.put("tune_id", obj.optString("tuneID"));
                    values.put("tune", obj.optString("numberOfTune"));
                    // Sets the value of the lyrics and load details table
                    if (activity != null)
                        activity.getContentResolver().insert(HymnsProvider.hymnsUri, values);
                    // optJSONArray also returns null when the value is present but is not an
                    // array.
                    JSONArray details = obj.optJSONArray("hymnDetail");
                    // A hymn sent without its detail array is stored without details.
                    if (details != null && details.length() > 0) {
                        for (int j = 0; j < details.length(); j++) {
                            JSONObject hymn = details.getJSONObject(j);
                            values = new ContentValues();
                            // For hymn index i and detail index j the id is 2i + j + 1; for
                            // example, i = 2 and j = 1 give 6.
                            values.put("_id", i + j + i + 1);
                            // Each detail row is tied back to its hymn by the parent's number, not
                            // by the hymn row id.
                            values.put("strno", obj.optString("number"));
                            values.put("strtitle", hymn.optString("title"));
                            values.put("strctitle", hymn.optString("chorusTitle"));
                            values.put("strbody", hymn.optString("body"));
                            values.put("strbibletext", hymn.optString("bibleText"));
                            values.put("strlanguage", hymn.optString("language"));
                            if (activity != null)
                                activity.getContentResolver().insert(HymnsProvider.detailsUri, values);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            AppUtils.logError(ex.getMessage());
            // A malformed entry fails the download, so the database is not marked downloaded.
            throw ex;
        }
    }

    /**
     * Touches a view, so it must run on the main thread; the callers here are Volley listeners and
     * click handlers.
     */
    private void setStatus(String text) {
        statusView.setText(text);
    }

    /**
     * Works like HymnInsertTask, but its result only reaches the log; a failed category insert
     * shows no error and does not affect the completion reported by the hymn task.
     */
    static class CategoryInsertTask extends AsyncTask<String, String, String> {
        private WeakReference<UpdateActivity> activityRef;

        CategoryInsertTask(UpdateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... args) {
            String retVal = null;
            try {
                UpdateActivity activity = activityRef.get();
                // Only a response that is not a JSON array returns the error text; JSON errors
                // inside insertCategories are logged there and not rethrown.
                JSONArray list = new JSONArray(args[0]);
                insertCategories(activity, list.toString());
            } catch (JSONException ex) {
                AppUtils.logError(ex.getMessage() + "");
                retVal = "Network Error";
                Crashlytics.logException(ex);
            }
            return retVal;
        }

        @Override
        protected void onProgressUpdate(String... text) {

        }

        @Override
        protected void onPostExecute(String success) {
            UpdateActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                AppUtils.logError("Category Insert is Finished");
            } else AppUtils.logError("Update Activity is NULL on post execute of Category");
        }
    }

    /**
     * Unlike insertHymns, a JSON error is logged and swallowed here, so categories inserted before
     * the bad entry stay in the provider.
     */
    private static void insertCategories(Context activity, String jsonCategories) {
        try {
            JSONArray list = new JSONArray(jsonCategories);
            ContentValues values;
            if (list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.getJSONObject(i);
                    values = new ContentValues();
                    // Category rows use the server's categoryID as their id; optInt gives 0 when
                    // it is missing or not a number.
                    values.put("_id", obj.optInt("categoryID"));
                    values.put("stretitle", obj.optString("englishTitle"));
                    values.put("strytitle", obj.optString("yorubaTitle"));
                    values.put("hymn_range", obj.optString("normalRange"));
                    values.put("appendix_range", obj.optString("appendixRange"));
                    if (activity != null)
                        activity.getContentResolver().insert(HymnsProvider.categoryUri, values);
                }
            }
        } catch (JSONException ex) {
            AppUtils.logError(ex.getMessage());
        }
    }

    /**
     * Hides the progress bar and offers both Retry and Cancel; Retry always starts over with a
     * fresh token request.
     */
    private void showRetry() {
        progressBar.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewContainer, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hymn_download, viewContainer, false);
        String validTo;
        // Picks the token store by SDK level and reads the stored expiry; an empty string means no
        // expiry has been saved yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            secureStorage = AppPreferences.getInstance();
            validTo = secureStorage.getSecureString("valid_to", "");
        } else {
            secureSettings = SecurePreferences.Companion.getInstance(getContext(), "mySecureSettings");
            validTo = secureSettings.getString("valid_to", "");
        }
        progressBar = view.findViewById(R.id.downloadProgressBar);
        progressBar.setIndeterminate(true);
        statusView = view.findViewById(R.id.progressStatus);
        cancelButton = view.findViewById(R.id.CancelButton);
        // Cancel closes the hosting activity.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });

        retryButton = view.findViewById(R.id.RetryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestToken();
            }
        });

        // Reuse the stored token while it is still valid, otherwise request a new one
        if (!validTo.equals("")) {
            // The stored expiry is parsed and compared by AppUtils.DateUtil; a positive result
            // reuses the stored token, and zero or less requests a new one.
            Calendar date = AppUtils.DateUtil.parseDate(validTo, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            int secondsLeft = AppUtils.DateUtil.getDifference(date, 4);
            if(secondsLeft > 0){
                String token;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    token = secureStorage.getSecureString("access_token", "");
                else
                    token = secureSettings.getString("access_token", "");
                requestHymns(token);
            } else requestToken();
        } else requestToken();
        return view;
    }

    private void requestToken() {
        // Without a network connection nothing is queued, and the retry state is shown with the
        // no-internet message.
        if (AppUtils.isNetworkAvailable(getActivity())) {
            String tokenUrl = AppConfig.baseUrl + "/auth/token";
            statusView.setText(getResources().getString(R.string.msg_manual_download));
            progressBar.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.INVISIBLE);
            // POSTs the JSON credentials; the reply goes to tokenListener and failures go to
            // errorListener.
            StringRequest tokenReq = new StringRequest(Request.Method.POST, tokenUrl, tokenListener, errorListener) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public byte[] getBody() {
                    // The body is the UTF-8 bytes of a JSON object with Username and Password; if
                    // building it fails, null is returned and the request is sent without a body.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("Username", "YOUR_API_USERNAME");
                        obj.put("Password", "YOUR_API_PASSWORD");
                        return obj.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException | JSONException ex) {
                        return null;
                    }
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The JSON content type is declared both through getBodyContentType and in
                    // this header.
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };
            AppController.getInstance().addToRequestQueue(tokenReq);
        } else {
            showRetry();
            setStatus(getResources().getString(R.string.error_no_internet));
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity host is kept, and it is cast to UpdateActivity, so any other Activity
        // host throws ClassCastException here.
        if (activity instanceof Activity)
            this.activity = (UpdateActivity) activity;
    }

}
