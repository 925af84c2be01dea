/*
 * Lists the contacts of one chosen display group, sorted by name, each with its ringtone, SMS tone
 * and priority, ignore and voicemail marks; a tap opens FriendEditor on that contact. The chosen
 * group id is kept in mGroupId and in the default shared preferences, and GroupManager supplies
 * the group's titles, query uri, first column and where clause. showGroup runs on every resume and
 * builds a cursor that keeps one row per contact. FriendsAdapter binds that cursor, reads friend
 * settings row by row, and fetches photos except while the list is flinging.
 */
package com.zallalix.ringopro;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nullwire.trace.ExceptionHandler;

import java.util.HashSet;

public class FriendsTabList extends ListActivity {

	static final String TAG = "FriendsTabList";
	static final String DISPLAY_GROUP_PREF = "friendsTabDisplayGroupId";

	// query columns: 0 _id of the row, then these
	static final int COL_CONTACT_ID = 1;
	static final int COL_NAME = 2;
	static final int COL_RINGTONE = 3;
	static final int COL_VOICEMAIL = 4;

	GroupManager mGroupManager = new GroupManager();
	/**
	 * One settings reader is shared by every bindView call, and bindView closes it after each row.
	 */
	FastFriendSettingsWrapper mFriendSettings;
	FriendsAdapter mAdapter;
	TextView mHeaderGroupName;
	long mGroupId;
	/**
	 * Written by mScrollListener and read by bindView, so photo fetches are skipped during a
	 * fling.
	 */
	int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExceptionHandler.register(this);

		setContentView(R.layout.friends_fast_tab_controls);
		ListView list = getListView();
		View header = getLayoutInflater().inflate(R.layout.friends_tab_header, list, false);
		mHeaderGroupName = (TextView) header.findViewById(R.id.friends_header_group_name);
		// The header is added as not selectable, so list taps on it do not reach onListItemClick.
		list.addHeaderView(header, null, false);
		list.setOnScrollListener(mScrollListener);

		mFriendSettings = new FastFriendSettingsWrapper(this);
		mAdapter = new FriendsAdapter(this);
		setListAdapter(mAdapter);

		// Group titles and ids must be loaded before the saved id is looked up; with nothing
		// saved, the first id is the default.
		mGroupManager.getGroupsList(this, true);
		long savedId = PreferenceManager.getDefaultSharedPreferences(this).getLong(DISPLAY_GROUP_PREF, mGroupManager.mGroupIds[0]);
		// a group since deleted falls back to the first choice
		mGroupId = mGroupManager.mGroupIds[mGroupManager.groupIndexFromId(savedId)];
	}

	@Override
	protected void onResume() {
		super.onResume();
		// friend settings or the contacts may have changed in FriendEditor
		showGroup(mGroupId);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Handing the adapter a null cursor closes the cursor it held.
		mAdapter.changeCursor(null);
	}

	private void showGroup(long groupId) {
		mGroupId = groupId;
		// The filter id must be set first, because the getFilter calls below depend on it.
		mGroupManager.setFilterId(groupId);
		mHeaderGroupName.setText(mGroupManager.mGroupTitles[mGroupManager.groupIndexFromId(groupId)]);

		ContactAccessor ca = ContactAccessor.getInstance();
		// The projection order is fixed by the COL_ constants: 0 People_ID, 1 the group's first
		// column (used as the contact id), 2 name, 3 ringtone, 4 voicemail flag.
		Cursor c = getContentResolver().query(mGroupManager.getFilterBaseUri(),
				new String[] { ca.People_ID, mGroupManager.getFilterCol0(), ca.People_NAME,
						ca.People_CUSTOM_RINGTONE, ca.People_SEND_TO_VOICEMAIL },
				mGroupManager.getFilterWhereString(), null, ca.People_NAME + " COLLATE LOCALIZED ASC");
		EPLog.d(TAG, "showGroup " + groupId + ": " + c);
		// a group's query gives one row per membership (Data rows): keep a contact's first
		mAdapter.changeCursor(c == null ? null : new FilteringCursor(c, new CursorFilter() {
			HashSet<Long> mSeen = new HashSet<Long>();

			// mSeen belongs to this one cursor. Clearing it at the first row lets a later pass
			// start afresh. Example: contact ids 7, 7, 9 keep only the first row for 7 and the row
			// for 9.
			public boolean isWanted(Cursor base) {
				if (base.isFirst())
					mSeen.clear();
				return mSeen.add(base.getLong(COL_CONTACT_ID));
			}
		}));
		// Hides the loading indicator once a cursor is in place; later calls find it already gone.
		findViewById(R.id.progressContainer).setVisibility(View.GONE);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// getItemAtPosition counts the header, so the position maps to the right cursor row.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		Uri friendUri = ContactAccessor.getInstance().friendUriForId(String.valueOf(c.getLong(COL_CONTACT_ID)));

		Intent i = new Intent(Intent.ACTION_EDIT);
		i.setClass(this, FriendEditor.class);
		i.setData(friendUri);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		new MenuInflater(this).inflate(R.menu.friends_tablist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the display group item is handled; any other item returns false for default
		// handling.
		if (item.getItemId() != R.id.DisplayGroupMenuId)
			return false;
		new AlertDialog.Builder(this)
				.setTitle(R.string.select_display_group_alert_title)
				.setItems(mGroupManager.mGroupTitles, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						long groupId = mGroupManager.mGroupIds[which];
						// The choice is saved before the list reloads, so it is still in force on
						// the next launch.
						PreferenceManager.getDefaultSharedPreferences(FriendsTabList.this).edit()
								.putLong(DISPLAY_GROUP_PREF, groupId).commit();
						showGroup(groupId);
					}
				}).show();
		return true;
	}

	// photos are fetched only while the list is not flinging
	AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mScrollState = scrollState;
			// On idle or touch scrolling, every visible row that has a photo view fetches its
			// photo; views without one are skipped by the null check.
			if (scrollState != SCROLL_STATE_FLING) {
				for (int i = 0; i < view.getChildCount(); i++) {
					ContactPhotoView photo = (ContactPhotoView) view.getChildAt(i).findViewById(R.id.friend_image);
					if (photo != null)
						photo.fetchPhoto();
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

	class FriendsAdapter extends ResourceCursorAdapter implements SectionIndexer {
		/**
		 * Indexes the adapter's cursor on column COL_NAME, using the sections listed in
		 * R.string.alphabet.
		 */
		AlphabetIndexer mIndexer;

		FriendsAdapter(Context context) {
			// Starts with no cursor and no auto requery; showGroup supplies each cursor.
			super(context, R.layout.friends_tab_list_item, null, false);
			mIndexer = new AlphabetIndexer(null, COL_NAME, context.getString(R.string.alphabet));
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The indexer gets the new cursor first, so section lookups match the rows shown.
			mIndexer.setCursor(cursor);
			super.changeCursor(cursor);
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			String contactId = c.getString(COL_CONTACT_ID);
			((TextView) view.findViewById(R.id.friend_name)).setText(c.getString(COL_NAME));

			ContactPhotoView photo = (ContactPhotoView) view.findViewById(R.id.friend_image);
			// Sets the id without fetching. The fetch below runs only when the list is not
			// flinging; otherwise the scroll listener fetches once the fling ends.
			photo.setPersonIdLazy(c.getLong(COL_CONTACT_ID));
			if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				photo.fetchPhoto();

			int priority = FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_NONE;
			String smsTone = null;
			// A contact without friend settings keeps priority NONE and a null SMS tone.
			if (mFriendSettings.findFriend(contactId)) {
				priority = mFriendSettings.getContactPriority();
				smsTone = mFriendSettings.getBareToneUri();
			}
			// Closed after every row, whether or not the friend was found.
			mFriendSettings.close();
			showIf(view, R.id.priority_image, priority == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_PRIORITY);
			showIf(view, R.id.ignore_image, priority == FriendSettingsProvider.FriendSettings.CONTACT_PRIORITY_IGNORE);
			// The voicemail mark shows only when the stored flag is 1.
			showIf(view, R.id.voicemail_image, c.getInt(COL_VOICEMAIL) == 1);

			// a null contact ringtone is the phone's default, "" is silent
			String ringtone = c.getString(COL_RINGTONE);
			((TextView) view.findViewById(R.id.friend_ring_tone)).setText(Utils.titleForRingtoneUri(context,
					ringtone == null ? null : Uri.parse(ringtone), RingtoneManager.TYPE_RINGTONE, false));
			// no friend setting or a null one is the default SMS tone, "" is silent
			Uri smsUri = smsTone == null ? Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(smsTone);
			((TextView) view.findViewById(R.id.friend_sms_tone)).setText(Utils.titleForRingtoneUri(context,
					smsUri, RingtoneManager.TYPE_NOTIFICATION, false));
		}

		private void showIf(View row, int id, boolean show) {
			row.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
		}

		public Object[] getSections() {
			return mIndexer.getSections();
		}

		public int getPositionForSection(int section) {
			return mIndexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return mIndexer.getSectionForPosition(position);
		}
	}
}
