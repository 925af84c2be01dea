/*
 * Gives callers one contact interface over two platform contact APIs. getInstance picks one
 * subclass by SDK level and caches it, and the public column and uri fields name the columns and
 * tables that callers build queries from. The static helpers run a group query for contact ids and
 * then act on each distinct id through that same instance: updating the contact, updating its
 * friend settings, or finding one with a phone number.
 */
package com.zallalix.ringopro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Contact access that hides the difference between the old People api and ContactsContract (SDK 5 on).
 */
public abstract class ContactAccessor {
	static final String TAG = "ContactAccessor";
	/**
	 * This is created by the first getInstance call and kept for the process; no later call
	 * replaces it.
	 */
	static private ContactAccessor sInstance = null;

	/**
	 * Column names and content uris for the running API. This class assigns none of them; callers
	 * such as FriendsTabList read them to build queries.
	 */
	public String People_ID;
	public String People_ID_FOR_GROUPS;
	public String People_NAME;
	public String People_CUSTOM_RINGTONE;
	public String People_SEND_TO_VOICEMAIL;
	public String PeopleColumns_STARRED;
	public String People_PRIMARY_PHONE_ID;
	public String Contacts_HAS_PHONENUMBER;
	public String Groups_GROUP_MY_CONTACTS;
	public String Groups_ID;
	public String Groups_NAME;
	public String Groups_SYSTEM_ID;
	public String Groups_ACCOUNT_NAME;
	public String Groups_ACCOUNT_TYPE;
	public String PhonesColumns_NUMBER_KEY;
	public Uri Contacts_ContentURI;
	public Uri Contacts_CONTENT_FILTER_URI;
	public Uri Contacts_CONTENT_STREQUENT_URI;
	public Uri Contacts_CONTENT_STREQUENT_FILTER_URI;
	public Uri Groups_CONTENT_URI;
	public Uri People_CONTENT_URI;
	public boolean show2_0Metagroups;

	static public ContactAccessor getInstance() {
		if (sInstance == null) {
			// Build.VERSION.SDK is a string, so it is parsed before the comparison with 5;
			// anything below 5 gets the People-api subclass.
			int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
			EPLog.i(TAG, "instatiating for SDK " + sdkVersion);
			String className = (sdkVersion < 5) ? "com.zallalix.ringopro.ContactAccessorSdk3_4" : "com.zallalix.ringopro.ContactAccessorSdk5";
			try {
				// Loading by name means only the chosen subclass is ever loaded. A missing class
				// or a failed constructor becomes an IllegalStateException that wraps the cause.
				Class<? extends ContactAccessor> clazz = Class.forName(className).asSubclass(ContactAccessor.class);
				sInstance = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

	public abstract boolean usingContactsContractApi();

	public abstract Intent getPickContactIntent();

	public abstract ContactInfo loadContact(ContentResolver resolver, Uri contactUri);

	public abstract void findPersonForNumber(Context context, String number, FriendFinder finder);

	public abstract ArrayList<ContactAccessorSdk5.NumberUsage> personsSharingNumberWithPerson(Context context, long personId);

	public abstract Bitmap getContactPhoto(Context context, long personId, int backupResourceId);

	public abstract void storePhoto(Context context, String fileUri, long personId);

	public abstract void storePhoto(Context context, Bitmap bitmap, long personId);

	public abstract void removePhoto(Context context, long personId);

	public abstract Uri friendUriForId(String personId);

	public abstract int doUpdateForRelatedContacts(Context context, Uri contactUri, ContentValues values, String where, String[] args);

	public abstract Uri uriForSystemGroup(long groupId, String systemId);

	public abstract Uri uriForUserGroup(long groupId, String name);

	public abstract String extraWhereForGroup(long groupId);

	// A group's query can give a contact once per data row, so ids are collected distinct
	private static Set<String> contactIdsViaGroupQuery(Context context, Uri baseUri, String col0, String where, String[] args) {
		// LinkedHashSet keeps the query's row order while dropping repeats; a null cursor gives an
		// empty set.
		Set<String> ids = new LinkedHashSet<String>();
		Cursor c = context.getContentResolver().query(baseUri, new String[] {col0}, where, args, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					ids.add(c.getString(0));
				}
			} finally {
				c.close();
			}
		}
		return ids;
	}

	public static void doContactsUpdateViaGroupQuery(Context context, Uri baseUri, String col0, ContentValues values, String where, String[] args) {
		ContactAccessor accessor = getInstance();
		for (String id : contactIdsViaGroupQuery(context, baseUri, col0, where, args)) {
			// Each id is updated through its own contact uri, with no further where clause.
			accessor.doUpdateForRelatedContacts(context, accessor.friendUriForId(id), values, null, null);
		}
	}

	public static void doFriendsUpdateViaGroupQuery(Context context, Uri baseUri, String col0, ContentValues values, String where, String[] args) {
		for (String id : contactIdsViaGroupQuery(context, baseUri, col0, where, args)) {
			// Each id gets its own wrapper, which is closed once its values are set.
			FriendSettingsWrapper fs = new FriendSettingsWrapper(null, context, id, false, false);
			fs.setValues(values);
			fs.close();
		}
	}

	public static String findSampleContactViaGroupQuery(Context context, Uri baseUri, String col0, String where, String[] args) {
		ContactAccessor accessor = getInstance();
		for (String id : contactIdsViaGroupQuery(context, baseUri, col0, where, args)) {
			// Contacts are tried in query order and the first with a non-null phone number wins;
			// null is returned when none has one.
			String number = accessor.loadContact(context.getContentResolver(), accessor.friendUriForId(id)).getPhoneNumber();
			if (number != null) {
				return number;
			}
		}
		return null;
	}
}
