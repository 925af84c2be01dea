/*
 * Tests the Contacts tab list, FriendsTabList, over the contacts and groups that
 * RingoProStart.seed creates. rows reads each contact row after the list's headers as the text
 * RingoProStart.row builds. choose opens the display-group dialog from the options menu, clicks a
 * title and returns the names then listed. One test checks the row texts and the edit intent a row
 * starts. The other checks that each chosen group filters the list and that the choice is kept in
 * a preference for the next start.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContactsStandIn;
import standin.Host;

// The Contacts tab
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	Context mContext = RuntimeEnvironment.getApplication();
	long[] mIds;

	@Before
	public void seed() throws Exception {
		Host.install();
		// The seeded ids: mIds[2] is Cid Cole's contact and mIds[4] the Friends group.
		mIds = RingoProStart.seed(mContext);
	}

	FriendsTabList start() {
		return Robolectric.buildActivity(FriendsTabList.class, new Intent(mContext, FriendsTabList.class)).setup().get();
	}

	static List<String> rows(FriendsTabList contacts) {
		ListView list = contacts.getListView();
		List<String> rows = new ArrayList<String>();
		// Starts after the header views, so the first entry is the first contact.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			rows.add(RingoProStart.row(list, i));
		return rows;
	}

	@Test
	public void listsTheContactsWithPhotoTonesAndMarksAndARowOpensFriendEditor() {
		FriendsTabList contacts = start();
		assertEquals("All Contacts", contacts.mHeaderGroupName.getText().toString());
		assertEquals(Arrays.asList("Ann Archer | ring: Default Ringtone | sms: Default SMS Tone | photo",
				"Bob Baker | ring: Default Ringtone | sms: Default SMS Tone | priority",
				"Cid Cole | ring: Bells | sms: Chime | ignore voicemail",
				"Dora Dee | ring: Default Ringtone | sms: Default SMS Tone |"), rows(contacts));

		ListView list = contacts.getListView();
		// Cid is the third contact row, after the headers.
		int cidRow = list.getHeaderViewsCount() + 2;
		list.performItemClick(null, cidRow, list.getItemIdAtPosition(cidRow));
		Intent edit = shadowOf(contacts).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals(FriendEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals(Uri.parse("content://com.android.contacts/contacts/" + mIds[2]), edit.getData());
	}

	// picks the display group of that title from the menu's list; returns the names then shown
	static List<String> choose(FriendsTabList contacts, String title) {
		assertTrue(contacts.onOptionsItemSelected(new RoboMenuItem(R.id.DisplayGroupMenuId)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<CharSequence> titles = Arrays.asList(shadowOf(dialog).getItems());
		// Clicks by position, found from the dialog's item titles.
		shadowOf(dialog).clickOnItem(titles.indexOf(title));
		assertEquals(title, contacts.mHeaderGroupName.getText().toString());
		List<String> names = new ArrayList<String>();
		for (String row : rows(contacts))
			names.add(row.substring(0, row.indexOf(" |")));
		return names;
	}

	@Test
	public void displayGroupChosenFromTheMenuFiltersTheListAndIsKept() {
		// a contact twice in a group (two memberships) shows once
		ContactsStandIn.addToGroup(mContext, mIds[0], mIds[4]);
		FriendsTabList contacts = start();
		// Dora Dee is missing from the numbered list, and only Bob Baker is starred.
		assertEquals(Arrays.asList("Ann Archer", "Bob Baker", "Cid Cole"), choose(contacts, "Contacts with phone numbers"));
		assertEquals(Arrays.asList("Bob Baker"), choose(contacts, "Starred contacts"));
		assertEquals(Arrays.asList("Ann Archer", "Cid Cole"), choose(contacts, "Friends"));
		assertEquals(Arrays.asList("Ann Archer", "Bob Baker", "Cid Cole", "Dora Dee"), choose(contacts, "All Contacts"));
		choose(contacts, "Friends");
		contacts.finish();

		// the next start shows the kept group; a group since gone falls back to the first
		assertEquals("Friends", start().mHeaderGroupName.getText().toString());
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putLong(FriendsTabList.DISPLAY_GROUP_PREF, 999).commit();
		assertEquals("All Contacts", start().mHeaderGroupName.getText().toString());
	}
}
