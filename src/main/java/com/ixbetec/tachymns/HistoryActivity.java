package com.ixbetec.tachymns;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.loader.content.CursorLoader;

import com.ixbetec.tachymns.apis.HymnsProvider;
import com.ixbetec.tachymns.util.AppPreferences;
import com.ixbetec.tachymns.util.AppUtils;

/**
 * HistoryActivity to display the History or the Favourites to the user
 *
 */
public class HistoryActivity extends AppCompatActivity 
{	
	ListView historyList;//The list of hymns shown
	/**
	 * Defaults to 106 when the intent has no "menuType" extra.
	 */
	int menuType;//The menu type 106 for History and 112 for Favourites
	
	/**
	 * Create a Cursor Adapter to query the database and fill this ListView
	 * @param selectionCriteria The selection criteria
	 * @param sortOrder The sort order
	 */
	public SimpleCursorAdapter createAdapter(String selectionCriteria, String sortOrder)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Stays a single empty column if "title_case" is none of 1, 2 or 3.
		String[] fromColumns = new String[]{""};
		
		// The preference is stored as a string. A non-numeric value throws NumberFormatException
		// here. For example, "2" maps the title column to upper(strtitle).
		switch (Integer.parseInt(pref.getString("title_case", "1")))
		{
			case 1://Title Case
			{
				//Now Map the showing to the columns
				fromColumns = new String[]{
								"strno", "strtitle" 
						  };
				break;
			}
			case 2://Upper Case
			{
				//Now Map the showing to the columns
				fromColumns = new String[]{
								"strno", "upper(strtitle)" 
								//Put the Upper Case version
						  };
				break;
			}
			case 3://Lower Case
			{
				//Now Map the showing to the columns
				fromColumns = new String[]{
								"strno", "lower(strtitle)" 
								//Put the Lower Case version
						  };
				break;
			}
		}
		
		//The views to store the data respectively
		int[] destinationViews = new int[]{
                R.id.text1,R.id.text2     
		};

		//Only the English hymns are queried
        Cursor cursor = new CursorLoader(this,
				HymnsProvider.detailsUri, HymnsProvider.detailsProjection,
				selectionCriteria + " AND strlanguage='ENG'", null, sortOrder)
				.loadInBackground();
		
		// The cursor was queried on the calling thread, because loadInBackground is called
		// directly. Flags of 0 register no content observer, so the list does not refresh by
		// itself.
		return new SimpleCursorAdapter(this, R.layout.hymnno_listview_layout, 
				cursor, fromColumns, destinationViews, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		menuType = getIntent().getIntExtra("menuType", 106);
		
		historyList = findViewById(R.id.historyList);
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent newDetailsActivity = new Intent();//New details activity
				newDetailsActivity.setClass(HistoryActivity.this, DetailsActivity.class);
				
				// The item is the adapter's cursor positioned on the clicked row.
				Cursor c = (Cursor) historyList.getItemAtPosition(position);
				String no = c.getString(c.getColumnIndex("strno"));
				//Now build the intent to be sent to the details activity
				newDetailsActivity.putExtra("fragment_id", "details");//ID of the desired detail fragment
				// This is the list position, not the hymn number.
				newDetailsActivity.putExtra("index", position);//Position of the item in the list
				newDetailsActivity.putExtra("no", no);//The hymn number of the item 
				// Always ENG, matching the strlanguage='ENG' filter in createAdapter.
				newDetailsActivity.putExtra("hymn_version", "ENG");//Using the English version
				startActivity(newDetailsActivity);//Now start the new activity
			}					
		});
	}

	/**
	 * The list is rebuilt on every resume, so changes to history or favourites made elsewhere show
	 * on return.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		
		//Initialize the app preferences
		AppPreferences appPrefs = AppPreferences.getInstance();
		appPrefs.init(getApplicationContext());
		TextView dummyView = findViewById(R.id.dummyView);
		
		try 
		{
			//The string that would be used later in the query 
			String[] hymnsToDisplayArr = null;
			//Now check the menu type to know whether it is History or Favourites
			if (menuType == 106) 
			{
				//The history would be comma delimited string of numbers. Thus conversion required
				String historyString = appPrefs.getHistory();
				// An empty stored string splits into one empty element, which the check below
				// treats as no hymns.
				hymnsToDisplayArr = historyString.split(",");
				setTitle("History");
				dummyView.setText(getResources().getString(R.string.dummy_history_message));
			}			
			if (menuType == 112) 
			{
				//The favourites would be comma delimited string of numbers. Thus conversion required
				String favouritesString = appPrefs.getFavourite();
				hymnsToDisplayArr = favouritesString.split(",");
				setTitle("Favourite Hymns");
				dummyView.setText(getResources().getString(R.string.dummy_favourite_message));
			}

			// Covers a menuType that is neither 106 nor 112 (array still null) as well as an empty
			// list.
			if (hymnsToDisplayArr != null && hymnsToDisplayArr.length > 0 && !hymnsToDisplayArr[0].equals("")) 
			{				
				StringBuilder hymnsToDisplay = new StringBuilder();
				//Also create the order by clause to make the output match what is seen in the history
				StringBuilder hymnsSortOrder = new StringBuilder("CASE strno");

				// Example: "12, 5,30" gives strno IN ('12','5','30') ordered by CASE strno WHEN
				// '12' THEN 0 WHEN '5' THEN 1 WHEN '30' THEN 2 END, so rows keep the stored order.
				// For a duplicate number the row appears once, at its first position.
				for (int i = 0; i < hymnsToDisplayArr.length; i++) 
				{
					hymnsToDisplay.append("'").append(hymnsToDisplayArr[i].trim()).append("'");
					hymnsSortOrder.append(" WHEN '").append(hymnsToDisplayArr[i].trim()).append("' THEN ").append(i);
					
					if (i < hymnsToDisplayArr.length - 1) 
						hymnsToDisplay.append(",");
				}
				
				hymnsSortOrder.append(" END"); 
				String selectionCriteria = "strno IN ("+ hymnsToDisplay +")";
				SimpleCursorAdapter adapter =
						createAdapter(selectionCriteria, hymnsSortOrder.toString()); 
				// The list of the previous resume gives way: its cursor is closed.
				if (historyList.getAdapter() != null)
					((SimpleCursorAdapter) historyList.getAdapter()).changeCursor(null);
				historyList.setAdapter(adapter);

				// Exactly one of the placeholder message and the list is visible at a time.
				dummyView.setVisibility(View.GONE);
				historyList.setVisibility(View.VISIBLE);
			}
			else
			{
				dummyView.setVisibility(View.VISIBLE);
				historyList.setVisibility(View.GONE);
			}
		} 
		catch (Exception e) 
		{
			// On any failure the message is logged and the views keep their previous state.
			AppUtils.logError(e.getMessage());
		}		
	}
}
