/*
 * Reads and writes per-contact notification settings (SMS tone, LED colour, vibrate mode, contact
 * priority) stored as rows in the friend-settings content provider. A wrapper opens a cursor on
 * one row, on a single row Uri, or on every row. Getters requery that cursor and read its first
 * row, and setters update the row through mSettingsUri, which is built from the row's _id.
 * mIsValidCursor, set only when a row was found, gates every read and write, and the column
 * indices are cached once when that row is found. Static helpers bring rows back in line with the
 * Contacts provider, delete rows holding only default values, and import rows from the Lite
 * provider. They also stamp a fixup time in the default SharedPreferences, which
 * canFriendSettingsBeTrusted compares with the "lastContactsChange" time.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This is a central location to tidy up all the gubbins of having to set
 * up the cursors, creating the values blocks, checking values, etc
 *
 */
public class FriendSettingsWrapper
{
	/**
	 * Tag for the media-usage log line in initialiseMediaUsage; the other log calls pass literal
	 * tags.
	 */
	static final String TAG = "com.zallalix.ringopro.FriendSettingsWrapper";
	static final boolean logThisFile = false;

	/**
	 * Holds the context given to deleteDefaultFriendsOnThread so the anonymous thread can read it
	 * when it runs; each call overwrites it.
	 */
	static Context deleteContext = null;

	/** RINGO LITE	 */
	public static final Uri LITE_CONTENT_URI = Uri.parse("content://com.zallalix.ringo.FriendSettingsProvider/friendSettings");

	/**
	 * Column names of the Lite provider's table, looked up by name in upgradeLiteToPro.
	 */
	public static final String LITE_FRIEND_ID				= "friendId";
	public static final String LITE_SMS_RINGTONE_URI		= "smsRingtoneUri";
	public static final String LITE_SMS_MODE				= "smsMode";
	public static final String LITE_VIBE_MODE				= "vibeMode";
	public static final String LITE_LED_COLOUR				= "ledColour";
	public static final String LITE_CONTACT_PRIORITY		= "contactPriority";

	/**
	 * True only once the cursor has been positioned on a row; every getter returns its default and
	 * every setter logs and does nothing while it is false.
	 */
	boolean mIsValidCursor = false;
	/**
	 * Results of the last findToneUri call, cleared at the start of each call.
	 */
	String m_rawToneUriString = null;
	Uri m_finalToneUri = null;
	/**
	 * 0 means no valid or live row, 1 a null column (default notification tone), 2 an empty string
	 * (no tone) and 3 an explicit tone Uri.
	 */
	int m_toneScore = 0;
	//
	Activity mActivity;
	/**
	 * When mActivity is non-null the activity manages the cursor, and close() leaves it open.
	 */
	Context mContext;
	String mFriendId;
	Cursor mFriendSettingsCursor;
	/**
	 * Column indices are filled in only when a row is found; otherwise they stay 0.
	 */
	int mSmsToneColId;
	int mContactPriorityColId;
	int mLedColourColId;
	int mVibeModeColId;
	/**
	 * CONTENT_URI with the row _id appended; it is the target of every update and the key under
	 * which tone usage is stored in MediaUsageTable.
	 */
	Uri mSettingsUri;
	/**
	 * When true, setters refuse to write and the friend-id constructor never inserts a default
	 * row.
	 */
	boolean mReadOnly;
	//
	FriendSettingsWrapper (Activity in_activity, Context in_context, String in_friendId, boolean in_readOnly, boolean in_lookupSettingsFixup)
	{
		// Looks the row up by friend id. If none is found and a fixup is requested while the
		// settings cannot be trusted, it reconciles all rows with Contacts and looks again. If
		// there is still no row and the wrapper is writable, it inserts a default row.
		// upgradeLiteToPro passes false for the fixup flag, so it goes straight to the insert.
		mActivity = in_activity;
		mContext = in_context;
		mFriendId = in_friendId;
		mReadOnly = in_readOnly;
		mIsValidCursor = false;
		setFriendSettingsCursor();
		//
		if (mFriendSettingsCursor!=null)
		{
			if (!mIsValidCursor)
			{
				// no friend settings found
				// if the settings may be stale, fix them up and look again
				if (in_lookupSettingsFixup && !canFriendSettingsBeTrusted(mContext))
				{
					if (mActivity!=null)
					{
						// The activity stops managing the cursor before it is closed, so the
						// activity does not later deactivate or requery a closed cursor.
						mActivity.stopManagingCursor(mFriendSettingsCursor);
					}
					mFriendSettingsCursor.close();
					mFriendSettingsCursor = null;
					// Replaces mFriendSettingsCursor with a fresh query and may set
					// mIsValidCursor.
					fixFriendSettings();
				}
				// if still not valid - go ahead and create a new (default) record
				if (!mIsValidCursor && !mReadOnly)
				{
					// for creating new settings we need friend id and the friend's lookupKey
					ContentValues values = new ContentValues();
					values.put("friendId", mFriendId);
					// The lookup key is stored with the new row so fixAllFriendSettings can later
					// match it to the contact even if the contact id changes.
					String thisLookUpKey = FriendSettingsProvider.getLookupKeyForFriend(mContext, mFriendId );
					values.put("lookupKey", thisLookUpKey);
					try
					{
						// An SQLException is swallowed; the requery below then finds no row,
						// mIsValidCursor stays false, and later setters only log.
						mContext.getContentResolver().insert(FriendSettingsProvider.FriendSettings.CONTENT_URI, values);
					}
					catch (SQLException e)
					{

					}
					// The requery makes the existing cursor see the newly inserted row, and
					// moveToFirst positions it there.
					mFriendSettingsCursor.requery();
					mIsValidCursor = mFriendSettingsCursor.moveToFirst();
				}
			}

			// we set the colIds and the settingsUri outside so we can do it also for a newly created default row
			if (mFriendSettingsCursor!=null && mIsValidCursor)
			{
				// The row _id gives the per-row Uri; for example, _id 42 gives CONTENT_URI/42.
				int rowColId = mFriendSettingsCursor.getColumnIndex("_id");
				Integer friendTableRowId = mFriendSettingsCursor.getInt(rowColId);
				mSmsToneColId = mFriendSettingsCursor.getColumnIndex("smsRingtoneUri");
				mContactPriorityColId = mFriendSettingsCursor.getColumnIndex("contactPriority");
				mLedColourColId = mFriendSettingsCursor.getColumnIndex("ledColour");
				mVibeModeColId = mFriendSettingsCursor.getColumnIndex("vibeMode");
				mSettingsUri = Uri.withAppendedPath(FriendSettingsProvider.FriendSettings.CONTENT_URI, friendTableRowId.toString());
			}
		}
	}

	/**
	 * Opens an unpositioned cursor over every row; mIsValidCursor and mSettingsUri stay unset
	 * until initialiseMediaUsage walks the rows.
	 */
	FriendSettingsWrapper(Context in_Context)
	{
		// this is for working with the whole collection of friends
		// this is used at present only to initialise the media usage table
		mActivity = null;
		mContext = in_Context;
		mFriendId = null;
		mReadOnly = false;
		mIsValidCursor = false;
		mFriendSettingsCursor = mContext.getContentResolver().query(
				FriendSettingsProvider.FriendSettings.CONTENT_URI,
				new String[] { "_id", "friendId",
						"smsRingtoneUri", "smsMode",
						"contactPriority", "ledColour",
						"vibeMode" },
						null,
						null, null);
		if (mFriendSettingsCursor==null)
		{
		}

	}
	/** use when we want to work with a single record using a definte Uri (instead of a friend id) */
	FriendSettingsWrapper(Context in_Context, Uri in_Uri)
	{
		// The single-row constructor keeps the given Uri even if it matches no row; writes are
		// still blocked by mIsValidCursor in that case.
		this.mSettingsUri = in_Uri;
		mActivity = null;
		mContext = in_Context;
		mFriendId = null;
		mReadOnly = false;
		mIsValidCursor = false;
		mFriendSettingsCursor = mContext.getContentResolver().query(
				this.mSettingsUri,
				new String[] { "_id", "friendId",
				"smsRingtoneUri", "smsMode",
				"contactPriority", "ledColour",
				"vibeMode" },
				null,
				null, null);
		if (mFriendSettingsCursor!=null)
		{
			if (mFriendSettingsCursor.moveToFirst())
			{
				mIsValidCursor = true;
			}
			if (mIsValidCursor)
			{
				mSmsToneColId = mFriendSettingsCursor.getColumnIndex("smsRingtoneUri");
				mContactPriorityColId = mFriendSettingsCursor.getColumnIndex("contactPriority");
				mLedColourColId = mFriendSettingsCursor.getColumnIndex("ledColour");
				mVibeModeColId = mFriendSettingsCursor.getColumnIndex("vibeMode");
			}
		}

	}
	/**
	 * Intended for the all-rows constructor. It walks every row, pointing mSettingsUri at each row
	 * in turn, and brings the media usage table in line with it. A row's usage is removed when its
	 * tone is null or empty, or when its content Uri no longer resolves to a file; otherwise the
	 * tone is recorded. After the loop, mSettingsUri refers to the last row.
	 */
	public void initialiseMediaUsage()
	{
		if (mFriendSettingsCursor!=null && mFriendSettingsCursor.moveToFirst())
		{
			// Must be set because setSmsToneUsage refuses to act while it is false.
			mIsValidCursor = true;
			int friendIdColId = mFriendSettingsCursor.getColumnIndex("friendId");
			int toneColId = mFriendSettingsCursor.getColumnIndex("smsRingtoneUri");
			do
			{
				Integer thisFriendId = mFriendSettingsCursor.getInt(friendIdColId);
				String thisTone = mFriendSettingsCursor.getString(toneColId);
				// and here we set the mSettingsUri
				int rowColId = mFriendSettingsCursor.getColumnIndex("_id");
				Integer friendTableRowId = mFriendSettingsCursor.getInt(rowColId);
				mSettingsUri = Uri.withAppendedPath(FriendSettingsProvider.FriendSettings.CONTENT_URI, friendTableRowId.toString());
				// Null and empty tones are treated alike here, although findToneUri tells them
				// apart as default tone versus no tone.
				if (thisTone==null || thisTone.length()<=0)
				{
					// this record has no tone set - this is the vast majority of cases - so we look to see if we need to remove or need to do anything
					MediaUsageTable.removeUsage(mContext, MediaUsageTable.TYPE_FRIEND_SMS_TONE, this.mSettingsUri.toString());
				}
				else
				{
					// there is a content uri
					// ensure it resolves to a file
					Uri audioFileUri = Utils.getFileUriForContentUri(mContext,  Uri.parse(thisTone));
					if (audioFileUri==null)
					{
						// this is the case where a Uri exists that references a media content uri that no longer resolves to a file
						EPLog.i(TAG, String.format("initialiseMediaUsage - media content uri %s has no file uri ", thisTone));
						MediaUsageTable.removeUsage(mContext, MediaUsageTable.TYPE_FRIEND_SMS_TONE, this.mSettingsUri.toString());
					}
					else
					{
						// there is a tone and it resolves to a valid file
						this.setSmsToneUsage(thisTone);
					}
				}
			} while (mFriendSettingsCursor.moveToNext());
		}
	}
	/**
	 * Managed cursors are left for the owning activity to release.
	 */
	void close()
	{
		if (mActivity==null && mFriendSettingsCursor!=null)
		{
			mFriendSettingsCursor.close();
		}
	}
	void requery()
	{
		if (mFriendSettingsCursor!=null)
		{
			mFriendSettingsCursor.requery();
		}
	}
	public boolean getIsValid()
	{
		return mIsValidCursor;
	}
	/**
	 * Requeries and moves to the first row, so each getter reads the provider's current value. It
	 * returns false if the row has since been deleted. On an all-rows cursor this means getters
	 * read the first row.
	 */
	private boolean doRefresh()
	{
		requery();
		return (mFriendSettingsCursor!=null && mFriendSettingsCursor.moveToFirst() && !mFriendSettingsCursor.isClosed());
	}
	public Uri getSettingsUri()
	{
		return this.mSettingsUri;
	}
	/**
	 * Each call reruns findToneUri, which requeries the cursor.
	 */
	Uri getToneUri()
	{
		findToneUri();
		return m_finalToneUri;
	}
	int getToneScore()
	{
		findToneUri();
		return m_toneScore;
	}
	/**
	 * Returns null both when there is no row and when the column is null, so callers cannot tell
	 * those cases apart.
	 */
	String getRawToneUri()
	{
		String theUri = null;
		if (mIsValidCursor)
		{
			boolean isLive = doRefresh();
			if (isLive)
			{
				theUri = mFriendSettingsCursor.getString(mSmsToneColId);
			}
		}
		return theUri;
	}
	void findToneUri()
	{
		m_rawToneUriString = null;
		m_finalToneUri = null;
		m_toneScore = 0;
		if (mIsValidCursor)
		{
			boolean isLive = doRefresh();
			if (isLive)
			{
				m_rawToneUriString = mFriendSettingsCursor.getString(mSmsToneColId);
				if (m_rawToneUriString==null)
				{
					m_toneScore = 1;
					m_finalToneUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
				}
				else
				{
					if (m_rawToneUriString.length()==0)
					{
						// note: NO ringtone is set
						m_toneScore = 2;
						m_finalToneUri = null;
					}
					else
					{
						m_toneScore = 3;
						m_finalToneUri = Uri.parse(m_rawToneUriString);
					}
				}
			}
			else
			{
				// no live records
				// set tone to default (ie. record is considered non existant)
				m_finalToneUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		else
		{
			// no valid cursor and no records
			// set tone to default (ie. record is considered non existant)
			m_finalToneUri = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
		}
	}
	/**
	 * Writes the given values to mSettingsUri without the mIsValidCursor and mReadOnly checks the
	 * other setters make.
	 */
	void setValues(ContentValues in_Values)
	{
		mContext.getContentResolver().update(mSettingsUri, in_Values, null, null);
	}
	/**
	 * Encodes a tone as the inverse of findToneUri: the default ringtone becomes SQL NULL, a null
	 * Uri becomes "" (no tone), and anything else becomes its string form. isDefaultRingtone is
	 * consulted before the null test, so it also receives null.
	 */
	static ContentValues getContentValuesForToneUri(Uri in_toneUri)
	{
		ContentValues values = new ContentValues();
		if (Utils.isDefaultRingtone(in_toneUri))
		{
			values.putNull("smsRingtoneUri");
		}
		else
		{
			if (in_toneUri == null)
			{
				values.put("smsRingtoneUri", "");
			}
			else
			{
				values.put("smsRingtoneUri", in_toneUri.toString());
			}
		}
		return values;
	}
	/**
	 * Records the tone in the media usage table, keyed by the row Uri, before updating the row.
	 * For the default tone the stored usage value is null, because values holds a null for that
	 * column.
	 */
	void setToneUri(Uri in_toneUri)
	{
		if (!mIsValidCursor  || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setToneUri - no friend");
		}
		else
		{
			ContentValues values = getContentValuesForToneUri(in_toneUri);
			String friendStr = mSettingsUri.toString();
			MediaUsageTable.putUsage(mContext, MediaUsageTable.TYPE_FRIEND_SMS_TONE, friendStr, (String)values.get("smsRingtoneUri") );
			mContext.getContentResolver().update(mSettingsUri, values, null, null);
		}
	}

	/**
	 * Only records media usage; the settings row itself is not changed.
	 */
	void setSmsToneUsage(String in_toneStr)
	{
		if (!mIsValidCursor || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setSMsToneUsage - no friend");
		}
		else
		{
			String friendRecordUri = this.mSettingsUri.toString();
			MediaUsageTable.putUsage(mContext, MediaUsageTable.TYPE_FRIEND_SMS_TONE, friendRecordUri, in_toneStr );
		}
	}
	/**
	 * Returns 0 when there is no valid or live row.
	 */
	int getContactPriority()
	{
		int priority = 0;
		if (mIsValidCursor)
		{
			boolean isLive = doRefresh();
			if (isLive)
			{
				priority = mFriendSettingsCursor.getInt(mContactPriorityColId);
			}
		}
		return priority;
	}
	void setContactPriority(int in_Priority)
	{
		if (!mIsValidCursor || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setContactPriority - no friend");
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("contactPriority", in_Priority);
			mContext.getContentResolver().update(mSettingsUri, values, null, null);
		}
	}
	/**
	 * Stored so fixAllFriendSettings can find the contact again by lookup key.
	 */
	void setLookupKey(String in_lookupKey)
	{
		if (!mIsValidCursor || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setLookupKey - no friend");
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("lookupKey", in_lookupKey);
			mContext.getContentResolver().update(mSettingsUri, values, null, null);
		}
	}
	/**
	 * Returns 0 when there is no valid or live row.
	 */
	int getLedColour()
	{
		int ledCol = 0;
		if (mIsValidCursor)
		{
			boolean isLive = doRefresh();
			if (isLive)
			{
				ledCol = mFriendSettingsCursor.getInt(mLedColourColId);
			}
		}
		return ledCol;
	}
	void setLedColour(int in_colour)
	{
		if (!mIsValidCursor || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setLedColour - no friend");
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("ledColour", in_colour);
			mContext.getContentResolver().update(mSettingsUri, values, null, null);
		}
	}
	/**
	 * Returns 0 when there is no valid or live row.
	 */
	int getVibeMode()
	{
		int vibMode = 0;
		if (mIsValidCursor)
		{
			boolean isLive = doRefresh();
			if (isLive)
			{
				vibMode = mFriendSettingsCursor.getInt(mVibeModeColId);
			}
		}
		return vibMode;
	}
	void setVibeMode(int in_mode)
	{
		if (!mIsValidCursor || mReadOnly)
		{
			EPLog.e("FriendSettingsWrapper", "setVibeMode - no friend");
		}
		else
		{
			ContentValues values = new ContentValues();
			values.put("vibeMode", in_mode);
			mContext.getContentResolver().update(mSettingsUri, values, null, null);
		}
	}
	/**
	 * The id is appended as the row path segment, so it is treated as the settings row _id;
	 * deleteDefaultFriends passes _id values.
	 */
	static void deleteFriend(Context in_context, long in_friendId)
	{
		Uri friendRowUri = Uri.withAppendedPath(FriendSettingsProvider.FriendSettings.CONTENT_URI, String.valueOf(in_friendId));
		in_context.getContentResolver().delete(friendRowUri, null, null);
	}
	/**
	 * Returns at once without waiting for the deletion to finish.
	 */
	public static void deleteDefaultFriendsOnThread(Context in_context)
	{
		deleteContext = in_context;
		Thread defenestrationThread = new Thread() {
			public void run()
			{
				deleteDefaultFriends(deleteContext);
			}
		};
		defenestrationThread.start();
	}
	/**
	 * Selects rows whose settings are all null, with contactPriority null or 0, and deletes each
	 * one by _id. Ids are collected before any delete, so no rows are removed while the query
	 * cursor is being walked. If the query throws, the exception is swallowed and nothing is
	 * deleted.
	 */
	public static void deleteDefaultFriends(Context in_context)
	{
		Cursor theCursor = null;
		try
		{
		theCursor = in_context.getContentResolver().query(
				FriendSettingsProvider.FriendSettings.CONTENT_URI,
				new String[] { "_id", "friendId",
						"smsRingtoneUri", "smsMode",
						"contactPriority", "ledColour",
						"vibeMode" },
					"smsRingtoneUri IS NULL AND smsMode IS NULL AND (contactPriority IS NULL  OR contactPriority = 0 ) AND ledColour IS NULL AND vibeMode IS NULL",
					null,
					null);
		}
		catch (Exception e)
		{
		}

		if (theCursor!=null)
		{
			int rowIdColId = theCursor.getColumnIndex("_id");
			// Friend cursor iteration
			ArrayList<Long> rowsToDeleteList = new ArrayList<Long>();
			if (theCursor.moveToFirst())
			{
				// collect the data
				do
				{
					// friend settings
					Long rowId = new Long(theCursor.getLong(rowIdColId));
					rowsToDeleteList.add(rowId);
				}
				while (theCursor.moveToNext());

			}
			// Logs the count before and after, which is the number of rows queued rather than the
			// number confirmed deleted.
			EPLog.i("deleteDefaultFriends", "Deleting "+String.valueOf(rowsToDeleteList.size())+" friends");
			for (int i=0; i<rowsToDeleteList.size();i++)
			{
				FriendSettingsWrapper.deleteFriend(in_context, rowsToDeleteList.get(i));
			}
			EPLog.i("deleteDefaultFriends", "Deleted "+String.valueOf(rowsToDeleteList.size())+" friends");


			theCursor.close();
		}
	}
	/**
	 * Copies every Lite row into the pro provider. A writable wrapper with fixup disabled is built
	 * for each friend id, which inserts a default row if none exists, and the lookup key and each
	 * available setting are then written. The first exception stops the import of the remaining
	 * rows; it is logged and the Lite cursor is still closed afterwards.
	 */
	static void upgradeLiteToPro(Context in_context)
	{
		EPLog.i("FriendSettingsWrapper", "Upgrading lite to pro");
		int n = 0;
		// get the info from the lite
		Cursor liteCursor = null;
		try
		{
			liteCursor = in_context.getContentResolver().query(LITE_CONTENT_URI, null, null, null, null);
			if (liteCursor!=null && liteCursor.moveToFirst())
			{
				FlurryAgent.onEvent("Pro detected Lite database, importing it", null);

				// getColumnIndex returns -1 for a column the Lite table lacks; the LED, vibe and
				// priority columns are checked for this before being read.
				int FriendIdColId = liteCursor.getColumnIndex(LITE_FRIEND_ID);
				int SmsToneColId = liteCursor.getColumnIndex(LITE_SMS_RINGTONE_URI);
				int LedColourColId = liteCursor.getColumnIndex(LITE_LED_COLOUR);
				int VibeModeColId = liteCursor.getColumnIndex(LITE_VIBE_MODE);
				int ContactPriorityColId = liteCursor.getColumnIndex(LITE_CONTACT_PRIORITY);
				do
				{
					int friendId = liteCursor.getInt(FriendIdColId);
					String lookupKey = FriendSettingsProvider.getLookupKeyForFriend(in_context, Integer.toString(friendId));
					// write it to the pro
					String smsTone = liteCursor.getString(SmsToneColId);
					// A null activity leaves the cursor unmanaged, so close() below releases it.
					FriendSettingsWrapper proFriend = new FriendSettingsWrapper(null, in_context, String.valueOf(friendId), false,false);
					proFriend.setLookupKey(lookupKey);
					// A null Lite tone is not copied, so the pro row keeps its null column, which
					// means the default tone.
					if (smsTone!=null)
					{
						proFriend.setToneUri(Uri.parse(smsTone));
					}
					if (LedColourColId>=0)
					{
						int colour = liteCursor.getInt(LedColourColId);
						proFriend.setLedColour(colour);
					}
					if (VibeModeColId>=0)
					{
						int vibeMode = liteCursor.getInt(VibeModeColId);
						proFriend.setVibeMode(vibeMode);
					}
					if (ContactPriorityColId>=0)
					{
						int contactPriority = liteCursor.getInt(ContactPriorityColId);
						proFriend.setContactPriority(contactPriority);
					}
					proFriend.close();
					n++;
				} while (liteCursor.moveToNext());
				EPLog.i("FriendSettingsWrapper", "Upgraded " + String.valueOf(n) + " friends");
			}

		}
		catch (Exception e)
		{
			EPLog.e("FriendSettingsWrapper", "Exception upgrading lite to pro", e);
		}
		if (liteCursor!=null)
		{
			liteCursor.close();
		}
		EPLog.i("FriendSettingsWrapper", "Upgraded lite to pro");
	}
	/**
	 * Queries the row for mFriendId and positions the cursor on it. It only ever sets
	 * mIsValidCursor to true, so callers must clear it first, as the constructor does.
	 */
	private void setFriendSettingsCursor()
	{
		mFriendSettingsCursor = mContext.getContentResolver().query(
			FriendSettingsProvider.FriendSettings.CONTENT_URI,
			new String[] { "_id", "friendId",
					"smsRingtoneUri", "smsMode",
					"contactPriority", "ledColour",
					"vibeMode" },
			"friendId==" +mFriendId,
			null, null);

		if (mFriendSettingsCursor!=null)
		{
			if (mActivity!=null)
			{
				mActivity.startManagingCursor(mFriendSettingsCursor);
			}
			if (mFriendSettingsCursor.moveToFirst())
			{
				mIsValidCursor = true;
			}
		}
	}
	/**
	 * Reconciles every row with Contacts, then reopens this wrapper's cursor.
	 */
	private void fixFriendSettings()
	{
		// the caller closed the cursor, so it is looked up again whether or not a fix was made
		FriendSettingsWrapper.fixAllFriendSettings(mContext);
		setFriendSettingsCursor();
	}
	/** returns true if fixes made */
	public static boolean fixAllFriendSettings(Context in_context)
	{
		// For each row, finds the contact by its stored lookup key and queues an update if the
		// contact's id or key differs. For example, a row with friendId 12 whose key now resolves
		// to contact 15 with key K2 becomes friendId 15, lookupKey K2. Rows whose key finds no
		// contact are left alone. Updates run after the settings cursor is closed. The fixup time
		// is always stamped, and it returns true if any row was updated.
		boolean didSomeFixup = false;
		// check the friend settings against the contacts for consistency
		// and fix up any non existant ids
		Cursor friendSettingsCursor = in_context.getContentResolver().query(
				FriendSettingsProvider.FriendSettings.CONTENT_URI,
				new String[]
				{
					"_id",
					"friendId",
					"lookupKey",
					"smsRingtoneUri"
				},
					null, null, null);


		if (friendSettingsCursor!=null)
		{
			ArrayList<FriendToFix> friendsToFix = new ArrayList<FriendToFix>();
			if (friendSettingsCursor.moveToFirst())
			{
				do
				{
					String currentLookupKey = friendSettingsCursor.getString(friendSettingsCursor.getColumnIndex("lookupKey"));
					int thisSettingId = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex("_id"));
					int thisSettingsFriendId = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex("friendId"));

					Uri contactLookupUri = Uri.parse(ContactsContract.Contacts.CONTENT_LOOKUP_URI+"/"+currentLookupKey);
					String[] projectionWithLookup = new String[] { ContactsContract.RawContacts._ID, ContactsContract.Data.LOOKUP_KEY };
					Cursor contactCursor = in_context.getContentResolver().query(
							contactLookupUri, projectionWithLookup, null, null, null);

					// Only the first matching contact is used.
					if (contactCursor.moveToNext())
					{
						// we should only find one contact
						int contactId = contactCursor.getInt(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
						String currentContactLookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
						contactCursor.close();
						if (thisSettingsFriendId!=contactId || currentLookupKey.compareTo(currentContactLookupKey)!=0)
						{
							// store it up for fixing
							FriendToFix friendToFix = new FriendToFix(thisSettingId, contactId, currentContactLookupKey);
							friendsToFix.add(friendToFix);
						}
					}
					else
					{
						// no contact found
						contactCursor.close();

					}
				} while (friendSettingsCursor.moveToNext());

			}
			// The queued updates are applied only after the scan cursor is closed.
			friendSettingsCursor.close();

			// run through and fix up the bad ones we've discovered
			ContentValues cv;

			Iterator<FriendToFix> iterator = friendsToFix.iterator();
			while (iterator.hasNext())
			{
				FriendToFix friendToFix = iterator.next();
				cv = new ContentValues();
				cv.put("friendId", friendToFix.mFriendId);
				cv.put("lookupKey", friendToFix.mLookupKey);
				//
				String where = "_id = ?";
				String[] whereArgs = new String[] {Integer.toString(friendToFix.mId)};
				in_context.getContentResolver().update(FriendSettingsProvider.FriendSettings.CONTENT_URI, cv, where, whereArgs);
				didSomeFixup = true;
			}
		}

		// NOTE this is being done whether or not we've found any friends needing fixing

		// keep a record of when we've done these adjustments
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(in_context);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putLong("lastFriendSettingsFixup", System.currentTimeMillis());
		prefsEd.commit();
		return didSomeFixup;
	}
	/**
	 * Works the other way from fixAllFriendSettings: it takes friendId as correct and looks up the
	 * contact by _id. Every row whose contact exists is rewritten with that contact's current
	 * lookup key, whether or not it differs. Rows whose contact no longer exists are deleted. If
	 * the contacts query returns null, the row is neither updated nor deleted.
	 */
	public static void fixFriendSettingsAfterUpgrade(Context in_context)
	{
		// check the friend settings against the contacts for consistency
		// and fix up any non existant ids
		Cursor friendSettingsCursor = in_context.getContentResolver().query(
			FriendSettingsProvider.FriendSettings.CONTENT_URI,
				new String[]
				{
				"_id", "friendId"
				},
					null, null, null);

		if (friendSettingsCursor!=null)
		{
			ArrayList<FriendToFix> friendsToFix = new ArrayList<FriendToFix>();
			ArrayList<FriendToFix> friendsToDelete = new ArrayList<FriendToFix>();
			if (friendSettingsCursor.moveToFirst())
			{
				do
				{
					int thisSettingId = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex("_id"));
					int thisSettingsFriendId = friendSettingsCursor.getInt(friendSettingsCursor.getColumnIndex("friendId"));

					Uri contactUri = ContactsContract.Contacts.CONTENT_URI;
					String[] projectionWithLookup = new String[] { ContactsContract.RawContacts._ID, ContactsContract.Data.LOOKUP_KEY };
					String select = ContactsContract.Contacts._ID+" = ?";
					String[] selectionArgs = new String[] {Integer.toString(thisSettingsFriendId)};
					Cursor contactsCursor = in_context.getContentResolver().query(
							contactUri, projectionWithLookup, select, selectionArgs, null);
					if (contactsCursor!=null)
					{
						if (contactsCursor.moveToNext())
						{
							// we should only find one contact
							String contactLookup = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
							FriendToFix friendToFix = new FriendToFix(thisSettingId, thisSettingsFriendId, contactLookup);
							friendsToFix.add(friendToFix);
						}
						else
						{
							// no contact found
							// mark the record for junking
							FriendToFix friendToDelete = new FriendToFix(thisSettingId, thisSettingsFriendId, "");
							friendsToDelete.add(friendToDelete);
						}
						contactsCursor.close();
					}

				} while (friendSettingsCursor.moveToNext());

			}
			friendSettingsCursor.close();

			// run through and fix up the bad ones we've discovered
			ContentValues cv;

			Iterator<FriendToFix> iterator = friendsToFix.iterator();

			while (iterator.hasNext())
			{
				FriendToFix friendToFix = iterator.next();
				cv = new ContentValues();
				cv.put("friendId", friendToFix.mFriendId);
				cv.put("lookupKey", friendToFix.mLookupKey);
				String where = "_id = ?";
				String[] whereArgs = new String[] {Integer.toString(friendToFix.mId)};
				in_context.getContentResolver().update(FriendSettingsProvider.FriendSettings.CONTENT_URI, cv, where, whereArgs);
			}

			iterator = friendsToDelete.iterator();
			while (iterator.hasNext())
			{
				FriendToFix friendToDelete = iterator.next();
				String where = "_id = ?";
				String[] whereArgs = new String[] {Integer.toString(friendToDelete.mId)};
				in_context.getContentResolver().delete(FriendSettingsProvider.FriendSettings.CONTENT_URI, where, whereArgs);
			}
		}
		// Stamps the fixup time and clears the lookup-column marker, so recentlyAddedLookupKeyCol
		// returns false afterwards.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(in_context);
		SharedPreferences.Editor prefsEd = prefs.edit();
		prefsEd.putLong("lastFriendSettingsFixup", System.currentTimeMillis());
		prefsEd.remove("addedLookupKeyColToFriendSettingsAt");
		prefsEd.commit();

	}
	/**
	 * True only when a fixup has been recorded no earlier than the last contacts change. For
	 * example, no fixup (-1) gives false; a fixup at 1000 with no contacts change (-1) gives true;
	 * a fixup at 1000 with a change at 2000 gives false; equal times give true.
	 */
	public static boolean canFriendSettingsBeTrusted(Context in_context)
	{
		boolean isTrusted = false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(in_context);
		long lastContactsChangeAt = prefs.getLong("lastContactsChange", -1);
		long lastSettingFixup = prefs.getLong("lastFriendSettingsFixup", -1);

		if (lastSettingFixup>=0 && lastSettingFixup>=lastContactsChangeAt)
		{
			isTrusted = true;
		}

		return isTrusted;
	}
	/**
	 * True while the marker preference holds a non-negative time; fixFriendSettingsAfterUpgrade
	 * removes it.
	 */
	public static boolean recentlyAddedLookupKeyCol(Context in_context)
	{
		boolean wasAdded = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(in_context);
		long addedColDate = prefs.getLong("addedLookupKeyColToFriendSettingsAt", -1);

		if (addedColDate>=0)
		{
			wasAdded= true;
		}
		return wasAdded;
	}
}
