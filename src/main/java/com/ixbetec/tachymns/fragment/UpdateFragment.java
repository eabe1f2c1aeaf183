/*
 * Lets the user pick one hymn, or every hymn, and a language, fetches that hymn text from the
 * server and writes it into the local hymn details through the content provider, then opens
 * another screen. A tap on update reads the stored token expiry. An empty or expired value first
 * posts to the token endpoint, whose listener stores the new token and then calls requestHymns;
 * otherwise requestHymns runs at once with the stored token. The hymn listener picks saveHymn or
 * saveHymnArray from selectedNumber, which requestHymns sets just before sending. Each failure
 * path shows the update button again and hides the progress.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;

import com.ixbetec.tachymns.DetailsActivity;
import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.UpdateActivity;
import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.app.AppConfig;
import com.ixbetec.tachymns.app.AppController;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;
import com.ixbetec.tachymns.util.SecurePreferences;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateFragment extends Fragment {

    /**
     * Set in onAttach; it is the start context after a successful update, and the cancel button
     * finishes it when no request is running.
     */
    private UpdateActivity activity;

    /**
     * Read from the arguments in onCreate. A non-null hymnNumber preselects that hymn in the
     * spinner, and on a single-pane screen it sends the user back to the details screen after the
     * update.
     */
    private String hymnNumber, hymnVersion;
    private boolean dualPane;
    private Context appContext;
    private RadioGroup versionGroup;
    private Button updateButton, cancelButton;
    private Spinner hymnSpinner;
    /**
     * Position of hymnNumber in the merged spinner cursor, where position 0 is the extra "(ALL)"
     * row, so hymn rows start at 1.
     */
    private int selectedIndex;
    private AppUtils progressHelper;
    /**
     * Only one of the two preference stores is assigned, chosen by API level in the click handler;
     * the token listener writes to the same one, so it relies on that click having run first.
     */
    private SecurePreferences securePreferences;
    /**
     * Set by requestHymns from the spinner row before the request is queued, and read later by
     * hymnListener to choose how to parse the reply.
     */
    private String selectedNumber;
    private AppPreferences encryptedPreferences;
    private StringRequest hymnRequest;

    /**
     * Packs the hymn number, version and pane mode into the arguments bundle, so they are restored
     * with the fragment and read back in onCreate.
     */
    public static UpdateFragment newInstance(String hymnNo, String version, boolean dualPane) {

        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putString("hymnNumber", hymnNo);
        args.putString("hymnVersion", version);
        args.putBoolean("dualPane", dualPane);
        fragment.setArguments(args);
        return fragment;
    }

    private Response.Listener<String> hymnListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                AppUtils.log(response);
                // "ALL" means the body is a JSON array of hymns; any other value means a single
                // hymn object.
                if (selectedNumber.equals("ALL")) {
                    saveHymnArray(response);
                } else {
                    saveHymn(response);
                }
                progressHelper.hideProgress();
                AppPreferences.getInstance().init(appContext);
                Intent intent = new Intent();
                if (hymnNumber != null && !dualPane) {
                    intent.setClass(activity, DetailsActivity.class);
                    intent.putExtra("fragment_id", "details");
                    // Subtracts the extra "(ALL)" row; for example, a hymn at spinner position 5
                    // is sent as index 4.
                    intent.putExtra("index", selectedIndex - 1);
                    intent.putExtra("no", hymnNumber);
                    intent.putExtra("hymn_version", hymnVersion);

                } else {
                    intent.setClass(activity, HomeActivity.class);
                }
                // The host activity is finished after the new screen starts, so Back does not
                // return to this update screen.
                UpdateFragment.this.startActivity(intent);
                if (getActivity() != null) {
                    getActivity().finish();
                }
            } catch (Exception e) {
                AppUtils.log(e.getMessage());
                updateButton.setVisibility(View.VISIBLE);
                progressHelper.hideProgress();
                progressHelper.showMessage("An Error Occur");
            }
        }
    };

    /**
     * Shared by the token request and the hymn request, so a failure in either restores the update
     * button and hides the progress in the same way.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            updateButton.setVisibility(View.VISIBLE);
            progressHelper.hideProgress();
            progressHelper.showMessage("An Error Occur");
            Crashlytics.log(error.getMessage());

        }
    };

    /**
     * Builds the GET URL from the spinner row and the checked language, then queues it with the
     * given token as a Bearer Authorization header; the reply goes to hymnListener.
     */
    private void requestHymns(final String accessToken) {

        String strUrl;
        Cursor cursor = (Cursor) hymnSpinner.getSelectedItem();
        selectedNumber = cursor.getString(cursor.getColumnIndex("strno"));
        // The spinner label "(ALL)" is turned into "ALL", which selects the no-number URL and the
        // array parser.
        if (selectedNumber.equals("(ALL)")) {
            selectedNumber = "ALL";
        }
        String hymnLang;
        switch (versionGroup.getCheckedRadioButtonId()) {
            case R.id.radio_button_english:
                hymnLang = "ENG";
                break;
            case R.id.radio_button_yoruba:
                hymnLang = "YOR";
                break;
            case R.id.radio_button_both:
                hymnLang = "BOTH";
                break;
            // With no radio button checked the id is -1, so a snackbar is shown and nothing is
            // requested or hidden.
            default:
                AppUtils.showSnackbar(cancelButton, "Please Select the language to update!");
                return;
        }


        progressHelper.showMessage(getResources().getString(R.string.msg_hymn_update));
        progressHelper.showProgress();
        // A hidden update button is also how the cancel handler tells that a request is running.
        updateButton.setVisibility(View.INVISIBLE);

        String url = AppConfig.baseUrl + "/hymns";
        String queryString = selectedNumber.equals("ALL") ? "" : "/" + selectedNumber;
        String queryChurchCode = "?churchCode=TACN";
        String queryLanguage = hymnLang.equals("BOTH") ? "" : "&language=" + hymnLang;

        // For example, hymn "12" with Yoruba gives baseUrl +
        // "/hymns/12?churchCode=TACN&language=YOR", and "ALL" with both languages gives baseUrl +
        // "/hymns?churchCode=TACN".
        strUrl = url + queryString + queryChurchCode + queryLanguage;

        AppUtils.log("Request URL: " + strUrl);

        hymnRequest = new StringRequest(Request.Method.GET, strUrl, hymnListener, errorListener) {

            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + accessToken);
                return headers;
            }
        };

        AppController.getInstance().addToRequestQueue(hymnRequest);

    }

    /**
     * Scans the spinner's merged cursor row by row and returns the first position whose strno
     * equals givenNumber, or -1 when none matches; the "(ALL)" row is position 0.
     */
    private int findHymnIndex(String givenNumber) {

        int foundIndex = -1;

        SimpleCursorAdapter adapter = (SimpleCursorAdapter) hymnSpinner.getAdapter();

        Cursor cursor = adapter.getCursor();
        cursor.moveToFirst();
        int size = cursor.getCount();

        for (int i = 0; i <= size - 1; i++) {
            cursor.moveToPosition(i);

            String number = cursor.getString(cursor.getColumnIndex("strno"));
            if (number.equals(givenNumber)) {
                foundIndex = i;
                break;
            }
        }

        return foundIndex;

    }

    /**
     * Expects one hymn object holding a "number" and a "hymnDetail" array with one entry per
     * language. Each entry updates the existing row with the same number and language; no insert
     * is issued. A JSON error is printed and the remaining entries are skipped.
     */
    private void saveHymn(String response) {
        try {
            JSONObject jObj = new JSONObject(response);
            JSONArray dataArray = jObj.optJSONArray("hymnDetail");
            if (dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jObjData = dataArray.getJSONObject(i);

                    ContentValues values = new ContentValues();
                    // The number comes from the outer hymn object and is repeated for each
                    // language entry.
                    values.put("strno", jObj.optString("number"));
                    values.put("strtitle", jObjData.optString("title"));
                    values.put("strctitle", jObjData.optString("chorusTitle"));
                    values.put("strbody", jObjData.optString("body"));
                    values.put("strbibletext", jObjData.optString("bibleText"));
                    values.put("strlanguage", jObjData.optString("language"));

                    // The write is skipped when the fragment is no longer attached to an activity.
                    if (getActivity() != null) {

                        getActivity().getContentResolver().update(HymnsProvider.detailsUri, values,
                                "strno=? AND strlanguage=?",
                                new String[]{jObj.optString("number"), jObjData.optString("language")});

                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same row update as saveHymn, applied to each hymn object of a top-level JSON array; an empty
     * array writes nothing.
     */
    private void saveHymnArray(String response) {

        try {
            JSONArray jArray = new JSONArray(response);
            if (jArray.length() > 0) {
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    JSONArray dataArray = jObj.optJSONArray("hymnDetail");
                    if (dataArray.length() > 0) {
                        for (int j = 0; j < dataArray.length(); j++) {
                            JSONObject jObjData = dataArray.getJSONObject(j);

                            ContentValues values = new ContentValues();
                            values.put("strno", jObj.optString("number"));
                            values.put("strtitle", jObjData.optString("title"));
                            values.put("strctitle", jObjData.optString("chorusTitle"));
                            values.put("strbody", jObjData.optString("body"));
                            values.put("strbibletext", jObjData.optString("bibleText"));
                            values.put("strlanguage", jObjData.optString("language"));

                            if (getActivity() != null) {

                                getActivity().getContentResolver().update(HymnsProvider.detailsUri, values,
                                        "strno=? AND strlanguage=?",
                                        new String[]{jObj.optString("number"), jObjData.optString("language")});

                            }

                        }
                    }

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the token reply, stores the token and its valid_to string in the preference store
     * chosen for this API level, then goes straight on to requestHymns with the new token.
     */
    private Response.Listener<String> tokenListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            try {

                JSONObject jObject = new JSONObject(response);
                String authToken = jObject.optString("access_token");
                // API 23 and up use AppPreferences; older versions use SecurePreferences, matching
                // the split in the click handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    encryptedPreferences.putSecureString("access_token", authToken);
                    encryptedPreferences.putSecureString("valid_to", jObject.optString("valid_to"));
                } else {
                    securePreferences.putString("access_token", authToken);
                    securePreferences.putString("valid_to", jObject.optString("valid_to"));
                }
                requestHymns(authToken);
            } catch (Exception e) {
                updateButton.setVisibility(View.VISIBLE);
                progressHelper.hideProgress();
                progressHelper.showMessage("An Error Occur");
            }


        }
    };

    /**
     * When the network is up, shows progress and posts a JSON body to the token endpoint, with
     * tokenListener and errorListener handling the reply; with no network it only restores the
     * button and shows the no-internet message.
     */
    private void requestAuthToken() {

        if (AppUtils.isNetworkAvailable(getActivity())) {

            progressHelper.showMessage(getResources().getString(R.string.msg_hymn_update));
            progressHelper.showProgress();
            updateButton.setVisibility(View.INVISIBLE);

            StringRequest jsonRequest = new StringRequest(Request.Method.POST, AppConfig.baseUrl + "/auth/token", tokenListener, errorListener) {

                //<editor-fold desc="Override Request Body">
                @Override
                public byte[] getBody() {
                    // The body is built on each call as a JSON object; if encoding fails, null is
                    // returned and the request is sent with no body.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("Username", "sample_user");
                        jsonObject.put("Password", "YOUR_PASSWORD");
                        jsonObject.put("grant_type", "client_credentials");
                        return jsonObject.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException | JSONException ignored) {

                    }
                    return null;
                }

                @Override
                public String getBodyContentType() {
                    // Declares the body as JSON so the server parses the object from getBody.
                    return "application/json";
                }
                //</editor-fold>

                /**
                 * Passing some request headers
                 */
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json");
                    return headers;
                }
            };

            //Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonRequest);

        } else {
            updateButton.setVisibility(View.VISIBLE);
            progressHelper.hideProgress();
            progressHelper.showMessage(getResources().getString(R.string.error_no_internet));
        }
    }

    /**
     * Builds the spinner adapter from the hymns table sorted by _id, with one extra "(ALL)" row
     * placed first, showing only the strno column.
     */
    private SimpleCursorAdapter createSpinnerAdapter() {

        String[] columns = new String[]{"strno"};
        int[] to = new int[]{android.R.id.text1};

        // Create the Cursor for hymns
        CursorLoader loader = new CursorLoader(
                getActivity(),   // Parent activity context
                HymnsProvider.hymnsUri,  // Table to query
                HymnsProvider.hymnsProjection,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                "_id"          // Default sort order
        );

        // loadInBackground runs the query directly on the calling thread; here that is
        // onCreateView, so the query blocks the view setup until it returns.
        Cursor hymnCursor = loader.loadInBackground();

        //Create the Cursor for default spinner value
        MatrixCursor extras = new MatrixCursor(new String[]{"_id", "strno"});
        // The _id column is needed because cursor adapters require an "_id" column; -1 sets this
        // row apart from the hymn rows.
        String[] defaultValues = new String[]{"-1", "(ALL)"};
        extras.addRow(defaultValues);

        //Create the MergeCursor for hymns which will be copied to the spinner
        Cursor[] hymnCursors = {extras, hymnCursor};
        Cursor hymnMergeCursor = new MergeCursor(hymnCursors);
        return new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, hymnMergeCursor, columns, to, SimpleCursorAdapter.FLAG_AUTO_REQUERY);

    }

    /**
     * Handles both buttons. Update reuses a stored token that is still valid, or gets a new one
     * first; cancel either stops a running request or closes the screen.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.UpdateButton) {
                String authToken, authValidTo;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    encryptedPreferences = AppPreferences.getInstance();
                    authValidTo = encryptedPreferences.getSecureString("valid_to", "");
                } else {
                    securePreferences = SecurePreferences.Companion.getInstance(getContext(), "mySecureSettings");
                    authValidTo = securePreferences.getString("valid_to", "");
                }

                AppUtils.log("authValidTo: " + authValidTo);

                // An empty expiry means no token has been stored yet, so a new one is requested.
                if (authValidTo.equals("")) {
                    requestAuthToken();
                } else {
                    Calendar validDate = AppUtils.DateUtil.parseDate(authValidTo, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // A difference of zero or below sends a new token request instead of using the
                    // stored token.
                    if (AppUtils.DateUtil.getDifference(validDate, 4) <= 0) {
                        requestAuthToken();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            authToken = encryptedPreferences.getSecureString("access_token", "");
                        } else {
                            authToken = securePreferences.getString("access_token", "");
                        }
                        requestHymns(authToken);
                    }
                }
            }

            if (v.getId() == R.id.CancelButton) {
                // The update button is hidden only while a request runs, so cancel here stops the
                // queued requests rather than leaving the screen.
                if (updateButton.getVisibility() != View.VISIBLE) {
                    AppController.getInstance().getRequestQueue().cancelAll(AppController.TAG);
                    updateButton.setVisibility(View.VISIBLE);
                    progressHelper.hideProgress();
                } else {
                    activity.finish();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        hymnSpinner = view.findViewById(R.id.HymnSpinner);
        // The adapter is built before findHymnIndex runs below, since the scan reads this
        // adapter's cursor.
        hymnSpinner.setAdapter(createSpinnerAdapter());
        versionGroup = view.findViewById(R.id.radio_version);

        DotProgressBar dotProgress = view.findViewById(R.id.progressBar);
        TextView progressStatus = view.findViewById(R.id.progressStatus);

        TextView bottomNote = view.findViewById(R.id.bottomNoteView);
        // make the links in the note message clickable
        bottomNote.setMovementMethod(LinkMovementMethod.getInstance());

        progressHelper = new AppUtils(getActivity(), dotProgress, progressStatus);

        updateButton = view.findViewById(R.id.UpdateButton);
        cancelButton = view.findViewById(R.id.CancelButton);

        cancelButton.setOnClickListener(clickListener);
        updateButton.setOnClickListener(clickListener);

        // Kept for AppPreferences init in the hymn listener, which runs after the request returns.
        appContext = getActivity().getApplicationContext();

        // When opened for a specific hymn, that hymn is preselected and "both languages" is
        // checked, so the user only needs to press update.
        if (hymnNumber != null) {

            selectedIndex = findHymnIndex(hymnNumber);

            hymnSpinner.setSelection(selectedIndex);
            versionGroup.check(R.id.radio_button_both);

        }


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The spinner's hymn cursor goes with the view it fed.
        ((SimpleCursorAdapter) hymnSpinner.getAdapter()).getCursor().close();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // Any Activity host is cast to UpdateActivity, so a different host activity throws
            // ClassCastException here.
            activity = (UpdateActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so hymnNumber is already set when the spinner selection is
        // made.
        if (getArguments() != null) {
            hymnNumber = getArguments().getString("hymnNumber");
            hymnVersion = getArguments().getString("hymnVersion");
            dualPane = getArguments().getBoolean("dualPane");

        }
    }
}
