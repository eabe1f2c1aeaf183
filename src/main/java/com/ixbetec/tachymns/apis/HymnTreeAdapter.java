/*
 * Feeds an expandable list whose groups come from the given cursor. Each group's children are
 * queried from HymnsProvider, limited to one language and sorted by strtitle. The context must be
 * a HomeActivity, since the constructor casts it.
 */
package com.ixbetec.tachymns.apis;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorTreeAdapter;

import androidx.loader.content.CursorLoader;

import com.ixbetec.tachymns.HomeActivity;

public class HymnTreeAdapter extends SimpleCursorTreeAdapter {

    private HomeActivity activity;
    private String language;

    public HymnTreeAdapter(
            Cursor cursor, Context context, int groupLayout,
            int childLayout, String[] groupFrom, int[] groupTo,
            String[] childrenFrom, int[] childrenTo, String language) {
        super(context, cursor, groupLayout, groupFrom, groupTo,
                childLayout, childrenFrom, childrenTo);
        this.activity = (HomeActivity) context;
        this.language = language;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Given the group, we return a cursor for all the children within that group
        return new CursorLoader(activity,
                HymnsProvider.rangeUri, HymnsProvider.joinedProjection,
                "category =" + groupCursor.getInt(groupCursor.getColumnIndex("_id")) +
                " AND strlanguage='" + language + "'", null, "strtitle").loadInBackground();
    }
}
