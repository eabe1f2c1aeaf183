/*
 * Lets a user add a new area, district or assembly entry through a server, and previews or picks
 * the existing ones while doing so. Each tab chooses the kind of entry. Choosing a tab resets the
 * inputs, shows only the fields that kind needs, and calls loadBranch for the area list. Each
 * server reply goes to areasListener, which fills the area spinner, the district spinner or the
 * preview list, depending on the reply's mode and is_spinner values. Picking an area loads its
 * districts, and picking a district loads its assemblies. The Add button validates the inputs and
 * calls insertAssembly, and saveListener reports the result. Both request kinds share the request
 * field, loadingHelper and errorListener.
 */
package com.ixbetec.tachymns.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixbetec.tachymns.AssemblyActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.apis.AssemblyEntry;
import com.ixbetec.tachymns.apis.IdLabel;
import com.ixbetec.tachymns.apis.LabeledItem;
import com.ixbetec.tachymns.app.AppConfig;
import com.ixbetec.tachymns.app.AppController;
import com.ixbetec.tachymns.util.AppUtils;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;
import com.google.android.material.tabs.TabLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the UI state of the add form. Every server call is a POST to AppConfig.baseUrl, sent
 * through the app-wide Volley queue. Replies arrive on the listeners below.
 */
public class AssemblyAddFragment extends Fragment {
    /**
     * Replaced by each loadBranch or insertAssembly call. It is only assigned in this class, and
     * the earlier request is not cancelled.
     */
    private StringRequest request;
    /**
     * Created in onCreateView from the dot progress bar and status text. Every listener uses it,
     * and requests are only issued from onCreateView onward, so it is set before any reply
     * arrives.
     */
    private AppUtils loadingHelper;

    private TabLayout addTypeTab;
    private TextView captionView;
    private Spinner areaSpinner, districtSpinner;
    private EditText nameView, addressView;
    private ListView previewList;

    /**
     * Expects a reply of the form {error, error_msg, download_info: {is_download_exist, mode,
     * is_spinner, details[]}}. It hides the progress first, so every path, including a parse
     * failure, ends the indicator.
     */
    private Response.Listener<String> areasListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            loadingHelper.hideProgress();
            try {
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.getBoolean("error");
                if (error) {
                    AppUtils.log(jObj.getString("error_msg"));
                    loadingHelper.showMessage("An Error Occur");
                } else {
                    // A missing download_info throws JSONException, which is caught below. A
                    // missing is_download_exist reads as false and shows "Nothing Found".
                    JSONObject dwnObj = jObj.getJSONObject("download_info");
                    if (!dwnObj.optBoolean("is_download_exist")) {
                        loadingHelper.showMessage("Nothing Found");
                        return;
                    }
                    // A missing mode reads as an empty string, which matches no case, so nothing
                    // is redrawn. The caption is hidden for spinner replies and shown for list
                    // replies.
                    String mode = dwnObj.optString("mode");
                    boolean isSpinner = dwnObj.optBoolean("is_spinner");
                    captionView.setVisibility(isSpinner ? View.GONE : View.VISIBLE);
                    JSONArray detailsArr = dwnObj.optJSONArray("details");
                    ArrayAdapter ad;
                    switch (mode) {
                        case "AREA": {
                            List<LabeledItem> ais = new ArrayList<>();
                            // The placeholder sits at index 0 with id -1. The click handler
                            // rejects positions below 1, and the item listener ignores index 0, so
                            // the placeholder is never submitted or used for a load.
                            if (isSpinner) {
                                ais.add(new LabeledItem(-1, "-- Select Area --"));
                            }
                            if (detailsArr.length() > 0) {
                                for (int i = 0; i < detailsArr.length(); i++) {
                                    JSONObject obj = detailsArr.getJSONObject(i);
                                    // A missing area_code becomes 0 through optInt. A non-object
                                    // entry makes getJSONObject throw, and that is handled by the
                                    // catch below.
                                    ais.add(new LabeledItem(obj.optInt("area_code"), obj.optString("area")));
                                }
                            }
                            // Spinner form fills the area picker on the Assembly and District
                            // tabs. List form shows the existing areas in the preview on the Area
                            // tab.
                            if (isSpinner) {
                                ad = new ArrayAdapter<>(AssemblyAddFragment.this.getContext(), R.layout.simple_spinner_item, ais);
                                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                areaSpinner.setAdapter(ad);
                            } else {
                                ad = new ArrayAdapter<LabeledItem>(AssemblyAddFragment.this.getContext(), android.R.layout.simple_list_item_1, ais);
                                previewList.setAdapter(ad);
                            }
                            break;
                        }
                        case "DISTRICT": {
                            // District items must stay IdLabel and area items LabeledItem, because
                            // the click and selection handlers cast the spinners' selected items
                            // to exactly these types.
                            List<IdLabel> ais = new ArrayList<>();
                            if (isSpinner) {
                                ais.add(new IdLabel(-1, "-- Select District --"));
                            }
                            if (detailsArr.length() > 0) {
                                for (int i = 0; i < detailsArr.length(); i++) {
                                    JSONObject obj = detailsArr.optJSONObject(i);
                                    ais.add(new IdLabel(obj.optInt("district_code"), obj.optString("district")));
                                }
                            }
                            // On the Assembly tab the districts fill the district spinner. On the
                            // District tab they are listed in the preview.
                            if (isSpinner) {
                                ad = new ArrayAdapter<>(AssemblyAddFragment.this.getContext(), R.layout.simple_spinner_item, ais);
                                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                districtSpinner.setAdapter(ad);
                            } else {
                                ad = new ArrayAdapter<IdLabel>(AssemblyAddFragment.this.getContext(), android.R.layout.simple_list_item_1, ais);
                                previewList.setAdapter(ad);
                            }
                            break;
                        }
                        // Assembly replies get no placeholder and are only shown in the preview
                        // list. A spinner-form reply for this mode is parsed but not displayed.
                        case "ASSEMBLY": {
                            List<AssemblyEntry> ais = new ArrayList<>();
                            if (detailsArr.length() > 0) {
                                for (int i = 0; i < detailsArr.length(); i++) {
                                    JSONObject obj = detailsArr.optJSONObject(i);
                                    ais.add(new AssemblyEntry(obj.optString("area"), obj.optString("district"),
                                            obj.optString("assembly"), obj.optString("address")));
                                }
                            }
                            if (!isSpinner) {
                                ad = new ArrayAdapter<AssemblyEntry>(AssemblyAddFragment.this.getContext(), android.R.layout.simple_list_item_1, ais);
                                previewList.setAdapter(ad);
                            }
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                AppUtils.log(e.getMessage());
                loadingHelper.showMessage("An Error Occur");
            }
        }
    };

    /**
     * Expects {error, error_msg, info: {IsExist, Message}}. Unlike areasListener, a missing error
     * flag reads as false rather than throwing.
     */
    private Response.Listener<String> saveListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                AppUtils.log("response=" + response);
                JSONObject jObj = new JSONObject(response);
                boolean error = jObj.optBoolean("error");
                loadingHelper.hideProgress();
                if (error) {
                    AppUtils.log(jObj.getString("error_msg"));
                    loadingHelper.showMessage("An Error Occur");
                } else {
                    JSONObject infoObj = jObj.optJSONObject("info");
                    boolean exist = infoObj.optBoolean("IsExist");
                    // The server's Message is shown in both outcomes. The text fields are cleared
                    // only when IsExist is true.
                    loadingHelper.showMessage(infoObj.optString("Message"));
                    if (exist) {
                        clearInputs();
                    }
                }
            } catch (JSONException e) {
                AppUtils.log(e.getMessage());
                // Progress is hidden here as well, because a parse failure before the hideProgress
                // call above would otherwise leave it running.
                loadingHelper.hideProgress();
                loadingHelper.showMessage("An Error Occur");
            }
        }
    };

    // Error listener shared by both requests
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Covers timeouts and HTTP failures. The progress is ended and a generic message is
            // shown.
            loadingHelper.hideProgress();
            loadingHelper.showMessage("An Error Occur");
            AppUtils.log("error is " + error.getMessage());
        }
    };

    /**
     * Validates the form for the selected tab, builds the insert parameters, and sends them
     * through insertAssembly. Any failed check shows a field error and returns without a request.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.AddButton) {
                // The keyboard is hidden before validation, so it closes even when a check fails.
                InputMethodManager imm = (InputMethodManager) AssemblyAddFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                if (nameView.getText().toString().trim().equals("")) {
                    AppUtils.setFieldError(nameView, "Please Enter the Name!");
                    return;
                }
                // The tab label in upper case gives "ASSEMBLY", "DISTRICT" or "AREA". These
                // strings are the switch cases here, in the item listener and in the tab listener,
                // so renaming a tab breaks all three.
                String addType = addTypeTab.getTabAt(addTypeTab.getSelectedTabPosition()).getText().toString().toUpperCase(Locale.US);

                // Example: on the Area tab, "North area" becomes "NORTH AREA", which contains
                // "AREA", so it is rejected.
                if (nameView.getText().toString().trim().toUpperCase(Locale.US).contains(addType)) {
                    AppUtils.setFieldError(nameView, "Please Remove the '" + addType + "' word from the " + addType + " Name!");
                    return;
                }

                String area, district, name, address;
                int areaCode, districtCode;
                switch (addType) {
                    case "ASSEMBLY":
                        if (addressView.getText().toString().trim().equals("")) {
                            AppUtils.setFieldError(addressView, "Please Enter the Address!");
                            return;
                        }
                        // Position 0 is the placeholder, and -1 means the spinner has no items, so
                        // any value below 1 means no real choice. Note that these errors are
                        // attached to the name field.
                        if (areaSpinner.getSelectedItemPosition() < 1) {
                            AppUtils.setFieldError(nameView, "Please Select the Area!");
                            return;
                        }
                        if (districtSpinner.getSelectedItemPosition() < 1) {
                            AppUtils.setFieldError(nameView, "Please Select the District!");
                            return;
                        }
                        // Names come from the items' toString and codes from getId. The assembly
                        // name is upper-cased, but the address keeps its case.
                        area = areaSpinner.getSelectedItem().toString().toUpperCase(Locale.US);
                        district = districtSpinner.getSelectedItem().toString().toUpperCase(Locale.US);
                        areaCode = ((LabeledItem) areaSpinner.getSelectedItem()).getId();
                        districtCode = ((IdLabel) districtSpinner.getSelectedItem()).getId();
                        name = nameView.getText().toString().trim().toUpperCase(Locale.US);
                        address = addressView.getText().toString().trim();
                        break;
                    // In district mode the name field becomes the district name. The district code
                    // is -1 and the assembly and address are empty.
                    case "DISTRICT":
                        if (areaSpinner.getSelectedItemPosition() < 1) {
                            AppUtils.setFieldError(nameView, "Please Select the Area!");
                            return;
                        }
                        area = areaSpinner.getSelectedItem().toString().toUpperCase(Locale.US);
                        district = nameView.getText().toString().trim().toUpperCase(Locale.US);
                        areaCode = ((LabeledItem) areaSpinner.getSelectedItem()).getId();
                        districtCode = -1;
                        name = "";
                        address = "";
                        break;
                    // In area mode the name field becomes the area name, both codes are -1, and
                    // all other fields are empty.
                    case "AREA":
                        area = nameView.getText().toString().trim().toUpperCase(Locale.US);
                        district = "";
                        name = "";
                        areaCode = districtCode = -1;
                        address = "";
                        break;
                    // No tab label reaches this branch, but it returns without sending anything.
                    default:
                        return;
                }
                insertAssembly(addType, area, district, areaCode, districtCode, name, address);
            }
        }
    };

    /**
     * Both spinners share this listener, and it tells them apart by view id. Index 0, the
     * placeholder, never triggers a load.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            if (i > 0) {
                if (adapterView.getId() == R.id.AreaSpinner) {
                    // The area spinner is hidden on the Area tab, so that tab needs no case. The
                    // District tab lists the area's districts in the preview, while the Assembly
                    // tab loads them into the district spinner.
                    String addType = addTypeTab.getTabAt(addTypeTab.getSelectedTabPosition()).getText().toString().toUpperCase(Locale.US);
                    switch (addType) {
                        case "DISTRICT":
                            loadBranch("DISTRICT", ((LabeledItem) areaSpinner.getSelectedItem()).getId(), false);
                            break;
                        case "ASSEMBLY":
                            loadBranch("DISTRICT", ((LabeledItem) areaSpinner.getSelectedItem()).getId(), true);
                            break;
                    }
                } else if (adapterView.getId() == R.id.DistrictSpinner) {
                    AppUtils.log("Assembly Called");
                    // Only reachable on the Assembly tab, the only one that shows the district
                    // spinner. It lists that district's assemblies in the preview.
                    loadBranch("ASSEMBLY", ((IdLabel) districtSpinner.getSelectedItem()).getId(), false);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Replaces the spinner's items with one placeholder string, clearing any list loaded before.
     * Example: after a tab switch the district spinner holds only "-- Select District --" at
     * position 0, so validation rejects it until a real list arrives.
     */
    private void fillSpinner(Spinner sp, String str) {
        String[] ss = {str};
        ArrayAdapter<String> ad = new ArrayAdapter<>(AssemblyAddFragment.this.getActivity(), R.layout.simple_spinner_item, ss);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(ad);
    }

    /**
     * Requests one level of the hierarchy. load_type picks areas, districts or assemblies,
     * item_code is the parent code (-1 for areas), and is_spinner asks for spinner or list form.
     */
    private void loadBranch(final String loadType, final int itemCode, final boolean isSpinner) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadingHelper.showMessage("Loading " + "Areas" + " ...");
            loadingHelper.showProgress();

            // The parameters are built lazily in getParams from the final arguments. Values are
            // sent as strings, such as item_code "-1" and is_spinner "true".
            request = new StringRequest(Request.Method.POST, AppConfig.baseUrl, areasListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the server
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag", "loadBranch");
                    params.put("load_type", loadType);
                    params.put("item_code", itemCode + "");
                    // Where the reply is shown is decided by the reply's own is_spinner in
                    // areasListener, not by this argument.
                    params.put("is_spinner", isSpinner + "");

                    return params;
                }
            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(request);
        } else {
            // Without a network connection nothing is queued. The message comes from resources,
            // and the progress is hidden.
            loadingHelper.showMessage(getResources().getString(R.string.error_no_internet));
            loadingHelper.hideProgress();
        }
    }

    /**
     * Example: on the District tab, with area "NORTH" (code 3) and the name "central", it sends
     * insert_type DISTRICT, area NORTH, district CENTRAL, area_code "3", district_code "-1", and
     * an empty assembly and address.
     */
    private void insertAssembly(final String insertType, final String area, final String district, final int areaCode, final int districtCode, final String name, final String address) {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            loadingHelper.showMessage("Saving " + insertType + " ...");
            loadingHelper.showProgress();

            request = new StringRequest(Request.Method.POST, AppConfig.baseUrl, saveListener, errorListener) {
                @Override
                protected Map<String, String> getParams() {
                    // Posting parameters to the server
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("tag", "insertAssembly");
                    params.put("insert_type", insertType);
                    params.put("area", area);
                    params.put("district", district);
                    params.put("area_code", areaCode + "");
                    params.put("district_code", districtCode + "");
                    params.put("assembly", name);
                    params.put("address", address);

                    return params;
                }
            };

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(request);
        } else {
            loadingHelper.showMessage(getResources().getString(R.string.error_no_internet));
            loadingHelper.hideProgress();
        }
    }

    /**
     * Only the text fields are cleared. Spinner selections stay, so another entry under the same
     * area and district needs no new selection.
     */
    private void clearInputs() {
        nameView.setText("");
        addressView.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_assembly_add, container, false);

        DotProgressBar pb = rootView.findViewById(R.id.progressBar);
        TextView ps = rootView.findViewById(R.id.progressStatus);
        captionView = rootView.findViewById(R.id.captionView);
        addTypeTab = rootView.findViewById(R.id.AddTypeTab);
        areaSpinner = rootView.findViewById(R.id.AreaSpinner);
        districtSpinner = rootView.findViewById(R.id.DistrictSpinner);
        nameView = rootView.findViewById(R.id.NameView);
        addressView = rootView.findViewById(R.id.AddressView);
        previewList = rootView.findViewById(R.id.PreviewList);
        Button addButton = rootView.findViewById(R.id.AddButton);

        // Progress indicator helper
        loadingHelper = new AppUtils(getActivity(), pb, ps);

        // The first tab added, Assembly, becomes selected. The selection listener is attached
        // after the tabs, so it does not run for this initial state.
        TabLayout.Tab assemblyTab = addTypeTab.newTab();
        assemblyTab.setText("Assembly");
        addTypeTab.addTab(assemblyTab);
        TabLayout.Tab districtTab = addTypeTab.newTab();
        districtTab.setText("District");
        addTypeTab.addTab(districtTab);
        TabLayout.Tab areaTab = addTypeTab.newTab();
        areaTab.setText("Area");
        addTypeTab.addTab(areaTab);
        addTypeTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab switch discards typed text and the old preview before the new kind's
                // fields are set up.
                nameView.setText("");
                addressView.setText("");
                previewList.setAdapter(null);
                String txt = tab.getText().toString();
                nameView.setHint(txt + " Name");
                String txtUp = txt.toUpperCase(Locale.US);
                switch (txtUp) {
                    case "ASSEMBLY":
                        addressView.setHint(txt + " Address");
                        addressView.setVisibility(View.VISIBLE);
                        areaSpinner.setVisibility(View.VISIBLE);
                        districtSpinner.setVisibility(View.VISIBLE);
                        fillSpinner(areaSpinner, "-- Select Area --");
                        fillSpinner(districtSpinner, "-- Select District --");

                        // Both the Assembly and District tabs load the areas in spinner form.
                        // Their districts follow only once an area is chosen.
                        loadBranch("AREA", -1, true);
                        break;
                    case "DISTRICT":
                        addressView.setVisibility(View.GONE);
                        areaSpinner.setVisibility(View.VISIBLE);
                        districtSpinner.setVisibility(View.GONE);
                        fillSpinner(areaSpinner, "-- Select Area --");

                        loadBranch("AREA", -1, true);
                        break;
                    case "AREA":
                        addressView.setVisibility(View.GONE);
                        areaSpinner.setVisibility(View.GONE);
                        districtSpinner.setVisibility(View.GONE);

                        // The Area tab has no pickers, so the existing areas are listed in the
                        // preview instead.
                        loadBranch("AREA", -1, false);
                        break;
                }
            }
        });

        // Repeats the Assembly-tab setup by hand, because the tab listener above does not fire for
        // the tab selected at creation.
        addressView.setVisibility(View.VISIBLE);
        areaSpinner.setVisibility(View.VISIBLE);
        districtSpinner.setVisibility(View.VISIBLE);
        fillSpinner(areaSpinner, "-- Select Area --");
        fillSpinner(districtSpinner, "-- Select District --");

        loadBranch("AREA", -1, true);

        // The selection listeners are attached after the placeholder adapters are set.
        addButton.setOnClickListener(this.addClickListener);
        areaSpinner.setOnItemSelectedListener(itemSelectedListener);
        districtSpinner.setOnItemSelectedListener(itemSelectedListener);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Runs only because onCreate calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.assembly_add_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The search action opens AssemblyActivity with the fragment_id extra "search_assembly".
        // Other items return false, so other handlers may process them.
        if (id == R.id.action_search_assembly) {
            Intent i = new Intent(getActivity(), AssemblyActivity.class);
            i.putExtra("fragment_id", "search_assembly");
            startActivity(i);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, the fragment's menu callbacks above are not invoked.
        setHasOptionsMenu(true);
    }
}
