package com.zallalix.ringopro;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class SimpleTable implements BaseColumns {
	
	public abstract String getTableName();

	public String getIdColumnName() {
		// Allow derived classes to use a different id column name if they 
		// like, e.g. if the primary column is a string matching some 
		// external id. 
		return _ID;
	}
	
    public abstract String[] getCursorCols();
    public abstract String[] getCursorColInit();
    public abstract String getDefaultSortOrder();
	protected abstract String getNullColumnHack();
	
	public String[] getRequiredColumns() {
		// Override in derived classes to impose required column 
		// constraints. 
		return new String[0];
	}
	 

	
	SimpleProvider mProvider;
	SimpleTable(SimpleProvider p) {		
		mProvider = p;
	}

	private HashMap<String, String> mColumnProjection;
	
	public Uri getContentUri() {
		return Uri.parse("content://com.zallalix.ringopro.MediaUsageProvider/" + getTableName());
	}
	
	/**
	 * Builds the statement from getCursorCols() and getCursorColInit(), which must have the same
	 * length and pair up by index. For example, {"_id","name"} with {"INTEGER PRIMARY KEY","TEXT"}
	 * gives "CREATE TABLE t (_id INTEGER PRIMARY KEY, name TEXT);".
	 */
	public void createTable(SQLiteDatabase db) {
		 
		// Create the table only if sqlite_master doesn't already list it.
		
		Cursor c = null;
		try {
			String q = 	"SELECT name FROM sqlite_master WHERE type='table'" +
					" AND name='" + getTableName() + "'";
		 
			// If this lookup throws, c stays null and the table is created anyway.
			c = db.rawQuery(q, null);
		} catch (Exception e) {
		}
		
		try {
			   
			if (c==null || c.getCount()==0) {
				String s = "CREATE TABLE " + getTableName() + " (";
				
		        for (int i=0;i<getCursorCols().length;i++) {
			        s += getCursorCols()[i]; 
			        s += " ";
			        s += getCursorColInit()[i];
		        	if (i+1 < getCursorCols().length) {
		        		s += ", ";
		        	}
		        }
			
		        s += ");";

		        db.execSQL(s);
			 
			} 
		} finally {
			if (c!=null) {
				c.close();
			}
		}
		        
        // Map each column to itself for collection queries.
        mColumnProjection = new HashMap<String, String>();
        for (int i=0;i<getCursorCols().length;i++) {
        	mColumnProjection.put(getCursorCols()[i], getCursorCols()[i]);
        }
	        
    }
	

		
	public Cursor query(Context context, Uri url, boolean collection, String[] projection, String selection,
            String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());

        if (collection) {
        	qb.setProjectionMap(mColumnProjection);
        } else {
        	// Only "table/#" URLs reach here, and the matcher's # accepts only digits, so segment
        	// 1 is a numeric id.
        	qb.appendWhere(getIdColumnName() + "=" + url.getPathSegments().get(1));
        }
        
        String orderBy;
        // A null or empty sort falls back to the table's default order.
        if (TextUtils.isEmpty(sort)) {
            orderBy = getDefaultSortOrder();
        } else {
            orderBy = sort;
        }

        Cursor c = qb.query(mProvider.getDatabase(), projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor so it hears notifyChange calls made on this URL.
        c.setNotificationUri(context.getContentResolver(), url);
        return c;
	}
	
	  public Uri insert(Context context, Uri url, boolean collection, ContentValues initialValues) {
		  ContentValues values;
	        if (initialValues != null) {
	            // The values are copied so that the required-column checks and defaults never
	            // touch the caller's object.
	            values = new ContentValues(initialValues);
	        } else {
	            values = new ContentValues();
	        }
    
	        if (!collection) {
	            throw new IllegalArgumentException("Unknown URL " + url);
	        }

	        // Ensure any required columns are present
	        for (String colName : getRequiredColumns()) {
	            if (values.containsKey(colName) == false) {
	                throw new IllegalArgumentException("Missing column: " + colName);
	            }
	        }

	        populateDefaultValues(values);

	        
	        long rowID = mProvider.getDatabase().insert(getTableName(), getNullColumnHack(), values);
	        // SQLiteDatabase.insert returns -1 on failure, which falls through to the throw below.
	        if (rowID > 0) {
	            // getContentUri uses a fixed authority rather than getClassName(), so the returned
	            // URI always names that authority.
	            Uri uri = ContentUris.withAppendedId(getContentUri(), rowID);      
	            context.getContentResolver().notifyChange(uri, null);
	            return uri;
	        }

	        throw new SQLException("Failed to insert row into " + url);
	    
	  }
	  
	
	  private void populateDefaultValues(ContentValues values) {
		// No default values are filled in.
	}
	
	public int delete(Context context, Uri url, boolean collection, String where,
            String[] whereArgs) {
		 int count=0;
	     
		 	if (collection) {
		        count = mProvider.getDatabase().delete(getTableName(), where, whereArgs);
		 		
		     } else {
		         String segment = url.getPathSegments().get(1);
		         // The id clause is ANDed with the caller's where, which is wrapped in
		         // parentheses. whereArgs still bind only to the caller's placeholders.
		         count = mProvider.getDatabase().delete(getTableName(), getIdColumnName() + "=" + segment
		                 + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
		     }

		     // Listeners are notified even when no row was deleted.
		     context.getContentResolver().notifyChange(url, null);
		     return count;
	}

	public int update(Context context, Uri url, boolean collection, ContentValues values, String where,
            String[] whereArgs) {
		int count = 0;
        if (collection) {
        	count = mProvider.getDatabase().update(getTableName(), values, where, whereArgs);
        	
        } else {
            String segment = url.getPathSegments().get(1);
            count = mProvider.getDatabase().update(getTableName(), values, getIdColumnName() + "=" + segment
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        }

        context.getContentResolver().notifyChange(url, null);
        return count;
        
	}

	public String getContentCollectionType(SimpleProvider p) {
		 // For example, class name "a.B" and table "usage" give
		 // "vnd.android.cursor.dir/vnd.a.B.usage".
		 return "vnd.android.cursor.dir/" + "vnd."+ p.getClassName()+"." + getTableName();
	}
	
	public String getContentItemType(SimpleProvider p) {
		 return "vnd.android.cursor.item/" + "vnd."+ p.getClassName()+"." + getTableName();
	}
	
	public void clear(Context context) {
		// This goes through the resolver, so it runs as a collection delete with no where. It
		// removes every row and notifies listeners.
		context.getContentResolver().delete(getContentUri(),null,null);
	}
 
}
