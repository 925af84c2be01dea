/*
 * Content provider over one SQLite table, recentTones in recentTones.db, whose rows hold a tone's
 * URI string and an integer tone type under an autoincrement _id. A UriMatcher sorts request URIs
 * into the whole collection or a single row by numeric id, and query, insert, update and delete
 * all share the one writable database opened in onCreate. Each write notifies the ContentResolver,
 * and query cursors are registered on the request URI so observers can react to those changes. The
 * static helpers addRecentTone and removeRecentTone go through the ContentResolver rather than the
 * database; adding first deletes any rows with the same URI string, so through that helper each
 * URI is kept once, under its newest id.
 */
package com.zallalix.ringopro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class RecentTonesProvider extends ContentProvider {
    
    public String getDbName(){
        return DATABASE_NAME;
    }
    
    /**
     * This value is passed to SQLiteOpenHelper; raising it makes onUpgrade drop and rebuild the
     * table, losing every stored row.
     */
    public int getDbVersion(){
        return 1;
    }
    
    private static final int RECENT_TONES_CODE = 1;
    
    private static final int RECENT_TONES_ID_CODE = 2;
    
    private static final String TAG = "RecentTonesProvider";

    /* from ContentProvider */
    public boolean onCreate() {
        // The database is opened once here and kept in mDatabase for every later request.
        mDatabase = new DatabaseHelper(getContext()).getWritableDatabase();
        return (mDatabase == null) ? false : true;
    }
    
    /* from ContentProvider */
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sort) {
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());
        if (isCollectionUri(url)) {
            // The projection map maps each of the three column names to itself and is applied to
            // collection queries only.
            qb.setProjectionMap(getDefaultProjection());
        } else {
            qb.appendWhere( getIdColumnName() + "=" + url.getPathSegments().get(1));
        }

        // If no sort order is specified use the default
        String orderBy;
        // The default order is _id ascending, which with autoincrement ids is the order rows were
        // inserted.
        if (TextUtils.isEmpty(sort)) {
            orderBy = getDefaultSortOrder();
        } else {
            orderBy = sort;
        }

        Cursor c = qb.query(mDatabase, projection, selection, selectionArgs, null, null,
                orderBy);
        // Ties the cursor to the request URI so the notifyChange calls in insert, delete and
        // update reach it.
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
     }
    
 // from ContentProvider
    public String getType(Uri url) {
        return isCollectionUri(url) ? getCollectionType() : getSingleType();
    }
    
    // from ContentProvider
    public Uri insert(Uri url, ContentValues initialValues) {
        ContentValues values;
        
        if (initialValues != null) {
            // Working on a copy keeps the caller's ContentValues unchanged by
            // populateDefaultValues.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        if (isCollectionUri(url) == false) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
        
        // Both uri and toneType must be present; values holding only uri fail here with "Missing
        // column: toneType".
        for(String colName : getRequiredColumns()) {
            if (values.containsKey(colName) == false) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }
        
        populateDefaultValues(values);
        
        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a URI such
        // as .../recentTones/12.
        long rowID = mDatabase.insert(getTableName(), getNullColumnHack(), values);
        if (rowID > 0) {
            Uri uri = ContentUris.withAppendedId(getContentUri(), rowID);
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + url);
    }
    
    // from ContentProvider
    public int delete(Uri url, String where, String[] whereArgs) {
        int count;
        // On the collection URI the caller's clause is used unchanged, so a null where deletes
        // every row.
        if (isCollectionUri(url)) {
            count = mDatabase.delete(getTableName(), where, whereArgs);
        } else {
            String segment = url.getPathSegments().get(1);
            // The id is combined with any caller clause: segment 7 and where toneType=2 give _id=7
            // AND (toneType=2).
            count = mDatabase.delete(getTableName(), getIdColumnName() + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        }

        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    // from ContentProvider
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        int count;
        if (isCollectionUri(url)) {
            count = mDatabase.update(getTableName(), values, where, whereArgs);
        } else {
            String segment = url.getPathSegments().get(1);
            // The same id-plus-clause combination as in delete, e.g. _id=7 AND (toneType=2).
            count = mDatabase.update(getTableName(), values, getIdColumnName() + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        }

        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
    
    private boolean isCollectionUri(Uri url) {
        return (mMatcher.match(url) == RECENT_TONES_CODE);
    } 
    
    /**
     * Returns the shared static map itself, not a copy.
     */
    private HashMap<String, String> getDefaultProjection() {
        return RECENT_TONES_LIST_PROJECTION;
    }
    
    private String getTableName() {
        return "recentTones";
    }
    private String getIdColumnName(){
        return RecentTones._ID;
    }
    private String getDefaultSortOrder(){
        return RecentTones.DEFAULT_SORT_ORDER;
    }
    private String getCollectionType(){
        return "vnd.zallalix.cursor.dir/vnd.zallalix.ringo.recentTones";
    }
    private String getSingleType(){
        return "vnd.zallalix.cursor.item/vnd.zallalix.ringo.recentTones";
    }
    private String[] getRequiredColumns(){
        return new String[]{RecentTones.MEDIA_URI_ID, RecentTones.TONE_TYPE_ID };
    }
    /**
     * Called by insert after the required-column check and before the row is written; it currently
     * adds nothing.
     */
    private void populateDefaultValues(ContentValues values) {
    }
    private String getNullColumnHack(){
        return "friendId";
    }
    private Uri getContentUri(){
        return RecentTones.CONTENT_URI;
    }
    
    
    public static final class RecentTones implements BaseColumns {
        
        public static final String MEDIA_URI_ID="uri";
        public static final String TONE_TYPE_ID="toneType";
        
        public static final String RECENT_TONE_ID="_id";
        
        public static final Uri CONTENT_URI = Uri.parse("content://com.zallalix.ringopro.RecentTonesProvider/recentTones");
        
        public static final String DEFAULT_SORT_ORDER = "_id";
        
        /**
         * CURSOR_COLS and CURSOR_COL_INIT are parallel arrays: the entry at index i of
         * CURSOR_COL_INIT is the SQL type of CURSOR_COLS[i], so their lengths and order must
         * match.
         */
        public static final String[] CURSOR_COLS = {_ID, MEDIA_URI_ID, TONE_TYPE_ID };
        
        static final String[] CURSOR_COL_INIT = {"INTEGER PRIMARY KEY AUTOINCREMENT", "STRING", "INTEGER" };
    }
    
    private SQLiteDatabase mDatabase;
    
    private static final UriMatcher mMatcher;
    static {
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI("com.zallalix.ringopro.RecentTonesProvider", "recentTones", RECENT_TONES_CODE);
        // The # wildcard matches only a numeric segment, so recentTones/7 matches while
        // recentTones/abc matches neither pattern.
        mMatcher.addURI("com.zallalix.ringopro.RecentTonesProvider", "recentTones/#", RECENT_TONES_ID_CODE);
    }
    
    private static HashMap<String, String> RECENT_TONES_LIST_PROJECTION;
    static {
        RECENT_TONES_LIST_PROJECTION = new HashMap<String, String>();
        
        for(int i=0; i<RecentTones.CURSOR_COLS.length; i++)
        {
            RECENT_TONES_LIST_PROJECTION.put(RecentTones.CURSOR_COLS[i], RecentTones.CURSOR_COLS[i]);
        }
    }

    private static final String DATABASE_NAME = "recentTones.db";
    
    private class DatabaseHelper extends SQLiteOpenHelper {
        
        public DatabaseHelper(Context context) {
            // The helper is an inner class, so it can call the enclosing provider's getDbVersion
            // and getTableName.
            super(context, DATABASE_NAME, null, getDbVersion());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            
            // Check to see if the table already exists.
            Cursor c = null;
            try {
                // If this query throws, the exception is swallowed and c stays null, which sends
                // the code down the table-creation path.
                c = db.rawQuery("SELECT recentTonesId FROM sqlite_master WHERE type='table' AND name='recentTones'", null);
            } catch (Exception e){
                // ignore the exception.
            }
            
            try {
                if (c == null || c.getCount() == 0) {
                    // The table does not exist. Create the database.
                    String sql = "CREATE TABLE " + getTableName()   + " (";
                    // Joins each column name and type with commas, giving CREATE TABLE recentTones
                    // (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri STRING, toneType INTEGER);
                    for(int i=0; i<RecentTones.CURSOR_COLS.length; i++){
                        sql = sql + RecentTones.CURSOR_COLS[i];
                        sql = sql + " ";
                        sql = sql + RecentTones.CURSOR_COL_INIT[i];
                        if (i+1<RecentTones.CURSOR_COLS.length ) {
                            sql = sql + ", ";
                        }
                    }
                    sql = sql + ");";
                    db.execSQL(sql);
                    return;
                }
            } finally {
                // The finally block also runs after the return above, so the cursor is closed on
                // both paths.
                if (c != null) {
                    c.close();
                }
            }
        }      
        
        

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            EPLog.e("recentTonesProvider", "Upgrading database, which will destroy all old data");
            // Dropping the table first lets onCreate find no existing table and rebuild it from
            // CURSOR_COLS.
            db.execSQL("DROP TABLE IF EXISTS "+getTableName());
            onCreate(db);
        }       
    }
    
    public static void  addRecentTone(Context context, Uri uri, int toneType){
        
        if (uri == null ){
            return;
        }
        // URIs for which Utils.isDefaultRingtone returns true are never recorded.
        if (Utils.isDefaultRingtone(uri)){
            return;
        }
        
        String uriString = uri.toString();
        if (uriString.length() == 0){
            return;
        }
        
        try {
            // let's add a new entry, but let's remove any old instances of this first.
            String mediaQueryString = DatabaseUtils.sqlEscapeString(uriString);
            context.getContentResolver().delete(RecentTones.CONTENT_URI, RecentTones.MEDIA_URI_ID + "==" + mediaQueryString, null);        
            
            ContentValues values = new ContentValues();
            values.put(RecentTones.MEDIA_URI_ID, uriString);
            values.put(RecentTones.TONE_TYPE_ID, toneType);
            context.getContentResolver().insert(RecentTones.CONTENT_URI, values);            
        } catch (Exception e){
            EPLog.e(TAG, "Exception in addRecentTone:", e);
        }
        
    }
    
    public static void removeRecentTone(Context context, Uri uri){
        if (uri == null ){
            return;
        }
        if (Utils.isDefaultRingtone(uri)){
            return;
        }
        
        String uriString = uri.toString();
        if (uriString.length() == 0){
            return;
        }
        
        // Unlike addRecentTone, this call has no try block, so any exception from the delete
        // reaches the caller.
        context.getContentResolver().delete(RecentTones.CONTENT_URI, RecentTones.MEDIA_URI_ID + "==" + DatabaseUtils.sqlEscapeString(uriString), null);        
        
    }
    
}
