/*
 * Reads and writes contact data through the Android ContactsContract provider: it turns a picked
 * contact URI into a name and number, finds the contacts that own a phone number or email address,
 * reports numbers shared between contacts, and loads, stores or deletes contact photos. The
 * constructor fills the column-name and URI fields inherited from ContactAccessor, so shared code
 * can build queries without knowing which contacts API is in use. personCursorForNumber is the one
 * lookup behind both findPersonForNumber and personsSharingNumberWithPerson; its rows hold the
 * person id, display name and custom ringtone, in that order. The file-based storePhoto hands its
 * bitmap to the Bitmap overload, which does the provider writes.
 */
package com.zallalix.ringopro;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Class to access contact info using the SDK 5 and later versions of the contact information API
 */
public class ContactAccessorSdk5 extends ContactAccessor
{
	/**
	 * Target size for contact photos: getContactPhoto subsamples decoded images towards it, and
	 * the file-based storePhoto passes it when loading a file.
	 */
	public static final int CONTACT_BOOK_IMAGE_HEIGHT = 96;
	public static final int CONTACT_BOOK_IMAGE_WIDTH = 96;
	static final String TAG = "com.zallalix.ringopro.ContactAccessorSdk5";
	static final boolean logThisFile = false;
	
    @Override
	public boolean usingContactsContractApi()
	{
		return true;
	}

	/**
	 * People_ID_FOR_GROUPS is "contact_id" because group filtering here runs on Data table rows,
	 * which carry the contact id rather than the contact's own _id. The fields set to null have no
	 * counterpart in this API.
	 */
	ContactAccessorSdk5() 
	{
		People_ID = "_id";
		People_ID_FOR_GROUPS = "contact_id";
		People_NAME = "display_name";
		People_CUSTOM_RINGTONE = "custom_ringtone";
		People_SEND_TO_VOICEMAIL = "send_to_voicemail";
		PeopleColumns_STARRED = "starred"; 

        Contacts_ContentURI = ContactsContract.Contacts.CONTENT_URI;

        Contacts_CONTENT_FILTER_URI  = ContactsContract.Contacts.CONTENT_FILTER_URI;
		Contacts_CONTENT_STREQUENT_URI = ContactsContract.Contacts.CONTENT_STREQUENT_URI;
		Contacts_CONTENT_STREQUENT_FILTER_URI = ContactsContract.Contacts.CONTENT_STREQUENT_FILTER_URI;
		People_PRIMARY_PHONE_ID = null;

		Contacts_HAS_PHONENUMBER = "has_phone_number";
		show2_0Metagroups = true;
        Groups_GROUP_MY_CONTACTS = null;
        Groups_CONTENT_URI = ContactsContract.Groups.CONTENT_URI;
        Groups_ID = "_id";
		Groups_NAME = "title";
		Groups_SYSTEM_ID = "system_id";
		Groups_ACCOUNT_NAME = "account_name";
		Groups_ACCOUNT_TYPE = "account_type";

		PhonesColumns_NUMBER_KEY = null;
		People_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	}
	
	@Override
	public Intent getPickContactIntent() {return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);}

	/**
	 * Runs two queries. The first reads the contact row's id and name. The second reads that id's
	 * phone rows. If the contact row is missing, contactId stays -1, the phone query matches
	 * nothing, and the returned info has neither name nor number set.
	 */
	@Override
	public ContactInfo loadContact(ContentResolver resolver, Uri URI) {
		ContactInfo info = new ContactInfo();


		Cursor cursor = resolver.query(URI, new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);
		long contactId = -1;

		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getLong(0);
				info.setDisplayName(cursor.getString(1));
			}
		} finally {
			cursor.close();
		}

		// Sorting IS_SUPER_PRIMARY descending puts the contact's default number first, so only
		// that row is read when one is marked.
		cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");

		try {
			if (cursor.moveToFirst()) {
				info.setPhoneNumber(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return info;
	}

	@Override
	public void findPersonForNumber(Context context, String unformattedNumber, FriendFinder caller)
	{
		// Use the contactsContract api to look up by phone number (PhoneLookup table) or email addresses 
		caller.mPersonName = null;
		// The first match fills id, name and ringtone, and the names of later rows are joined with
		// ", ". For example, matches A, B and C give mPersonName "A" and mOtherPersonNames "B, C".
		// mRingtoneUri and mOtherPersonNames are assigned only when a match is found; otherwise
		// they keep the caller's values.
		caller.mPersonId = -1;
		// A null or empty number returns here with mPersonName still null, so the fallback to the
		// raw number below does not apply.
		if ((unformattedNumber == null) || (unformattedNumber.length() == 0))
			return;
		
		Cursor cursor = personCursorForNumber(context, unformattedNumber);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					caller.mPersonId = cursor.getLong(0);
					caller.mPersonName = cursor.getString(1);
					caller.mRingtoneUri = cursor.getString(2);

					caller.mOtherPersonNames = "";
					// Collect the names of any further matches, comma separated
					while (cursor.moveToNext())
					{
						if (caller.mOtherPersonNames.length() > 0)
							caller.mOtherPersonNames += ", ";
						caller.mOtherPersonNames += cursor.getString(1);
					}
				}
			} finally
			{
				cursor.close();
			}
		}
		// The number itself is used as the display name when no contact matched or the lookup was
		// rejected.
		if (caller.mPersonName == null)
			caller.mPersonName = unformattedNumber;
		
		if (caller.mPersonId == -1)
		{
		}
	}
	
	/**
	 * One contact found using a number: its display name and contact id.
	 */
	public class NumberUser
	{
		String mName;
		long mPersonId;
		
		NumberUser (String name, long personId)
		{
			mName = name;
			mPersonId = personId;
		}
	}
	
	/**
	 * One phone number or email address and the distinct contacts found using it.
	 */
	public class NumberUsage
	{
		String mNumber;
		ArrayList<NumberUser> mUsers;
		NumberUsage (String number)
		{
			mNumber = number;
			mUsers = new ArrayList<ContactAccessorSdk5.NumberUser>();
		}
		
		/**
		 * A linear scan by contact id, which callers use to keep mUsers free of repeated contacts.
		 */
		public boolean hasUser(long personId)
		{
			for (NumberUser user : mUsers)
			{
				if (user.mPersonId == personId)
					return true;
			}
			return false;
		}
	} 
	
	// Lists every number and email of the person together with all people using it;
	// returns null if nobody else shares any of them
	@Override
	public ArrayList<NumberUsage> personsSharingNumberWithPerson (Context context, long clickedPersonId)
	{
		// Every number and email of the clicked person gets an entry, even one only that person
		// uses, and the clicked person is listed among the users. For example, person 7 with
		// numbers X and Y, where X is also on person 9, gives [X: 7, 9; Y: 7]. A person with no
		// numbers or emails, or whose lookups find only themself, gets null.
		ArrayList<NumberUsage> conflictSpec = new ArrayList<NumberUsage>(); 
		ArrayList<String> possibleConflicts = numbersForPerson (context, clickedPersonId);
		
		boolean foundPossibleConflict = false;
		
		for (String targetNumber: possibleConflicts)
		{
			NumberUsage nu = new NumberUsage(targetNumber);
			conflictSpec.add(nu);
			
			// Look up this number in the lookup.  See if there are any other people returned.
			Cursor cursor = personCursorForNumber(context, targetNumber);
			if (cursor != null)
			{
				try
				{
					if (cursor.moveToFirst())
					{
						do {
							long foundPersonId = cursor.getLong(0);
							if (foundPersonId != clickedPersonId)
								foundPossibleConflict = true;
							String foundName = cursor.getString(1);
							// Eliminate dupes
							if (!nu.hasUser(foundPersonId))
								nu.mUsers.add(new NumberUser(foundName, foundPersonId));
						} while (cursor.moveToNext());
					}
				} finally
				{
					cursor.close();
				}
			}
		}
		if (!foundPossibleConflict)
		{
			conflictSpec = null;
		}
		
		return conflictSpec;
	}
	/**
	 * A logging-only dump of one contact: it logs the contact row, each of its phone numbers, then
	 * each raw contact row with that contact id.
	 */
	private void logContactForId(Context context, long id)
	{
		Uri URI = friendUriForId(String.valueOf(id));

		EPLog.i("logContactForId","\n                           For pid " + String.valueOf(id));
 		Cursor cursor = context.getContentResolver().query( 
              URI, 
              null,
          null, 
          null,
          null
          	);
		
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				EPLog.i("logContactForId","Display name  " + displayName);
				
				Utils.logCursorRow(context, cursor);
				// Get all phone numbers.
				Cursor phones = context.getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,	ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = " + id, null, null);
				while (phones.moveToNext()) {
					String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
					EPLog.i("logContactForId","Phone : " + number);
				}
				phones.close();

			} else
			{
				EPLog.i("logContactForId","Empty cursor");
			}
			cursor.close();
		}
		else
		{
			EPLog.i("logContactForId","Null cursor");
		}
		
		cursor = context.getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(id) }, 
				null);
		
		if (cursor != null)
		{
			EPLog.i("logContactForId","Raw contacts for pid " + String.valueOf(id));
			if (cursor.moveToFirst())
			{
				do {
						Utils.logCursorRow (context, cursor);
					}
					while (cursor.moveToNext());
				}
			cursor.close();
		}
	}
	/**
	 * Builds the contact's phone numbers followed by its email addresses, without repeats. Phones
	 * are compared with PhoneNumberUtils.compare, so differently formatted forms of one number
	 * count once and the first one seen is kept; "555-1234" followed by "5551234" gives one entry.
	 * Emails are compared case-insensitively against every entry already in the list.
	 */
	private ArrayList<String> numbersForPerson(Context context, long id)
	{
		ArrayList<String> phoneArray = new ArrayList<String>();
		
		// Put all phone numbers in the list. Ignore no numbers.
		Cursor phones = context.getContentResolver().query(
			ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = " + id, null, null);
		while (phones.moveToNext()) {
			String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			if (number != null)
			{
				boolean foundMatch = false;
				for (String oldNumber: phoneArray)
				{
					if (PhoneNumberUtils.compare(oldNumber, number))
						foundMatch = true;
				}
				if (!foundMatch)
					phoneArray.add(number);
			}
		}
		phones.close();
		
		// Also put all emails
	    Cursor emails = context.getContentResolver().query(
		  ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				null,
				 ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
	    while (emails.moveToNext()) {
	       String emailAddress = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

	        if (emailAddress != null)
	        {
				boolean foundMatch = false;
				for (String oldNumber: phoneArray)
				{
					if (emailAddress.compareToIgnoreCase(oldNumber) == 0)
						foundMatch = true;
				}
				if (!foundMatch)
					phoneArray.add(emailAddress);
	        }
	    }
	    emails.close();
		return phoneArray;
	}
	
	/**
	 * Any text containing "@" is looked up as an email, using the email lookup path and the email
	 * row's contact id column. Anything else goes through PhoneLookup, keyed by the contact _id.
	 * The projection order (id, display name, custom ringtone) is fixed because callers read
	 * columns by index.
	 */
	private Cursor personCursorForNumber (Context context, String unformattedNumber)
	{
		Uri targetURI;
		String idField;
		if (unformattedNumber.contains("@"))
		{
			targetURI = Uri.parse("content://com.android.contacts/data/emails/lookup");
			idField = ContactsContract.CommonDataKinds.Email.CONTACT_ID;
		}
		else
		{
			targetURI = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;
			idField = ContactsContract.Contacts._ID;
		}
		
		// Encoding keeps characters such as '+', '#' or '/' inside the single appended path
		// segment.
		Uri myPhoneUri = Uri.withAppendedPath(
				targetURI, Uri.encode(
						unformattedNumber));

		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(
					myPhoneUri,
					new String[] { idField,
							ContactsContract.PhoneLookup.DISPLAY_NAME,
							ContactAccessor.getInstance().People_CUSTOM_RINGTONE
							}, null, null,
							null); 
		} catch (IllegalArgumentException e)
		{// A rejected lookup leaves the cursor null
		}
		return cursor;
	}

	/**
	 * Any failure while building or running the photo query, or a null cursor, makes this return
	 * null. Otherwise the result is the decoded blob from the first photo row's "data15" column,
	 * or null when that blob is missing or fails to decode.
	 */
	@Override
	public Bitmap getContactPhoto(Context context, long personId, int backupResourceId) {
		Bitmap bm = null;
		Cursor openPhotoCursor = null;
		try {
			Uri contactUri = friendUriForId(String.valueOf(personId));
			Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	        openPhotoCursor = context.getContentResolver().query(photoUri,
			        null, null, null, null);
		} catch (Exception e)
		{
		}
		
			try {
				// Returning here still runs the finally block, which skips the close because the
				// cursor is null.
				if (openPhotoCursor == null) return null;
				if (openPhotoCursor.moveToFirst()) {
					openPhotoCursor.getLong(openPhotoCursor.getColumnIndex(ContactsContract.Contacts.Photo._ID));
					byte[] data = openPhotoCursor.getBlob(openPhotoCursor.getColumnIndex("data15"));   
					if (data != null) {
						try {
							// Read the image size first, then decode subsampled towards the contact book size
							BitmapFactory.Options options = new BitmapFactory.Options();
							// The first pass only fills outWidth and outHeight and returns no
							// bitmap, so bm stays null if the real decode below fails.
							options.inJustDecodeBounds = true;
							bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		            	    int widthScale = options.outWidth/CONTACT_BOOK_IMAGE_WIDTH;
		            	    int heightScale = options.outHeight/CONTACT_BOOK_IMAGE_HEIGHT;
		            	    // The smaller of the two integer ratios is used, so both sides stay at
		            	    // least 96 when the source is that large. For example, a 400x300 image
		            	    // gives ratios 4 and 3, so the scale is 3, which the decoder rounds
		            	    // down to a power of two, giving 200x150.
		            	    int scale = Math.min(widthScale, heightScale);

		            	  	// Images smaller than 96 on either side give a ratio of 0, which is
		            	  	// raised to 1 so they decode at full size.
		            	  	if (scale < 1)
		            	   	{
		            	    	scale = 1;
		            	   	}
		            	    options.inJustDecodeBounds = false;

		            	   options.inSampleSize = scale;

							bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
						} catch(Exception e) {
						} 
						catch (OutOfMemoryError oome)
						{
						}
					}
				}
				
			} finally {
				if (openPhotoCursor != null) {
					openPhotoCursor.close();
				}
			}


		return bm;		
	}
	
	/**
	 * Loads the file with the contact-book size as its target, then stores the result through the
	 * Bitmap overload. Load failures are logged, not thrown.
	 */
	@Override
	public void storePhoto(Context context, String fileUri, long personId)
	{
		Bitmap contactPhoto = null;
		try {
			contactPhoto = Utils.loadPhotoIntoBitmap(context, fileUri, CONTACT_BOOK_IMAGE_WIDTH, CONTACT_BOOK_IMAGE_HEIGHT);  
		    storePhoto(context, contactPhoto, personId);
		} catch (Exception ex)
		{
		    EPLog.e(TAG, "Failed loadPhotoIntoBitmap", ex); 
		}
	}
	/**
	 * A logging-only dump of every Data table row that reads columns by fixed position and logs
	 * only rows that hold a blob in the same column as the text.
	 */
	public void logdata15 (Context context)
	{
		Cursor cursor = null;
		try {
		    String where = null;
		    cursor = context.getContentResolver().query(
		      ContactsContract.Data.CONTENT_URI,
				 null,
				 where,
		    	 null, null);
		
		    int rowCount = 0;
		    EPLog.i(TAG, "test query:");
			if (cursor.moveToFirst()) {
				do {
					String data15Text = "---";
					byte[] data15 = null;
					
					// The text read and the blob read are each wrapped separately, so one getter
					// failing still leaves the other's value.
					try {
						data15Text = cursor.getString(9);
					} catch(Exception ex) {}

					try {
						data15 = cursor.getBlob(9);
				    }
					catch (Exception ex)
					{}
					
						
					String displayName = cursor.getString(31);
					
			        long photoRowId = cursor.getLong(3);
			        long rawPersonId = cursor.getLong(37);
			        String mimetype = cursor.getString(8);
			        int rowNum = cursor.getInt(52);
			        if (data15 != null)
			        {
					    EPLog.i(TAG, rowCount + "Photo on row " + rowNum + " contact id " + photoRowId + " raw contact id " + rawPersonId + " mimetype " + mimetype + " display_name " + displayName + " data15 " + data15Text + "blobsize " + data15.length);
			        }
			        rowCount++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex)
		{
		    EPLog.e(TAG, "Failed storePhoto", ex); 
		    if (cursor != null)
		    	cursor.close();
		}
	}

	/**
	 * A logging-only dump of the Data rows of one contact, logging every row by the same fixed
	 * column positions as logdata15.
	 */
	public void logExtras (Context context, long personId)
	{
		Cursor cursor = null;
		try {
			  String where = ContactsContract.Data.CONTACT_ID + " == " + personId;
		    cursor = context.getContentResolver().query(
		      ContactsContract.Data.CONTENT_URI,
				 null,
				 where,
		    	 null, null);
		
		    int rowCount = 0;
		    EPLog.i(TAG, "test query:");
			if (cursor.moveToFirst()) {
				do {
					
					String displayName = cursor.getString(31);
					
			        long photoRowId = cursor.getLong(3);
			        long rawPersonId = cursor.getLong(37);
			        String mimetype = cursor.getString(8);
			        int rowNum = cursor.getInt(52);
				    EPLog.i(TAG, rowCount + "Photo on row " + rowNum + " contact id " + photoRowId + " raw contact id " + rawPersonId + " mimetype " + mimetype + " display_name " + displayName);
				    rowCount++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception ex)
		{
		    EPLog.e(TAG, "Failed storePhoto", ex); 
		    if (cursor != null)
		    	cursor.close();
		}
	}
	
	/**
	 * Compresses the bitmap to JPEG at quality 90, then either overwrites an existing photo row of
	 * the contact or inserts one on a raw contact. A null bitmap or any provider error ends in the
	 * catch, which logs it, so nothing is written.
	 */
	@Override
	public void storePhoto(Context context, Bitmap contactPhoto, long personId)
	{
		try {  
		    ByteArrayOutputStream bytes = new ByteArrayOutputStream();  
		    contactPhoto.compress(Bitmap.CompressFormat.JPEG, 90, bytes);  
		    byte[] data = bytes.toByteArray();  
		  
			  // Find any existing photo rows of the contact
		    String where = ContactsContract.Data.CONTACT_ID + " == " + personId + " AND "
		            + ContactsContract.Data.MIMETYPE+"=='"+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE+"'";
		    Cursor cursor = context.getContentResolver().query(
		      ContactsContract.Data.CONTENT_URI,
				 null,
				 where,
		      null, null);  
		
		    int rowNum = -1;
			long rawPersonId = 0;
		    int rowNumIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
			int rawPersonIdIndex = cursor.getColumnIndexOrThrow(ContactsContract.Data.RAW_CONTACT_ID);
			// When several photo rows exist, the loop leaves rowNum and rawPersonId from the last
			// one, and only that row is overwritten.
			if (cursor.moveToFirst()) {
				do {
			        rowNum = cursor.getInt(rowNumIndex);
				    rawPersonId = cursor.getLong(rawPersonIdIndex);
				    EPLog.i(TAG, "Photo on row " + rowNum);
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			// rawPersonId still 0 means no photo row was found, so the photo goes on the first raw
			// contact the query returns. If there is none, it stays 0.
			if (rawPersonId == 0) {
				// no photo row yet: the photo goes on one of the contact's raw contacts
				cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
						new String[] { ContactsContract.RawContacts._ID }, ContactsContract.RawContacts.CONTACT_ID + "=?",
						new String[] { String.valueOf(personId) }, null);
				if (cursor.moveToFirst())
					rawPersonId = cursor.getLong(0);
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, rawPersonId);
			// Marking the row super primary makes it the contact's default photo.
			values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
			values.put(ContactsContract.CommonDataKinds.Photo.PHOTO, data);
			values.put(ContactsContract.Data.MIMETYPE,
			        ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
    	
			// Update the pre-existing photo row if there is one
			if (rowNum >= 0) {
				// Update an existing row
			    EPLog.i(TAG, "Overwriting photo row " + rowNum);
		        context.getContentResolver().update(
		        		ContactsContract.Data.CONTENT_URI, values, ContactsContract.Data._ID + " = " + rowNum, null);

			} else {
				// Insert a new row
			    EPLog.i(TAG, "Inserting photo row ");

			    context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
			}

		} catch (Exception ex)
		{
		    EPLog.e(TAG, "Failed storePhoto", ex); 
		}
	}
	
	/**
	 * Deletes every photo-type Data row of the contact, across all its raw contacts. The deleted
	 * count is logged, and errors are caught and logged rather than thrown.
	 */
	@Override
	public void removePhoto(Context context, long personId)
	{
		try {
			EPLog.i(TAG, "removePhoto - calling delete");
			int deleteCount = context.getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.CONTACT_ID + " = " + String.valueOf(personId)+" AND "+ ContactsContract.Data.MIMETYPE + " = \"" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "\"", null);
			EPLog.i(TAG, "Deleted photos: " + String.valueOf(deleteCount));
		} catch (Exception ex)
		{
			EPLog.e(TAG, "Failed to removePhoto", ex);
		}
	}
	/**
	 * Appends the id string as one path segment of the Contacts content URI, so "42" gives that
	 * URI followed by "/42".
	 */
	@Override
	public Uri friendUriForId(String personId)
	{
        return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, personId);
	}
	/**
	 * Hands the update unchanged to ContentResolver.update on the given URI.
	 */
	@Override
	public int doUpdateForRelatedContacts(Context context, Uri contactUri, ContentValues values, String where, String[] selectionArgs)
	{
		return context.getContentResolver().update(contactUri, values, where, selectionArgs);
	}
	/**
	 * System groups are filtered exactly like user groups with this API.
	 */
	@Override
	public Uri uriForSystemGroup(long groupFilterId, String groupFlagsName)
	{
		return uriForUserGroup( groupFilterId, groupFlagsName);
	}
	/**
	 * Both group kinds query the Data table; the group itself is chosen by the extraWhereForGroup
	 * clause, and groupFlagsName is not used.
	 */
	@Override
	public Uri uriForUserGroup(long groupFilterId, String groupFlagsName)
	{
		return Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
	}
	@Override
	public String extraWhereForGroup(long groupFilterId)
	{
		// For example, groupFilterId 5 yields the clause GROUP_ROW_ID=5, matching group membership
		// rows for that group.
		return ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID+"="+String.valueOf(groupFilterId);
	}
}
