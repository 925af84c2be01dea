/*
 * Looks up a contact's row in the friend-settings content provider by friend id and keeps the
 * cursor open on its first match, so the contact priority and SMS ringtone URI can be read
 * afterwards. findFriend must return true before getContactPriority or getBareToneUri, which read
 * the cursor's current row through column indexes cached by findFriend; close releases the cursor.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.database.Cursor;

public class FastFriendSettingsWrapper {
	
	/**
	 * True only after findFriend found at least one matching row.
	 */
	boolean mIsValidCursor = false;
	Cursor mFriendSettingsCursor;
	Context mContext;
	int mPriorityColumnIndex;
	int mSmsToneColId;
	
	FastFriendSettingsWrapper(Context context) {
		mContext = context; 
		mIsValidCursor = false;
	}
	
	/**
	 * Clearing the field makes a second close do nothing.
	 */
	void close() {
		if (mFriendSettingsCursor != null) {
			mFriendSettingsCursor.close();
		}
		
		mFriendSettingsCursor = null;
	}
	
	void requery() {
		if (mFriendSettingsCursor != null) {
			mFriendSettingsCursor.requery();
		}
	}
	
	public boolean findFriend(String friendId) {
		// Query the contacts' friend settings to see if this person has none, some, or all. 
		mIsValidCursor = false;

		// Construct a where clause, then run the query against it.
		mFriendSettingsCursor = mContext.getContentResolver().query(
				FriendSettingsProvider.FriendSettings.CONTENT_URI,
				new String[] { "_id",
							   "friendId",
							   "smsRingtoneUri",
							   "contactPriority" },
				"friendId==?",
				new String[] { String.valueOf(friendId) }, null);

		// When several rows share the friend id, the getters read the first.
		if (mFriendSettingsCursor != null && mFriendSettingsCursor.moveToFirst()
			) {
			mIsValidCursor = true;
		}

		if (mIsValidCursor) {
			// Now we fetch the _ID item from the proper column
			String colName = "_id";
			int friendSettingsKeyColNum = mFriendSettingsCursor
					.getColumnIndex(colName);
			@SuppressWarnings("unused")
			Integer friendSettingsId = mFriendSettingsCursor.getInt(friendSettingsKeyColNum);
			
			mSmsToneColId = mFriendSettingsCursor.
					getColumnIndex("smsRingtoneUri");
			
			mPriorityColumnIndex = mFriendSettingsCursor.getColumnIndex(
					"contactPriority");
			
			
		}
		
		return mIsValidCursor;
	}
	
	public boolean getIsValid() {
		return mIsValidCursor;
	}
	
	int getContactPriority() {
		return mFriendSettingsCursor.getInt(mPriorityColumnIndex);
	}
	
	String getBareToneUri() {
		return mFriendSettingsCursor.getString(mSmsToneColId);
	}
}
