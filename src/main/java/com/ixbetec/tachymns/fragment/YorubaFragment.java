/*
 * Shows the Yoruba hymn list as an expandable list whose adapters live on the host HomeActivity. A
 * child tap passes the hymn's cursor and flat position to HomeActivity.onHymnSelected. On resume
 * it asks the activity to build the Yoruba list if needed. In two-pane mode it opens the first
 * hymn when the detail pane is empty; otherwise it restores the saved expand and scroll state.
 */
package com.ixbetec.tachymns.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ixbetec.tachymns.HomeActivity;
import com.ixbetec.tachymns.R;
import com.ixbetec.tachymns.util.AppUtils;

public class YorubaFragment extends Fragment {
    private RecyclerView yorubaRecyclerView;
    private ExpandableListView expandListView;
    private HomeActivity homeActivity;
    /**
     * Filled in onSaveInstanceState and read back in onCreate; because the instance is retained,
     * the field also survives a configuration change without the bundle.
     */
    private Parcelable listState = null;

    @Override
    public void onResume() {
        super.onResume();

        try {
            if (homeActivity == null) {
                homeActivity = (HomeActivity) getActivity();
            }
            // A null adapter means the activity has not built the Yoruba list yet.
            if (homeActivity.yorubaAdapter == null) {
                homeActivity.refreshYorubaList();
            }
            // In two-pane mode the first hymn is opened when the detail pane is empty, and the
            // saved list state is not restored.
            if (HomeActivity.isTwoPane) {
                if (homeActivity.getSupportFragmentManager().findFragmentById(R.id.details) == null)
                    homeActivity.openHymn(0);
            } else if (listState != null) {
                getExpandListView().onRestoreInstanceState(listState);
            }

        } catch (Exception e) {
            // Errors from the cast or the restore are only logged, so resume goes on without the
            // list state.
            AppUtils.log(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_yoruba_layout, container, false);
        yorubaRecyclerView = rootView.findViewById(R.id.YorubaRecyclerView);
        expandListView = rootView.findViewById(R.id.ExpandListView);
        // The child cursor comes from the activity's category adapter, so the activity must have
        // built it before a tap.
        expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                Cursor cursor = homeActivity.yorubaCategoryAdapter.getChild(groupPosition, childPosition);
                homeActivity.onHymnSelected(cursor, parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
                // Returning false leaves the click unconsumed, so the list view's default
                // child-click handling still runs.
                return false;
            }
        });
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        homeActivity = (HomeActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object is kept across configuration changes, so homeActivity and listState
        // carry over to the new view.
        setRetainInstance(true);
        // After the process was ended, the state comes back through the bundle.
        if (savedInstanceState != null)
            listState = savedInstanceState.getParcelable("yorubaExpandableListState");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept in the field as well, so a retained instance can restore it in onResume without
        // reading the bundle.
        listState = expandListView.onSaveInstanceState();
        outState.putParcelable("yorubaExpandableListState", listState);
    }

    public ExpandableListView getExpandListView() {
        return expandListView;
    }

    public RecyclerView getYorubaRecyclerView() {
        return yorubaRecyclerView;
    }


}
