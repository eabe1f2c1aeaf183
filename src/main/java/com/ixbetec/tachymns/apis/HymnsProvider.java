/*
 * Serves a local SQLite hymn book through a ContentProvider backed by three tables: hymns,
 * hymns_details and hymns_category. A static UriMatcher turns each incoming URI into a code from 1
 * to 7. insert, query and update switch on that code to pick a table, a single row by _id, or a
 * join. DatabaseHelper creates the tables in TACHymns.db on first open; onCreate opens the
 * database, and query replaces the shared database field with a readable handle on each call.
 * Successful inserts and updates notify observers of the changed URI.
 */
package com.ixbetec.tachymns.apis;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class HymnsProvider extends ContentProvider {
    /**
     * All four URIs share one authority; only the last path segment selects the table.
     */
    public static final Uri hymnsUri = Uri.parse("content://com.ixbetec.tachymns.apis.hymnsprovider/hymns");
    public static final Uri categoryUri = Uri.parse("content://com.ixbetec.tachymns.apis.hymnsprovider/hymns_category");
    public static final Uri detailsUri = Uri.parse("content://com.ixbetec.tachymns.apis.hymnsprovider/hymns_details");
    public static final Uri rangeUri = Uri.parse("content://com.ixbetec.tachymns.apis.hymnsprovider/hymns_range");

    public static final String[] hymnsProjection = new String[]{
            "_id",
            "strno",
            "category",
            "tune",
            "tune_id"
    };

    public static final String[] detailsProjection = new String[]{
            "_id",
            "strno",
            "strtitle",
            "lower(strtitle)",
            "upper(strtitle)",
            "strctitle",
            "upper(strctitle)",
            "lower(strctitle)",
            "strbody",
            "strbibletext",
            "strlanguage"
    };

    public static final String[] categoryProjection = new String[]{
            "_id",
            "stretitle",
            "upper(stretitle)",
            "strytitle",
            "upper(strytitle)",
            "hymn_range",
            "appendix_range"
    };

    /**
     * The h. prefix qualifies _id and strno because both joined tables have those columns. Each
     * unqualified name exists in only one of the two tables.
     */
    public static final String[] joinedProjection = new String[]{
            "h._id",
            "h.strno",
            "category",
            "strtitle",
            "lower(strtitle)",
            "upper(strtitle)",
            "strctitle",
            "upper(strctitle)",
            "lower(strctitle)",
            "strbody",
            "strbibletext",
            "strlanguage"
    };

    private static final UriMatcher uriMatcher;

    static {
        // The codes are: 1 and 2 for the hymns list and a hymns row, 3 and 4 for details, 5 and 6
        // for categories, and 7 for the hymns_range join. The # wildcard matches only numeric
        // segments, and unknown URIs give NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(hymnsUri.getAuthority(), "hymns", 1);
        uriMatcher.addURI(hymnsUri.getAuthority(), "hymns/#", 2);
        uriMatcher.addURI(detailsUri.getAuthority(), "hymns_details", 3);
        uriMatcher.addURI(detailsUri.getAuthority(), "hymns_details/#", 4);
        uriMatcher.addURI(categoryUri.getAuthority(), "hymns_category", 5);
        uriMatcher.addURI(categoryUri.getAuthority(), "hymns_category/#", 6);
        uriMatcher.addURI(rangeUri.getAuthority(), "hymns_range", 7);
    }

    SQLiteDatabase database;
    DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(context);
        // getWritableDatabase creates the file and runs DatabaseHelper.onCreate on first use. The
        // method returns true when a handle was obtained.
        database = dbHelper.getWritableDatabase();
        return (database != null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Only the list URIs (codes 1, 3 and 5) insert. Any other URI leaves rowID at 0 and returns
     * null. With CONFLICT_IGNORE, a row whose key already exists is skipped and yields -1, so null
     * is returned and no change is notified. A returned URI is built on the list URI inserted into,
     * so it names the row in that table.
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long rowID = 0;
        switch (uriMatcher.match(uri)){
            case 1:
                rowID = database.insertWithOnConflict("hymns", "", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 3:
                rowID = database.insertWithOnConflict("hymns_details", "", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case 5:
                rowID = database.insertWithOnConflict("hymns_category", "", contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                break;
        }

        // insertWithOnConflict returns SQLite's rowid. Only hymns_category declares _id INTEGER
        // PRIMARY KEY, which makes its _id that rowid; hymns and hymns_details keep _id as a
        // separate column.
        if(rowID>0){
            Uri _uri = ContentUris.withAppendedId(uri, rowID);
            if(getContext() != null)
                getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int matchCode = uriMatcher.match(uri);
        Cursor cursor = null;
        // This reassigns the shared field on each call. When the database is already open for
        // writing, getReadableDatabase returns that same handle.
        database = dbHelper.getReadableDatabase();
        switch (matchCode){
            case 1:
                cursor = database.query("hymns", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // The single-row codes 2, 4 and 6 ignore the caller's selection and match _id against
            // the last path segment, which is passed as a bound argument.
            case 2:
                cursor = database.query("hymns", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case 3:
                cursor = database.query("hymns_details", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 4:
                cursor = database.query("hymns_details", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case 5:
                cursor = database.query("hymns_category", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 6:
                cursor = database.query("hymns_category", projection, "_id = ?", new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
                break;
            case 7:
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                // The inner join keeps only hymns that have at least one details row. A hymn
                // stored in several languages yields one row per language.
                queryBuilder.setTables("hymns h INNER JOIN hymns_details hd ON (h.strno = hd.strno)");
                cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;
        }
        // An unmatched URI returns a null cursor rather than throwing.
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // Codes 5, 6 and 7 are not updatable and throw in the default branch.
        int rowsUpdated = 0;
        switch (uriMatcher.match(uri)){
            case 1:
                rowsUpdated = database.update("hymns", contentValues, selection, selectionArgs);
                break;
            case 2:
                // Path segment 1 is the numeric id that # guarantees. For example, hymns/5 with
                // selection "category = ?" builds "_id = 5 AND (category = ?)"; the parentheses
                // keep an OR in the caller's selection from escaping the id test.
                String id = uri.getPathSegments().get(1);
                rowsUpdated = database.update("hymns", contentValues, "_id = " + id
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case 3:
                rowsUpdated = database.update("hymns_details", contentValues, selection, selectionArgs);
                break;
            case 4:
                String _id = uri.getPathSegments().get(1);
                rowsUpdated = database.update("hymns_details", contentValues, "_id = " + _id +
                (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified with the URI as passed in, and only when at least one row
        // changed.
        if(rowsUpdated > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper{

        DatabaseHelper(Context context){
            // The schema is version 1; onCreate runs only when the database file does not yet
            // exist.
            super(context, "TACHymns.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // strno is the key, so insert's CONFLICT_IGNORE skips a second hymn with the same
            // number.
            db.execSQL("CREATE TABLE IF NOT EXISTS hymns("
                    + "_id INTEGER, "
                    + "strno TEXT, "
                    + "category INTEGER, "
                    + "tune_id INTEGER, "
                    + "tune INTEGER, "
                    + "PRIMARY KEY(strno)"
                    +")");

            // The composite key allows one details row per hymn number and language.
            db.execSQL("CREATE TABLE IF NOT EXISTS hymns_details("
                    + "_id INTEGER, "
                    + "strno TEXT, "
                    + "strtitle TEXT, "
                    + "strctitle TEXT, "
                    + "strbody TEXT, "
                    + "strbibletext TEXT, "
                    + "strlanguage TEXT, "
                    + "PRIMARY KEY(strno,strlanguage)"
                    + ")");

            // _id INTEGER PRIMARY KEY makes _id the rowid, so the URI returned by insert for this
            // table carries the _id value.
            db.execSQL("CREATE TABLE IF NOT EXISTS hymns_category("
                    + "_id INTEGER PRIMARY KEY, "
                    + "stretitle TEXT, "
                    + "strytitle TEXT, "
                    + "hymn_range TEXT, "
                    + "appendix_range TEXT"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
