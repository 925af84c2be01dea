/*
 * Adapts the app's contact operations to the legacy android.provider.Contacts API. The constructor
 * fills the inherited column-name and URI fields with legacy constants and sets null for those it
 * has none for. loadContact reads a contact's name and primary phone number. findPersonForNumber
 * looks up an incoming number or email address, scores each matching row and writes the best one
 * into a FriendFinder. The photo methods encode, store or clear a person's picture through the
 * person's content URI, and the group methods build member URIs from a group's system id or name.
 */
package com.zallalix.ringopro;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.telephony.PhoneNumberUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactAccessorSdk3_4 extends ContactAccessor {
	static final String TAG = "com.zallalix.ringopro.ContactAccessorSdk3_4";
	static final boolean logThisFile = false;
	
	/**
	 * Target size for storePhoto(Context, String, long), which scales the loaded image to 96 by 96
	 * before it is JPEG-encoded.
	 */
	public static final int CONTACT_BOOK_IMAGE_HEIGHT = 96;
	public static final int CONTACT_BOOK_IMAGE_WIDTH = 96;
	
	ContactAccessorSdk3_4() {
		People_ID = Contacts.People._ID;
		// Group membership is keyed by the same person id column as people.
		People_ID_FOR_GROUPS = People_ID;	
		People_NAME = Contacts.People.NAME;
		People_CUSTOM_RINGTONE = Contacts.People.CUSTOM_RINGTONE;
		People_SEND_TO_VOICEMAIL = Contacts.People.SEND_TO_VOICEMAIL;
		PeopleColumns_STARRED = Contacts.People.STARRED;
		
		Contacts_ContentURI = Contacts.CONTENT_URI;
		// These fields are set to null because no legacy constant is assigned to them here.
		Contacts_CONTENT_FILTER_URI = null;
		Contacts_CONTENT_STREQUENT_URI = null;
		Contacts_CONTENT_STREQUENT_FILTER_URI = null;
		People_PRIMARY_PHONE_ID = Contacts.People.PRIMARY_PHONE_ID;
		Contacts_HAS_PHONENUMBER = null;
		
		show2_0Metagroups = false;
		Groups_GROUP_MY_CONTACTS = Contacts.Groups.GROUP_MY_CONTACTS;
		Groups_CONTENT_URI = Contacts.Groups.CONTENT_URI;
		Groups_ID = Contacts.Groups._ID;
		Groups_NAME = Contacts.Groups.NAME;
		Groups_SYSTEM_ID = Contacts.Groups.SYSTEM_ID;
		Groups_ACCOUNT_NAME = null;
		Groups_ACCOUNT_TYPE = null;
		
		PhonesColumns_NUMBER_KEY = Contacts.Phones.NUMBER_KEY;
		People_CONTENT_URI = Contacts.People.CONTENT_URI;
	}
	
	@Override
	public boolean usingContactsContractApi() {
		return false;
	}	
	
	@Override
	public Intent getPickContactIntent() {
	    return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);		
	}	
	
	@Override
	public ContactInfo loadContact(ContentResolver contentResolver, Uri contentUri) {
		ContactInfo contact = new ContactInfo();
		// If the first query returns no row, the display name stays unset on the returned
		// ContactInfo.
		Cursor c = contentResolver.query(contentUri, new String[] {"display_name"}, null, null, null);
		try {
			if (c.moveToFirst()) {
				contact.setDisplayName(c.getString(0));
			}
		} finally {
			c.close();
		}

		Uri baseUri = Uri.withAppendedPath(contentUri, Contacts.People.Phones.CONTENT_DIRECTORY);
		// Sorting by ISPRIMARY descending puts the primary number first, so only that row is read.
		// A person with no phones gets no phone number.
		c = contentResolver.query(baseUri, new String[] {android.provider.Contacts.PhonesColumns.NUMBER}, null, null, Contacts.People.Phones.ISPRIMARY + " DESC");
		try {
			if (c.moveToFirst()) {
				contact.setPhoneNumber(c.getString(0));
			}
		} finally {
			c.close();
		}

		return contact;
	}	
	
	@Override
	public void findPersonForNumber(Context context, String number, FriendFinder finder) {		
		boolean useEmail = false;
		// The outputs are reset before the early return, so a null or empty number leaves id -1
		// and both name and ringtone null.
		finder.mPersonName = null;
		finder.mPersonId = -1;
		finder.mRingtoneUri = null;
		
		if (number == null || number.length() == 0) {
			return;
		}

		// The number key filter only works with the caller ID minimum match
		// form of the number.
		//
		String minMatch = PhoneNumberUtils.toCallerIDMinMatch(number);
		// The reversed number is compared against each row's number key when the row is scored
		// below.
		String numberReversed = FriendFinder.reverseNumber(number);

		String idColumnName = "";
		String nameColumnName = "";
		
		Cursor cursor = null;
		
		
		//-------------------- Check for email address
		//
		if ((number.contains("@")) || (minMatch.length() == 0))  {
			if (Integer.parseInt(Build.VERSION.SDK) >= 4) {										
				idColumnName = Contacts.People._ID;	
				nameColumnName = Contacts.People.NAME;
				useEmail = true;
				
				Uri baseUri = Uri.parse("content://contacts/people/with_email_or_im_filter");
				Uri personUri = Uri.withAppendedPath(baseUri,
						Uri.encode(number));
				try {
					cursor = context.getContentResolver().query(personUri, null, null, null, null);
				} catch (Exception e) {}
			}
		}
		
		//-------------------- Check for phone match
		//
		if ((cursor == null) && (minMatch.length() != 0)) {
			useEmail = false;
			idColumnName = Contacts.Phones.PERSON_ID;
			nameColumnName = Contacts.Phones.NAME;
			
			cursor = context.getContentResolver().query(Contacts.Phones.CONTENT_URI, 
					new String[]{	
				android.provider.Contacts.Phones.PERSON_ID,
				android.provider.Contacts.PhonesColumns.NUMBER_KEY,
				android.provider.Contacts.People.NAME, 
				ContactAccessor.getInstance().People_CUSTOM_RINGTONE
			}, 
			Contacts.PhonesColumns.NUMBER_KEY + " LIKE '" + minMatch + "%'", null,
			null);
		}

		if (cursor != null && cursor.moveToFirst()) {
			
		    // Starting at -1 means a disqualified row (score -1) never wins, while the first row
		    // scoring 0 does. Because the comparison is strict, an earlier row wins a tie.
		    int bestScore = -1;
			
			// this block of code looks at the entire result set of
			// people that match the current number.  It searches all
			// of them and only returns details for the person with
			// the highest relevant score.
			//
		    do {
		        long personId = cursor.getLong(cursor.getColumnIndex(idColumnName));
		        FriendSettingsWrapper fs = new FriendSettingsWrapper(null, context, String.valueOf(personId), true, false);
				// The tone score is weighted by 100 so it outranks any match score below 100. For
				// example, tone score 2 plus match score 5 gives 205, which beats tone score 1
				// plus match score 90, which gives 190.
				int personScore = fs.getToneScore() * 100;
				
				fs.close();
				
				// If this lookup is phone number based also check if 
				// there is a number match scoring bonus as well.
				//
				if (!useEmail) {
					String key = cursor.getString(cursor.getColumnIndex(Contacts.PhonesColumns.NUMBER_KEY));		
					int matchScore = FriendFinder.matchNumbers(numberReversed, key);
					if (matchScore == 0) {
						personScore = -1;	// this person's number didn't sufficiently match
											// disqualify this entry
					} else {
						personScore = personScore + matchScore;
					}
				}
				
				if (personScore > bestScore) {
					bestScore = personScore;
					
					finder.mPersonId = cursor.getLong(cursor.getColumnIndex(idColumnName));
					finder.mPersonName = cursor.getString(cursor.getColumnIndex(nameColumnName));
					// In the email branch the projection is null, so all columns are returned and
					// the ringtone column is present there too.
					finder.mRingtoneUri = cursor.getString(cursor.getColumnIndex(ContactAccessor.getInstance().People_CUSTOM_RINGTONE));
				}
		    } while (cursor.moveToNext());
		}

		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				EPLog.e(TAG, "findPersonForNumber - exception closing cursor", e);
			}
		}

		
		// When nothing matched, the raw number or address becomes the name while the id stays -1.
		if (finder.mPersonName == null) {
			finder.mPersonName = number;			
		}
				
		if (finder.mPersonId == -1) {
		}
	}	
	
	@Override
	public ArrayList<ContactAccessorSdk5.NumberUsage> personsSharingNumberWithPerson(Context context, long personId) {
		return null;	// unsupported
	}
	
	@Override
	public Bitmap getContactPhoto(Context context, long personId, int backupResourceId) {
	    Bitmap photo = null;
	    
	    try {
			Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,  personId);
								
		    // Any exception is swallowed, so the method returns null instead of throwing.
		    photo = Contacts.People.loadContactPhoto(context, personUri, backupResourceId, null);
	    }
	    catch(Exception e)
	    {
	    }
   	
	    return photo;
	}	
	@Override
	public void storePhoto(Context context, String fileUri, long personId) {
		try {			
			// Loading and storing failures are logged, not rethrown, so the caller gets no sign
			// that storing failed.
			Bitmap bitmap = Utils.loadPhotoIntoBitmap(context, fileUri, CONTACT_BOOK_IMAGE_WIDTH, CONTACT_BOOK_IMAGE_HEIGHT);
			storePhoto(context,bitmap, personId);
					
		} catch (Exception e) {
			EPLog.e(TAG, "Failed storePhoto", e);
		}
	}
	@Override
	public void storePhoto(Context context, Bitmap bitmap, long personId) {		 
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is encoded as JPEG at quality 90, and those bytes become the person's
			// photo data.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			
			Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI,  personId);			
			Contacts.People.setPhotoData(
					    context.getContentResolver(), 
					    personUri, 
					    stream.toByteArray());				
	}	
	
	@Override
	public void removePhoto(Context context, long personId) {
		Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, personId);
		// Passing null photo data clears the person's stored photo.
		Contacts.People.setPhotoData(context.getContentResolver(), personUri, null);
	}	
	
	@Override
	public Uri friendUriForId(String friendId) {
		// friendId is appended as a path segment of the people URI.
		return Uri.withAppendedPath(Contacts.People.CONTENT_URI,friendId);
	}	
	
	@Override
	public int doUpdateForRelatedContacts(Context context, Uri relatedContactUri, ContentValues values, String where, String[] args) {
		return context.getContentResolver().update(relatedContactUri, values, where, args);
	}	
	
	@Override
	public Uri uriForSystemGroup(long systemGroupId, String systemId) {
		// Only the encoded system id is used to build the URI; systemGroupId plays no part.
		return Uri.parse("content://contacts/groups/system_id/" + Uri.encode(systemId) + "/members");
	}	
	
	@Override
	public Uri uriForUserGroup(long groupId, String name) {
		// The group is addressed by its encoded name, so groupId plays no part.
		return Uri.parse("content://contacts/groups/name/" + Uri.encode(name) + "/members");
	}	
	
	@Override
	public String extraWhereForGroup(long groupId) {		
		// Returns null, so no extra selection is added for a group.
		return null;
	}		

}
