/*
 * Searches assemblies on the server by keyword and shows the matches in a list. Clicking the
 * search button hides the keyboard, rejects blank input and calls searchAssemblies, which queues a
 * Volley POST when a network is available. The shared responseListener and errorListener first
 * hide the progress indicator. On success the JSON is turned into AssemblyEntry objects for a new
 * AssemblyAdapter and a caption; on failure a generic message is shown. The view fields are
 * assigned in onCreateView, which is also where the click listener is attached, so a search can
 * only start once the layout exists.
 */
package com.ixbetec.tachymns.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.AssemblyActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.apis.AssemblyAdapter;
import com.ixbetec.tachymns.apis.AssemblyEntry;
import com.ixbetec.tachymns.app.AppConfig;
import com.ixbetec.tachymns.app.AppController;
import com.ixbetec.tachymns.util.AppUtils;
import com.github.silvestrpredko.dotprogressbar.DotProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssemblySearchFragment extends Fragment {
    private RecyclerView assemblyList;
    private EditText searchView;
    private AppUtils uiHelper;
    private TextView captionView;



    /**
     * The body must be a JSON object. A true "error" flag logs error_msg instead of showing
     * results. A missing required key such as download_info throws JSONException, which is caught
     * and reported with the same generic message.
     */
    private Response.Listener<String> responseListener=new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            uiHelper.hideProgress();
            try {
                JSONObject jsonObject=new JSONObject(response);
                if (!jsonObject.getBoolean("error")){
                    JSONObject download_info=jsonObject.getJSONObject("download_info");
                    // When is_download_exist is true, each details element becomes one entry.
                    // optString is used for the four fields, so an element that lacks one of them
                    // does not abort the parse.
                    if (download_info.getBoolean("is_download_exist")){
                        JSONArray details=download_info.getJSONArray("details");
                        List<AssemblyEntry> assemblyEntries=new ArrayList<>();
                        if (details.length()>0){
                            for (int i=0;i<details.length();i++){
                                JSONObject assemblyObject=details.getJSONObject(i);
                                assemblyEntries.add(new AssemblyEntry(assemblyObject.optString("area"),assemblyObject.optString("district"),assemblyObject.optString("assembly"), assemblyObject.optString("address")));
                            }
                        }
                        // A new layout manager and adapter are built on every response, so each
                        // search replaces the previous results rather than appending to them.
                        if (assemblyList!=null){
                            assemblyList.setHasFixedSize(true);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                            assemblyList.setLayoutManager(linearLayoutManager);
                            AssemblyAdapter assemblyAdapter = new AssemblyAdapter(assemblyEntries);
                            assemblyList.setAdapter(assemblyAdapter);
                            // The count comes from details, and the noun follows it: 1 gives "1
                            // Assembly Match Your Search", and 3 gives "3 Assemblies Match Your
                            // Search".
                            captionView.setText(""+(details.length())+(details.length()==1?" Assembly":" Assemblies")+" Match Your Search");
                        }
                    }
                    else {
                        // Detaching the adapter clears any earlier results, so the list never
                        // keeps matches from a previous search.
                        assemblyList.setAdapter(null);
                        captionView.setText(getResources().getString(R.string.error_no_assembly));
                    }
                }else {
                    AppUtils.log(jsonObject.getString("error_msg"));
                    uiHelper.showMessage("An Error Occur");
                }
            } catch (JSONException e) {
                AppUtils.log(e.getMessage());
                uiHelper.showMessage("An Error Occur");
            }
        }
    };

    /**
     * Called by Volley for transport or HTTP failures. The progress indicator is hidden here as
     * well, so it does not keep spinning after a failed request.
     */
    private Response.ErrorListener errorListener =new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            uiHelper.hideProgress();
            uiHelper.showMessage("An Error Occur");
            AppUtils.log("error is "+error.getMessage());
        }
    };
    private View.OnClickListener searchClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener acts only when the view's id is SearchButton.
            if (v.getId()==R.id.SearchButton){
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(),0);
                // The text is trimmed before the check, so input made only of spaces counts as
                // empty. It marks the field with an error and sends no request.
                if (searchView.getText().toString().trim().equals("")){
                    AppUtils.setFieldError(searchView,"Please Enter Text to Search!");
                   return;
                }
                searchAssemblies(searchView.getText().toString().trim());
            }
        }
    };



    private void searchAssemblies(final String keyword){
        if (AppUtils.isNetworkAvailable(getActivity())){
            uiHelper.showMessage("Searching ...");
            uiHelper.showProgress();
            // Overriding getParams sends tag and keyword as form parameters of the POST. The
            // keyword is final so that this anonymous subclass can capture it.
            StringRequest stringRequest=new StringRequest(Request.Method.POST,AppConfig.baseUrl,responseListener,errorListener){
                @Override
                protected Map<String, String> getParams() {
                    Map<String,String> param=new HashMap<>();
                    param.put("tag","searchAssembly");
                    param.put("keyword",keyword);
                    return param;
                }
            };
            AppController.getInstance().addToRequestQueue(stringRequest);
        }else {
            // With no network, no request is queued; the no-internet message is shown and the
            // progress indicator is hidden.
            uiHelper.showMessage(getResources().getString(R.string.error_no_internet));
            uiHelper.hideProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View v=inflater.inflate(R.layout.fragment_assembly_search,container,false);
        DotProgressBar dotProgressBar=v.findViewById(R.id.progressBar);
        TextView textView=v.findViewById(R.id.progressStatus);
         Button searchButton=v.findViewById(R.id.SearchButton);
         searchView=v.findViewById(R.id.SearchView);
        assemblyList=v.findViewById(R.id.AssemblyRecyclerView);
        captionView=v.findViewById(R.id.captionView);
        // AppUtils wraps the dot progress bar and its status text, and both listeners use it to
        // show progress and messages.
        uiHelper=new AppUtils(getActivity(),dotProgressBar,textView);
       searchButton.setOnClickListener(searchClickListener);
       return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.assembly_search_menu,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        // Only the add item is handled here; it starts AssemblyActivity with fragment_id set to
        // "add_assembly". Returning false for any other item leaves it to other handlers.
        if (id==R.id.action_add_assembly){
            Intent intent=new Intent(getActivity(), AssemblyActivity.class);
            intent.putExtra("fragment_id","add_assembly");
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the add item does not
        // appear.
        setHasOptionsMenu(true);
    }
}
