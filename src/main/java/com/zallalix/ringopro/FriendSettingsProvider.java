package com.zallalix.ringopro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.RawContacts.Entity;
import android.text.TextUtils;

import java.util.HashMap;

public class FriendSettingsProvider extends ContentProvider {
	
	static final String TAG = "FriendSettingsProvider";
	
	private SQLiteDatabase mDb;
	
	// a URI matcher to check if a URI is trying to access
	// a collection of FriendSettings records or a single record
	private static final UriMatcher mMatcher;
	private static final int FRIEND_SETTINGS_CODE = 1;
	private static final int FRIEND_SETTINGS_ID_CODE = 2;
	static {
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The authority must match the one in CONTENT_URI; "#" matches only a numeric segment, so
		// non-numeric ids fall to NO_MATCH.
		mMatcher.addURI("com.zallalix.ringopro.FriendSettingsProvider", "friendSettings", FRIEND_SETTINGS_CODE);
		mMatcher.addURI("com.zallalix.ringopro.FriendSettingsProvider", "friendSettings/#", FRIEND_SETTINGS_ID_CODE);       
	}
	
	/**
	 * this class defines the name of each FriendSettings column
	 */
	
	public static final class FriendSettings implements BaseColumns {
		/**
		 * The _id of friend to which these settings relate
		 */
		public static final String FRIEND_ID = "friendId";
		
		public static final String LOOKUP_KEY = "lookupKey";
		
		/**
		 * the details of a ringtone to be used for SMS notification
		 */
		public static final String SMS_RINGTONE_URI = "smsRingtoneUri";
		
		/**
		 * what type of SMS notifications this carries
		 */
		public static final String SMS_MODE = "smsMode";
		
		/**
		 * the user can choose a colour for the LED flash when notifications
		 * come from this friend
		 */
		public static final String LED_COLOUR = "ledColour";
		
		/**
		 * the user can choose various vibrate modes on
		 * a per-friend basis
		 */
		public static final String VIBE_MODE = "vibeMode";
		
		/**
		 * Values stored in the contactPriority column.
		 */
		public static final int CONTACT_PRIORITY_NONE = 0;
		public static final int CONTACT_PRIORITY_IGNORE = 1;
		public static final int CONTACT_PRIORITY_PRIORITY = 2;
		
		/**
		 * the priority of the contact when quiet hours
		 */
		public static final String CONTACT_PRIORITY = "contactPriority";
		
        /** The content:// style URL for this table */
        public static final Uri CONTENT_URI =
            Uri.parse("content://com.zallalix.ringopro.FriendSettingsProvider/friendSettings");
        
        /**
         * Ascending _id, used by query whenever no sort order is given.
         */
        public static final String DEFAULT_SORT_ORDER = _ID;
	}
	
	// default projections used by the backing sqlite database
	private static HashMap<String, String> FRIEND_SETTINGS_LIST_PROJECTION;
	static {
		FRIEND_SETTINGS_LIST_PROJECTION = new HashMap<String, String>();
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings._ID, FriendSettings._ID);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.FRIEND_ID, FriendSettings.FRIEND_ID);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.LOOKUP_KEY, FriendSettings.LOOKUP_KEY);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.SMS_RINGTONE_URI, FriendSettings.SMS_RINGTONE_URI);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.SMS_MODE, FriendSettings.SMS_MODE);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.LED_COLOUR, FriendSettings.LED_COLOUR);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.VIBE_MODE, FriendSettings.VIBE_MODE);
		FRIEND_SETTINGS_LIST_PROJECTION.put(FriendSettings.CONTACT_PRIORITY, FriendSettings.CONTACT_PRIORITY);
	}
	
	// configuring database
	private static final String DATABASE_NAME = "friendSettings.db";
	public String getDbName() {
		return DATABASE_NAME;
	}
	public int getDbVersion() {
		// Must equal the highest oldVersion threshold in onUpgrade plus one; raising it is what
		// triggers onUpgrade on existing installs.
		return 4;
	}
	
	/**
	 * we need to extend SQLiteOpenHelper so that we can define
	 * tables when we create the database and upgrade them when
	 * the app is upgraded
	 *
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		static final String TAG = "FriendSettings.DatabaseHelper";
		
		public DatabaseHelper(Context context) {
			super(context, getDbName(), null, getDbVersion());
		}
		
		public DatabaseHelper(Context context, int version) {
			super(context, getDbName(), null, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// see if our table exists
			Cursor c = null;
			try {
				// The table is created only when this lookup returns no row; any failure of the
				// lookup also leads to creation.
				c = db.rawQuery("SELECT friendId FROM sqlite_master WHERE type='table' AND name='friendSettings'", null);
			} catch (Exception e) {
				// a failed lookup leaves c null, so the table gets created below
			}
			try {
				if ( (c == null) || (c.getCount() == 0) ) {
					// This statement must list every column the latest upgrade step adds, since a
					// fresh install runs onCreate at the current version and skips onUpgrade.
					db.execSQL("CREATE TABLE friendSettings (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookupKey TEXT, friendId INTEGER, smsRingtoneUri TEXT, smsMode INTEGER, ledColour INTEGER, vibeMode INTEGER, contactPriority INTEGER);");
				}
			} finally {
				if (c != null)
					c.close();
			}
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			EPLog.e("friendSettings", "Upgrading database");
			
			// test if db is at version 1. If so, add the ledColour and vibeMode col
			if (oldVersion < 2) {
				db.execSQL("ALTER TABLE friendSettings ADD ledColour INTEGER");
				db.execSQL("ALTER TABLE friendSettings ADD vibeMode INTEGER");
			}
			if (oldVersion < 3) {
				try {
					// A failure in this step is logged and the upgrade still goes on to the
					// version-4 step.
					db.execSQL("ALTER TABLE friendSettings ADD contactPriority INTEGER");
				} catch (SQLiteException e) {
					EPLog.e(TAG, "Ignoring exception on ADD contactPriority");
				}
			}
			if (oldVersion < 4) {
				// add the lookupKey column
				db.execSQL("ALTER TABLE friendSettings ADD lookupKey TEXT");
				
				// record in the main app prefs when the lookupKey column was added
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				SharedPreferences.Editor editor = prefs.edit();
				// Stored as milliseconds since the epoch; commit writes synchronously, so the
				// value is on disk before the upgrade returns.
				editor.putLong("addedLookupKeyColToFriendSettingsAt", System.currentTimeMillis());
				editor.commit();
			}
		}
	}
	
	
	@Override
	public boolean onCreate() {
		
		EPLog.i("friendSettings", "onCreate, about to get DB");
		
		DatabaseHelper dbh = new DatabaseHelper(getContext());
		mDb = dbh.getWritableDatabase();
		
		// log an error if we failed to create the database
		if (mDb==null) {
			EPLog.e("friendSettings", "onCreate failed, got null");
		} else {
			EPLog.i("friendSettings", "onCreate succeeded");
		}
		
		// Returning false tells the platform the provider failed to start.
		return (mDb!=null);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 * Implement ContentProvider query. The query method returns a cursor over the database
	 * for records matching the parameters URI, column projection, where clause, where
	 * clause args and sort order.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(getTableName());
		
		// Any URI that is not the collection form takes the single-row branch, so a URI with fewer
		// than two path segments throws in get(1).
		if (isCollectionUri(uri)) {
			// With a projection map set, the query builder rejects projection columns missing from
			// the map.
			qb.setProjectionMap(getDefaultProjection());
		} else {
			qb.appendWhere(getIdColumnName() + "=");
			// The id is escaped as a string literal, so _id is compared with a quoted value.
			qb.appendWhereEscapeString(uri.getPathSegments().get(1));
		}
		
		String orderBy;
		
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = getDefaultSortOrder();
		} else {
			orderBy = sortOrder;
		}
		
		// let the query builder run the query, mapping the URI to
		// the appropriate rows in the DB
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, orderBy);
		// Lets cursors re-query when insert, update or delete call notifyChange on this URI or a
		// descendant.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 * getType returns a MIME type for a URI
	 */
	@Override
	public String getType(Uri uri) {
		// Unmatched URIs also report the single-item type.
		return (isCollectionUri(uri) ? getCollectionType() : getSingleType());
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 * insert method adds single rows to the database
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		if (initialValues != null) {
			// Copied so that filling defaults never changes the caller's object.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		
		// if only a collection URI is supported, this will throw an exception here
		// for invalid URLs which point to single records instead of a collection
		if (!isCollectionUri(uri)) {
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
		
		// ensure that all of the required columns are specified
		for (String colName : getRequiredColumns()) {
			// Only the key is checked; a key mapped to null passes.
			if (values.containsKey(colName) == false) {
				throw new IllegalArgumentException("Missing column: " + colName);
			}
		}
		
		populateDefaultValues(values);
		
		long rowID = mDb.insert(getTableName(), getNullColumnHack(), values);

		if (rowID > 0) {
			Uri newUri = ContentUris.withAppendedId(getContentUri(), rowID);
			getContext().getContentResolver().notifyChange(newUri, null);
			return newUri;
		}
		
		throw new SQLException("Failed to insert row into " + uri);
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count;
		
		if (isCollectionUri(uri)) {
			// delete many records, as the selection bit makes a record request at least as
			// broad as a uri on a single record (would make no sense) we can't do any sort
			// of selective validation here
			count = mDb.delete(getTableName(), selection, selectionArgs);
		} else {
			String field = uri.getPathSegments().get(1);
			// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
			// match beyond this id: "smsMode=? OR vibeMode=?" becomes "_id=? AND (smsMode=? OR
			// vibeMode=?)" with args [id, a, b].
			count = mDb.delete(getTableName(), 
								getIdColumnName() + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
								prependArg(field, selectionArgs));
		}
		
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count;
		
		if (isCollectionUri(uri)) {
			count = mDb.update(getTableName(), values, selection, selectionArgs);
		} else {
			String field = uri.getPathSegments().get(1);
			// Same id-first clause and argument order as delete.
			count = mDb.update(getTableName(), values,
					getIdColumnName() + "=?" + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""),
					prependArg(field, selectionArgs));
		}
		
		// Observers are notified even when no row was updated.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
    
    private boolean isCollectionUri(Uri url) {
        return mMatcher.match(url) == FRIEND_SETTINGS_CODE;
    }
    
    /**
     * The id goes first to match the leading "_id=?" placeholder: ("5", ["a"]) gives ["5", "a"];
     * null or empty args give ["5"].
     */
    private static String[] prependArg(String arg, String[] args) {
        if (args == null || args.length == 0) {
            return new String[] { arg };
        }
        String[] result = new String[args.length + 1];
        result[0] = arg;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }
    
    private HashMap<String, String> getDefaultProjection() {
        return FRIEND_SETTINGS_LIST_PROJECTION;
    }
    
    private String getTableName() {
        return "friendSettings";
    }
    
    private String getIdColumnName() {
        return "_id";
    }
    
    private String getDefaultSortOrder() {
        return FriendSettings._ID;
    }
    
    private String getCollectionType() {
        return "vnd.zallalix.cursor.dir/vnd.zallalix.ringo.friendSettings";
    }
    
    private String getSingleType() {
        return "vnd.zallalix.cursor.item/vnd.zallalix.ringo.friendSettings";    	
    }
    
    /**
     * Insert throws IllegalArgumentException unless both keys are present.
     */
    private String[] getRequiredColumns() {
        return new String[] { FriendSettings.FRIEND_ID, FriendSettings.LOOKUP_KEY  };
    }
    
    private void populateDefaultValues(ContentValues values) {

    }
    
    /**
     * Only used by SQLite when values is empty, which the required-column check prevents.
     */
    private String getNullColumnHack() {
        return FriendSettings.FRIEND_ID;
    }

    private Uri getContentUri() {
        return FriendSettings.CONTENT_URI;
    }
    
    public static void logFriendSettings(Context context) {
    	Cursor friendSettingsCursor = context.getContentResolver().query(
    									FriendSettings.CONTENT_URI,
    									new String[] { FriendSettings._ID, FriendSettings.FRIEND_ID, FriendSettings.LOOKUP_KEY, FriendSettings.SMS_RINGTONE_URI },
    									null,
    									null,
    									null);
    			
    	// if we return at least one 
    	if (friendSettingsCursor.moveToFirst()) {
    		do {
    			// read off some of the values
    			int id = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex(FriendSettings._ID));
    			int friend_id = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex(FriendSettings.FRIEND_ID));
    			String lookupKey = friendSettingsCursor.getString(friendSettingsCursor.getColumnIndex(FriendSettings.LOOKUP_KEY));
    			String uri = friendSettingsCursor.getString(friendSettingsCursor.getColumnIndex(FriendSettings.SMS_RINGTONE_URI));
    			
    			EPLog.i(TAG, "id = " + id + " friendId = " + friend_id + " lookupKey = " + lookupKey + "  tone uri = " + uri);	
    			
    		} while (friendSettingsCursor.moveToNext());
    	}
    	friendSettingsCursor.close();
    }
    
    public static void logContacts(Context context) {

    	final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {
        		ContactsContract.Contacts._ID,
        		ContactsContract.Contacts.DISPLAY_NAME,
        		ContactsContract.Contacts.LOOKUP_KEY
        };
	    
	    final Cursor cursor = context.getContentResolver().
	    		query(uri, projection, null, null, null);
	    
	    if (cursor != null) {
	        try {
	            while (cursor.moveToNext()) {
	            	final int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts._ID));
	                final String displayName = cursor.
	                		getString(cursor.getColumnIndex(
	                						ContactsContract.Contacts.DISPLAY_NAME));
	                int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
	                // getColumnIndex returns -1 when the column is absent from the result.
	                if (lookupKeyIndex != -1) {
	                	String key = cursor.getString(lookupKeyIndex);
	                	EPLog.i(TAG, "contacts id = " + id + " name = " + displayName + " and lookupKey = " + key);
	                } else {
	                	EPLog.i(TAG, "contacts id = " + id + " name = " + displayName);
	                }
	                // you'll have to issue another query saying something like
	                // "SELECT * FROM raw contacts WHERE contactID = " + contactID
	                
	                Cursor rawContactsCursor = context.getContentResolver().query(
	                		RawContacts.CONTENT_URI, 
	                		new String[] { RawContacts._ID },
	                		RawContacts.CONTACT_ID + "=?", 
	                		new String[] { String.valueOf(id) }, 
	                		null);
	                if (rawContactsCursor !=null) {
	                	try {
		                    while(rawContactsCursor.moveToNext()) {
		                        final int rawContactId = rawContactsCursor.getInt(
		                        					rawContactsCursor.getColumnIndex(ContactsContract.RawContacts._ID));
		                        EPLog.i(TAG, "    has raw contacts id = " + rawContactId);
		                        
		                        Uri rawContactUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId);
		                        Uri entityUri = Uri.withAppendedPath(rawContactUri, Entity.CONTENT_DIRECTORY);
		                        Cursor entityCursor = context.getContentResolver().query(
		                        		entityUri,
		                                new String[] {RawContacts.SOURCE_ID,
		                        			Entity.DATA_ID,
		                        			Entity.MIMETYPE,
		                        			Entity.DATA1
		                        			}, null, null, null);
		                        // Closed in finally so an exception while reading does not leak
		                        // the cursor.
		                        try {
		                            while (entityCursor.moveToNext()) {
		                        		String sourceId = entityCursor.getString(0);
		                        		// A raw contact with no data rows still returns one entity
		                        		// row whose data id is null; such rows are skipped.
		                        		if (!entityCursor.isNull(1)) {
		                                    String mimeType = entityCursor.getString(2);
		                                    String data = entityCursor.getString(3);
		                                    EPLog.i(TAG, "        with maimetype = " + mimeType + " and data " + data);
		                        		}
		                            }
		                        } finally {
		                            entityCursor.close();
		                        }                   
	                    	}
	                    } finally {
	                    	rawContactsCursor.close();
	                    }
	                }
	            }
	        } finally {
	        	cursor.close();
	        }
	    }

    }
    
    public static String getLookupKeyForFriend(Context context, String friendId) {
    	
    	// Stays empty when the cursor is null, no contact has this id, or the lookup key column is
    	// absent; a null column value yields null.
    	String lookupKey = "";
    	
    	final Uri uri = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {
        		ContactsContract.Contacts._ID,
        		ContactsContract.Contacts.LOOKUP_KEY
        };
        String selection = ContactsContract.Contacts._ID + " = ?";
        String[] selArgs = new String [] { friendId };
	    
	    final Cursor cursor = context.getContentResolver().
	    		query(uri, projection, selection, selArgs, null);
	    
	    if (cursor != null) {
	        try {
	            // Only the first row is read; _id is unique, so at most one is expected.
	            if (cursor.moveToNext()) {
	                int lookupKeyIndex = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
	                if (lookupKeyIndex != -1) {
	                	lookupKey = cursor.getString(lookupKeyIndex);
	                }
	            }
	        } finally {
	        	cursor.close();
	        }
	    }

	    return lookupKey;
    }
}
