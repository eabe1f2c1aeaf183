/*
 * Hosts the English hymn list views, an expandable category list and a RecyclerView, whose
 * adapters live in HomeActivity. A child click passes the chosen cursor and its flat list position
 * to HomeActivity.onHymnSelected. On resume it makes sure the English adapter exists and then
 * either fills an empty detail pane with the first hymn or restores the saved expand state.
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

public class EnglishFragment extends Fragment {

	private HomeActivity homeActivity;
	private RecyclerView recyclerView;
	private ExpandableListView expandListView;

	/**
	 * Never assigned here, so the list state is written to the bundle as null.
	 */
	private Parcelable savedListState = null;
	private Parcelable savedExpandState = null;

	@Override
	public void onResume() {
		super.onResume();
		// Any failure during resume is only logged.
		try {
			if (homeActivity == null) {
				homeActivity = (HomeActivity) getActivity();
			}
			if (homeActivity.englishAdapter == null) {
				homeActivity.refreshEnglishList();
			}
			// In two-pane layout a resume opens the first hymn when the detail pane is empty, and
			// the expand state is not restored.
			if (HomeActivity.isTwoPane) {
				if (homeActivity.getSupportFragmentManager().findFragmentById(R.id.details) == null)
					homeActivity.openHymn(0);
			}
			else{
				if (savedExpandState != null) {
					getExpandListView().onRestoreInstanceState(savedExpandState);
				}
			}
		}catch (Exception e) {
			AppUtils.log(e.getMessage());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_english_layout, container, false);
		recyclerView = v.findViewById(R.id.EnglishRecyclerView);
		expandListView = v.findViewById(R.id.ExpandListView);
		expandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The flat position counts the group headers and children visible above the
				// clicked row.
				final Cursor selected = homeActivity.englishCategoryAdapter.getChild(groupPosition, childPosition);
				homeActivity.onHymnSelected(selected, parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)));
				// Returning false leaves the click to the list's default handling.
				return false;
			}
		});
		return v;
	}

	@Override
	public void onAttach(android.content.Context context) {
		super.onAttach(context);
		// Attaching to any activity other than HomeActivity throws ClassCastException.
		this.homeActivity = (HomeActivity) context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this object, and so savedExpandState, across configuration changes.
		this.setRetainInstance(true);
		// After the process was ended, the state comes back through the bundle.
		if (savedInstanceState != null)
			savedExpandState = savedInstanceState.getParcelable("englishExpandableListState");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("englishListState", savedListState);
		// Kept in the field as well, for a later onResume in the same instance.
		savedExpandState = getExpandListView().onSaveInstanceState();
		outState.putParcelable("englishExpandableListState", savedExpandState);
	}
	
	public ExpandableListView getExpandListView()
	{
		return this.expandListView;
	}
	
	public RecyclerView getRecyclerView()
	{
		return this.recyclerView;
	}
}
