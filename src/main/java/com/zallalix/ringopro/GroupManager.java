/*
 * Builds a list of contact groups for selection and turns a chosen group into the query pieces
 * needed to select its contacts. getGroupsList must run first. It fills parallel arrays with up to
 * three synthetic metagroups, followed by every group row the provider returns, and then derives
 * display titles. setFilterId then looks up the chosen id in those arrays. From that entry it sets
 * the base URI, the people-id column name and an optional extra where clause, which the getters at
 * the end hand to callers.
 */
package com.zallalix.ringopro;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class GroupManager {
	
	static final String TAG = "com.zallalix.ringopro.GroupManager";
	static final boolean logThisFile = false;
	static final boolean logGroups = false;
	
	
	/**
	 * Parallel arrays indexed from 0 to mNumberOfGroups-1. Metagroup entries come first and never
	 * get a system id, account name or account type.
	 */
	CharSequence mGroupNames[];
	CharSequence mGroupSystemIds[];
	long mGroupIds[];
	CharSequence mGroupTitles[];
	CharSequence mGroupAccountNames[];
	CharSequence mGroupAccountTypes[];
	/**
	 * Number of entries filled so far; while getGroupsList runs it is also the next write index.
	 */
	int mNumberOfGroups;
	
		
	/**
	 * Negative ids mark synthetic groups, which setFilterId maps to whole-contacts URIs instead of
	 * a group query.
	 */
	static final long ALL_CONTACTS_METAGROUP = -1;
	static final long CONTACTS_WITH_NUMBERS_METAGROUP = -3;
	static final long STARRED_CONTACTS_METAGROUP = -4;
	static final long STREQUENT_CONTACTS_METAGROUP = -5;
	
	boolean mShowAllContacts;
	long mGroupFilterId;
	String mGroupFilterName;
	String mSystemGroupFilterName;
	String mFilterCol0;
	Uri mBaseUri;
	
	/**
	 * Extra where clause for the selected group. setFilterId replaces it and sets it to null when
	 * nothing was appended, so callers must handle null.
	 */
	StringBuilder mExtraWhereForGroup = new StringBuilder();
	
	void getGroupsList(Context context, boolean showAllContacts){
		mShowAllContacts = showAllContacts;
		
		int i;
		mNumberOfGroups = 0;
		
		
		String s;
		// A null account-name column means no account columns, so only id, name and system id are
		// queried.
		s = ContactAccessor.getInstance().Groups_ACCOUNT_NAME;
		
		try {
			boolean gotAccounts;
			if (s!= null)
				gotAccounts = true;
			else
				gotAccounts = false;
					
			String[] projection;
					
			if (gotAccounts)		
			{
				projection = new String[] {
				  ContactAccessor.getInstance().Groups_ID,			
				  ContactAccessor.getInstance().Groups_NAME,
				  ContactAccessor.getInstance().Groups_SYSTEM_ID,
				  ContactAccessor.getInstance().Groups_ACCOUNT_NAME,
				  ContactAccessor.getInstance().Groups_ACCOUNT_TYPE
				};
			}
			else
			{
				projection = new String[] {
						  ContactAccessor.getInstance().Groups_ID,			
						  ContactAccessor.getInstance().Groups_NAME,
						  ContactAccessor.getInstance().Groups_SYSTEM_ID
						};				
			}
			
			ContentResolver cr = context.getContentResolver();
			
			// No selection and no sort order, so every group row comes back in provider order.
			Cursor c = cr.query(
					ContactAccessor.getInstance().Groups_CONTENT_URI,
					projection, 
					null,
					null,
					null);
			
			// Room for the metagroups plus every group returned by the query
			i = 0;
			if (mShowAllContacts)
				i++;
			// Each condition here must match one of the three blocks that fill metagroups below,
			// or the arrays would be the wrong size. Example: with both flags true and 5 rows, the
			// arrays get 3 + 5 = 8 slots.
			if (mShowAllContacts &&	ContactAccessor.getInstance().show2_0Metagroups)
				i++;
			if (ContactAccessor.getInstance().show2_0Metagroups)
				i++;
			
			if (c!=null)
				i += c.getCount(); 
			mGroupNames = new CharSequence[i];
			mGroupTitles = new CharSequence[i];
			mGroupSystemIds = new CharSequence[i];
			mGroupIds = new long[i];
			mGroupAccountNames = new CharSequence[i];
			mGroupAccountTypes = new CharSequence[i];
			
			if (mShowAllContacts &&	ContactAccessor.getInstance().show2_0Metagroups)
			{
				// This order (All Contacts, phone-number contacts, starred) fixes their indexes.
				// groupIndexFromId falls back to index 0, so the first entry added here is the
				// default selection.
				mGroupNames[mNumberOfGroups] = "All Contacts";
				mGroupTitles[mNumberOfGroups] = "All Contacts";
				mGroupIds[mNumberOfGroups] = ALL_CONTACTS_METAGROUP;
	
				mNumberOfGroups++;
			}
			
			if (mShowAllContacts)
			{
				mGroupNames[mNumberOfGroups] = "Contacts with phone numbers";						
				mGroupTitles[mNumberOfGroups] = "Contacts with phone numbers";						
				mGroupIds[mNumberOfGroups] = CONTACTS_WITH_NUMBERS_METAGROUP;
	
				mNumberOfGroups++;
			}
			
			if (ContactAccessor.getInstance().show2_0Metagroups)
			{
				mGroupNames[mNumberOfGroups] = "Starred contacts";						
				mGroupTitles[mNumberOfGroups] = "Starred contacts";						
				mGroupIds[mNumberOfGroups] = STARRED_CONTACTS_METAGROUP;
				
				mNumberOfGroups++;
			}
			
			if (c != null) {
				if (c.moveToFirst()) {
	
					
					int nameColumn= c.getColumnIndex(ContactAccessor.getInstance().Groups_NAME);
					int systemIdColumn= c.getColumnIndex(ContactAccessor.getInstance().Groups_SYSTEM_ID);
					int idColumn= c.getColumnIndex(ContactAccessor.getInstance().Groups_ID);
					// These stay -1 when there are no account columns; they are only read under
					// gotAccounts.
					int accountNameColumn = -1;
					int accountTypeColumn = -1;
					
					if (gotAccounts)
					{
						accountNameColumn= c.getColumnIndex(ContactAccessor.getInstance().Groups_ACCOUNT_NAME);
						accountTypeColumn= c.getColumnIndex(ContactAccessor.getInstance().Groups_ACCOUNT_TYPE);
					}
					do {
						// Get the field values
						String nameString = c.getString(nameColumn);
						String systemIdString = c.getString(systemIdColumn);
						long id;
						String accountNameString = null;
						String accountTypeString = null;
						
						id = c.getLong(idColumn);

						if (gotAccounts)
						{
							accountNameString = c.getString(accountNameColumn);
							accountTypeString = c.getString(accountTypeColumn);
						}
						
						// A null name becomes empty so the prefix check and later toString calls
						// never see null.
						if (nameString == null)
							nameString = "";
						// Strip the "System Group: " prefix from system group names
						if (nameString.length() > 14)
						{
							// The prefix is 14 characters and the length must be strictly greater,
							// so "System Group: Friends" becomes "Friends", while a name equal to
							// the bare prefix is kept whole.
							if (nameString.substring(0,14).compareTo("System Group: ") == 0)
								 mGroupNames[mNumberOfGroups] = nameString.substring(14, nameString.length()); 
							else
								mGroupNames[mNumberOfGroups] = nameString;
						}
						else
							mGroupNames[mNumberOfGroups] = nameString;
						
						if (gotAccounts)
						{
							mGroupAccountNames[mNumberOfGroups] = accountNameString;
							mGroupAccountTypes[mNumberOfGroups] = accountTypeString;
						}
						
						mGroupSystemIds[mNumberOfGroups] = systemIdString;
						mGroupIds[mNumberOfGroups] = id;
						
						mNumberOfGroups++;
					} while (c.moveToNext());
				}
				c.close();
			}
		}	
		catch(SQLiteException e)
		{
		}
			
		// Runs even after a caught SQLiteException, titling whatever entries were filled before
		// it.
		setGroupTitles();
	}
	
		
	/**
	 * Titles add the account name only when groups span more than one account, for example "Family
	 * (Work)". Metagroups and groups without an account name keep their plain name.
	 */
	private void setGroupTitles()
		{
			if (gotMultipleAccounts())
			{
				for(int i=0; i< mNumberOfGroups; i++)
				{
					if (mGroupAccountNames[i] != null)
					{
							mGroupTitles[i] = mGroupNames[i] + " (" + mGroupAccountNames[i] + ")";
					}
					else 						
						mGroupTitles[i] = mGroupNames[i];
				}
			}
			else
			{
				for(int i=0; i< mNumberOfGroups; i++)
					mGroupTitles[i] = mGroupNames[i];
			}
		}
	
		/**
		 * Builds a name-type key for each group, compares it with the first key found and returns
		 * true on the first mismatch. Groups lacking either value are skipped, so one account or
		 * none gives false.
		 */
		public boolean gotMultipleAccounts()
		{
			CharSequence firstAccount = null;
			CharSequence thisAccount = null;
		
			for(int i=0; i< mNumberOfGroups; i++)
			{
				if ((mGroupAccountNames[i] != null) &&
						(mGroupAccountTypes[i] != null))
				{
					thisAccount = mGroupAccountNames[i] + "-" + mGroupAccountTypes[i];
					if (firstAccount == null)
						firstAccount = thisAccount;
					else
					{
						if (!firstAccount.equals(thisAccount))
							return true;
					}
				}
			}	
			
			return false;
		}

		/**
		 * Linear search by id. An unknown id yields 0, the first entry, rather than an error.
		 */
		int groupIndexFromId(long targetId)
		{
			int i;
			for(i=0; i< mNumberOfGroups; i++)
			{
				if (mGroupIds[i] == targetId)
					return i;
			}
			return 0;
		}

		/**
		 * Needs getGroupsList to have run. It resets the column to People_ID and the where
		 * builder, chooses the base URI in one if-chain, then appends metagroup conditions in a
		 * second. Only provider groups switch the column to People_ID_FOR_GROUPS.
		 */
		public void setFilterId(long newGroupFilterId) {
			int i;
			
			mGroupFilterId = newGroupFilterId;
			mFilterCol0 = ContactAccessor.getInstance().People_ID;
			
			mExtraWhereForGroup = new StringBuilder(); 
			
			i = groupIndexFromId(mGroupFilterId);
			
			
			mGroupFilterName = mGroupNames[i].toString();
			if (mGroupSystemIds[i] == null)
				mSystemGroupFilterName = null;
			else
				mSystemGroupFilterName = mGroupSystemIds[i].toString();
			
			if (mGroupFilterId == CONTACTS_WITH_NUMBERS_METAGROUP)
			{
				if (ContactAccessor.getInstance().People_PRIMARY_PHONE_ID!= null)
				{
					// With the people provider, phone-number contacts are read through the My
					// Contacts system group, passing id 0.
					mBaseUri = ContactAccessor.getInstance().uriForSystemGroup(
							0,
							ContactAccessor.getInstance().Groups_GROUP_MY_CONTACTS);					
				}

				// Checked after the branch above, so if both fields exist the contacts URI wins.
				// If neither exists, mBaseUri keeps its previous value.
				if (ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER!= null)
				{
					mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;					
				}
	
				
			}
			else
			if (mGroupFilterId == STARRED_CONTACTS_METAGROUP)
			{
				mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;					
			}
			else 
			if (mGroupFilterId == STREQUENT_CONTACTS_METAGROUP)
			{
				mBaseUri = ContactAccessor.getInstance().Contacts_CONTENT_STREQUENT_URI;					
			}		
			else
			if (mGroupFilterId == ALL_CONTACTS_METAGROUP)
			{
				mBaseUri = ContactAccessor.getInstance().Contacts_ContentURI;					
			}
			else if ((mSystemGroupFilterName != null) && (mSystemGroupFilterName.length() > 0))
			{		
				mBaseUri  = ContactAccessor.getInstance().uriForSystemGroup(
	    				mGroupFilterId,					
	    				mSystemGroupFilterName);
				
				String eg = ContactAccessor.getInstance().extraWhereForGroup(mGroupFilterId);
				
				if (eg != null)
					mExtraWhereForGroup.append(eg);
				
				mFilterCol0 = ContactAccessor.getInstance().People_ID_FOR_GROUPS;
			}
			else {
				mBaseUri  = ContactAccessor.getInstance().uriForUserGroup(
	    				mGroupFilterId,					
	    				mGroupFilterName);

				String eg = ContactAccessor.getInstance().extraWhereForGroup(mGroupFilterId);
				
				if (eg != null)
					mExtraWhereForGroup.append(eg);

				mFilterCol0 = ContactAccessor.getInstance().People_ID_FOR_GROUPS;
			}
			
			if (mGroupFilterId == CONTACTS_WITH_NUMBERS_METAGROUP)
			{
				// People providers don't have a HAS_PHONENUMBER field
				// Check if the phone number field exists (hence it's an old people provider).
				// If it does, append a phrase to the where clause that excludes
				// entries with no phone number. 
				
				if (ContactAccessor.getInstance().People_PRIMARY_PHONE_ID!= null)
				{
					// Clauses are joined with AND. If both fields exist, the clause becomes the
					// phone-id test AND the has-phone test.
					if (mExtraWhereForGroup.length() > 0)
						mExtraWhereForGroup.append(" AND ");
					
					
					mExtraWhereForGroup.append(ContactAccessor.getInstance().People_PRIMARY_PHONE_ID + "!= '' ");
				}
	
				if (ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER!= null)
				{
					if (mExtraWhereForGroup.length() > 0)
						mExtraWhereForGroup.append(" AND ");
					
					mExtraWhereForGroup.append(ContactAccessor.getInstance().Contacts_HAS_PHONENUMBER + "== 1");
				}
				
			}
			else if (mGroupFilterId == STARRED_CONTACTS_METAGROUP)
			{
				// The builder is always empty here, because the first chain appends only for
				// provider groups. So the clause is just the starred column followed by "!= 0 ".
				if (mExtraWhereForGroup.length() > 0)
					mExtraWhereForGroup.append(" AND ");
				
				mExtraWhereForGroup.append(ContactAccessor.getInstance().PeopleColumns_STARRED + "!= 0 ");
				
			}
			
			
			// An empty clause becomes null, so callers can skip the where argument.
			if (mExtraWhereForGroup.length() == 0)
				mExtraWhereForGroup = null;
		}

		public String getFilterCol0()
		{
			return mFilterCol0;
		}
	
		public Uri getFilterBaseUri()
		{
			return mBaseUri;
		}

		public StringBuilder getFilterWhere()
		{
			return mExtraWhereForGroup;
		}

		public String getFilterWhereString()
		{
			// Null when setFilterId found no extra condition.
			if (mExtraWhereForGroup == null)
				return null;
			else
				return mExtraWhereForGroup.toString();
		}
}
