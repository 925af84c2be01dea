/*
 * Routes content URIs to a set of SimpleTable objects held in mTables and backs them with one
 * SQLite database. The subclass fills mTables and names the authority and database. onCreate then
 * registers two URI patterns per table and opens the database. Each query, insert, update, delete
 * and getType call matches the URI and turns the match code back into a table index plus a
 * collection-or-single-row flag. The work is then handed to that table.
 */
package com.zallalix.ringopro;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.Vector;

public abstract class SimpleProvider extends ContentProvider {
    static final String TAG = "SimpleProvider";
    
	/**
	 * The order of this list fixes the URI match codes and the creation order of the tables. It
	 * must be filled before onCreate runs, because both the matcher and the database helper read
	 * it there.
	 */
	public Vector<SimpleTable> mTables = new Vector<SimpleTable>();
    
    /**
     * Static, so it is shared by every instance of every subclass, and each onCreate replaces it
     * with a new matcher.
     */
    private static UriMatcher mMatcher;

    
    /**
     * Opens the named database at version 1. On first open it creates every table currently in
     * mTables.
     */
    protected class SimpleDatabaseHelper extends SQLiteOpenHelper {
    	
    	private static final String TAG = "SimpleDatabaseHelper";

        public SimpleDatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	for (SimpleTable t: mTables) {
        		t.createTable(db);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Drops only the tables listed in mTables and recreates them empty, so all their rows
            // are lost.
            for (SimpleTable t: mTables) {
            	db.execSQL("DROP TABLE IF EXISTS " + t.getTableName());
            }
            onCreate(db);
        }
    }
    
    public abstract String getClassName();

    public abstract String getDatabaseName();
    protected abstract int getCurrentDbVersion();
    public abstract int getDbVersion();
    
    @Override
    public boolean onCreate() {
        
    	mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		
		// create mapping of all tables to UriMatcher
    	int n=0;
		for (SimpleTable t: mTables) {
	        mMatcher.addURI(getClassName(), t.getTableName(), n++);
	        mMatcher.addURI(getClassName(), t.getTableName() + "/#", n++);
		}
		
        // A failure to open is logged rather than thrown. The provider then reports a failed start
        // by returning false, and getDatabase returns null.
        try {
        	mDatabase = getDatabaseHelper(getContext()).getWritableDatabase();
        } catch (Exception e) {
        	EPLog.e(TAG, "SimpleProvider onCreate failed to get database", e);
        }

        return mDatabase != null;
    }

    private SQLiteDatabase mDatabase;

    /**
     * Subclasses can override this to supply their own helper.
     */
    protected SQLiteOpenHelper getDatabaseHelper(Context context) {
        return new SimpleDatabaseHelper(context, getDatabaseName());
    }

    @Override
    public Cursor query(Uri url, String[] projection, String selection,
            String[] selectionArgs, String sort) {
    	
    	// UriMatcher returns -1 for an unknown URI, which is rejected here. Otherwise match/2
    	// gives the table index and an even code means a collection. For example, 5 selects table
    	// 2 as a single row.
    	int match = mMatcher.match(url);
    	if (match < 0)
    		throw new IllegalArgumentException("Unknown URL " + url);
        
    	SimpleTable t = mTables.elementAt(match/2);
    	boolean coll = (match % 2 == 0) ? true : false;
    	
    	return t.query(getContext(), url, coll, projection, selection, selectionArgs, sort);
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
    	   
    	// The check rejects unknown URIs and single-row URIs alike. NO_MATCH is -1 and -1 % 2 is
    	// -1 in Java, so only even codes pass, and coll is always true below.
    	if (!isCollectionUri(url)) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }
    	
    	int match = mMatcher.match(url);
    	SimpleTable t = mTables.elementAt(match/2);
    	boolean coll = (match % 2 == 0) ? true : false;
        
        return t.insert(getContext(), url, coll, initialValues);
        
        
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
    	
    	int match = mMatcher.match(url);
    	if (match < 0)
    		throw new IllegalArgumentException("Unknown URL " + url);
    	SimpleTable t = mTables.elementAt(match/2);
    	boolean coll = (match % 2 == 0) ? true : false;
        
        return t.delete(getContext(), url, coll, where, whereArgs);
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
    	
    	int match = mMatcher.match(url);
    	if (match < 0)
    		throw new IllegalArgumentException("Unknown URL " + url);
    	SimpleTable t = mTables.elementAt(match/2);
    	boolean coll = (match % 2 == 0) ? true : false;
        
        return t.update(getContext(), url, coll, values, where, whereArgs);
        
    }

    private boolean isCollectionUri(Uri url) {
    	
    	 int match = mMatcher.match(url);
         
     	 return (match % 2 == 0) ? true : false;
    }

	/**
	 * Resolves only the table, treating the collection and single-row forms of a URI the same.
	 */
	SimpleTable tableForUri(Uri uri) {
		int match = mMatcher.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URL " + uri);
    
		return mTables.elementAt(match/2);
	}

	@Override
	public String getType(Uri url) {
		
		int match = mMatcher.match(url);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URL " + url);
    
		SimpleTable t = mTables.elementAt(match/2);
		boolean coll = (match % 2 == 0) ? true : false;
    
		// The MIME type comes from the table, in its collection or single-item form.
		return (coll ? t.getContentCollectionType(this) : t.getContentItemType(this));
	}
	
	 public SQLiteDatabase getDatabase() {
	        return mDatabase;
	 }
	 
}
