/*
 * Robolectric tests drive FriendEditor, the Groups tab with GroupEditor and
 * SharedNumberListActivity through their views, then read back what the providers hold. Helpers
 * open an editor and let the main looper run, answer the tone picker's request for a result, move
 * spinners and take the preview service request. query turns the first row of a provider query
 * into a "|"-joined string, so each test compares stored contact, friend-settings and media-usage
 * rows as plain text. Further tests call FriendSettingsWrapper, ContactAccessor and GroupManager
 * directly. setUp and tearDown wrap every test in the host install, a preference and the
 * spinner-selection property.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;
import standin.Host;
import standin.MediaStoreStandIn;

// FriendEditor, SharedNumberListActivity, Groups tab -> GroupEditor, and the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class ContactEditingTest {
	/**
	 * Gives each test fresh files for its tones and removes them afterwards.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	Application mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
		Prefs.setSilentSmsReminderPref(mContext, true);
		// a pick fires the spinner's listener once, as on a phone (Robolectric's own shadow fires it twice)
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		// Clears the property so it does not carry into other test classes run in the same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Runs the tasks posted to the main looper, such as the editors' queries and view updates, so
	 * the assertions that follow see their results.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Uri tone(String title) throws Exception {
		// Registers an empty .mp3 file from the temporary folder with the media store under that
		// title and returns its uri.
		return MediaStoreStandIn.addTone(mContext, false, mFolder.newFile(title + ".mp3"), title);
	}

	static Uri contact(long id) {
		return ContactAccessor.getInstance().friendUriForId(String.valueOf(id));
	}

	// the first row's columns joined by "|"
	String query(Uri uri, String columns, String where) {
		// The column list is split on "|", e.g. "usage_uri|media_uri" asks for two columns. A null
		// value becomes "null" through string concatenation, so the result reads like
		// "null|2|null|null". With no row the result is "none".
		Cursor c = mContext.getContentResolver().query(uri, columns.split("\\|"), where, null, null);
		String v = "none";
		if (c.moveToFirst())
			for (int i = 0; i < c.getColumnCount(); i++)
				v = (i == 0 ? "" : v + "|") + c.getString(i);
		c.close();
		return v;
	}

	String ringtone(long id) {
		return query(contact(id), "custom_ringtone", null);
	}

	String voicemail(long id) {
		return query(contact(id), "send_to_voicemail", null);
	}

	// a contact's friend settings as "smsRingtoneUri|ledColour|vibeMode|contactPriority"
	String settings(long id) {
		return query(FriendSettingsProvider.FriendSettings.CONTENT_URI,
				"smsRingtoneUri|ledColour|vibeMode|contactPriority", "friendId=" + id);
	}

	String usage(int type) {
		// The first usage row of a type, as "usage_uri|media_uri".
		return query(MediaUsageTable.getInstance().getContentUri(), "usage_uri|media_uri", "type=" + type);
	}

	FriendEditor editor(long id) {
		// setup() takes the activity through create, start and resume, and idle lets the contact
		// load it posts finish before the test reads the views.
		Intent edit = new Intent(Intent.ACTION_EDIT).setClass(mContext, FriendEditor.class).setData(contact(id));
		FriendEditor a = Robolectric.buildActivity(FriendEditor.class, edit).setup().get();
		idle();
		return a;
	}

	// the tone picker's result returned to the request the pick button made
	static void pick(Activity a, int controls, Uri picked) {
		// The picker button's click starts the picker for a result, and that same intent is
		// answered with RESULT_OK and the picked uri. A null uri is the picker's Silent choice, as
		// the second test shows.
		a.findViewById(controls).findViewById(R.id.PickerButton).performClick();
		ShadowActivity sa = shadowOf(a);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
		idle();
	}

	static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		idle();
	}

	String previewAsked() {
		// Takes the next started service from the queue, so each call checks the request made by
		// the last change. It returns e.g. "led 5551234": the preview type and the contact's
		// number.
		Intent i = shadowOf(mContext).getNextStartedService();
		assertEquals(NotificationService.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("isPreview", false));
		return i.getStringExtra("restrictedPreviewType") + " " + i.getStringExtra("sender");
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void friendEditorStoresTheContactsTonesLedVibrationAndIgnore() throws Exception {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		Uri bells = tone("Bells"), chime = tone("Chime");
		FriendEditor a = editor(ann);
		assertEquals("Ann", text(a, R.id.friend_name_text_view));
		// Hidden because no other contact shares Ann's number or address.
		assertEquals(View.GONE, a.findViewById(R.id.number_sharers_text).getVisibility());

		pick(a, R.id.FriendRingToneControls, bells);
		assertEquals(bells.toString(), ringtone(ann));
		// The usage row pairs the contact's uri with the tone it uses.
		assertEquals(contact(ann) + "|" + bells, usage(MediaUsageTable.TYPE_FRIEND_RING_TONE));
		assertEquals("Bells", text(a.findViewById(R.id.FriendRingToneControls), R.id.PickerButton));
		pick(a, R.id.FriendSMSToneControls, chime);
		// The SMS tone goes to the friend settings row, not the contact; LED, vibration and
		// priority are still unset.
		assertEquals(chime + "|null|null|null", settings(ann));
		// Only the media uri is checked for the SMS tone's usage row.
		assertTrue(usage(MediaUsageTable.TYPE_FRIEND_SMS_TONE).endsWith("|" + chime));
		assertEquals("Chime", text(a.findViewById(R.id.FriendSMSToneControls), R.id.PickerButton));

		// The spinner position is stored as the value, so position 2 gives ledColour 2, and the
		// change asks for a preview on Ann's number.
		select(a, R.id.friend_led_spinner, 2);
		assertEquals(chime + "|2|null|null", settings(ann));
		assertEquals("led 5551234", previewAsked());
		select(a, R.id.friend_vibemode_spinner, 3);
		assertEquals(chime + "|2|3|null", settings(ann));
		assertEquals("vibeMode 5551234", previewAsked());

		// Each click flips send_to_voicemail, first to 1, then back to 0.
		a.findViewById(R.id.friend_ignore_check_box).performClick();
		assertEquals("1", voicemail(ann));
		a.findViewById(R.id.friend_ignore_check_box).performClick();
		assertEquals("0", voicemail(ann));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void silentIsStoredAsEmptyDefaultAsNullAndPriorityIgnoreSilencesUntilPriorityRestoresDefaults() throws Exception {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		FriendEditor a = editor(ann);
		View ring = a.findViewById(R.id.FriendRingToneControls), sms = a.findViewById(R.id.FriendSMSToneControls);
		pick(a, R.id.FriendRingToneControls, null);
		// Silent is stored as an empty custom_ringtone, while a default pick stores none at all.
		assertEquals("", ringtone(ann));
		assertEquals("Silent", text(ring, R.id.PickerButton));
		// the picker is offered the silence it shows, not the default
		ring.findViewById(R.id.PickerButton).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(request.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		assertNull(request.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		// Picking the platform's default uri clears the custom ringtone, which the query shows as
		// "null".
		pick(a, R.id.FriendRingToneControls, Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE));
		assertEquals("null", ringtone(ann));
		assertEquals("Default Ringtone", text(ring, R.id.PickerButton));

		// Position 1 stores priority 1, silences the ringtone and stores an empty SMS tone. It
		// disables the LED, vibration and both pickers, whose buttons read Silent.
		select(a, R.id.friend_contact_priority_spinner, 1);
		assertEquals("", ringtone(ann));
		assertEquals("|null|null|1", settings(ann));
		for (int id : new int[] { R.id.friend_led_spinner, R.id.friend_vibemode_spinner })
			assertFalse(a.findViewById(id).isEnabled());
		for (View v : new View[] { ring, sms }) {
			assertFalse(v.findViewById(R.id.PickerButton).isEnabled());
			assertEquals("Silent", text(v, R.id.PickerButton));
		}

		// Position 2 puts both tones back to the default, stored as null, and enables the pickers
		// again.
		select(a, R.id.friend_contact_priority_spinner, 2);
		assertEquals("null", ringtone(ann));
		assertEquals("null|null|null|2", settings(ann));
		assertTrue(ring.findViewById(R.id.PickerButton).isEnabled());
		assertEquals("Default Ringtone", text(ring, R.id.PickerButton));
		assertEquals("Default SMS Tone", text(sms, R.id.PickerButton));
	}

	// which of Add / Change / Delete picture the menu shows
	static String pictureItems(Activity a) {
		// A fresh menu goes through create and then prepare, so visibility reflects the photo the
		// contact has now. The result lists the titles of the visible items, each ended by ";",
		// e.g. "Change picture;Remove picture;".
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		String v = "";
		for (int id : new int[] { R.id.AddContactPictureMenuId, R.id.ChangeContactPictureMenuId, R.id.DeleteContactPictureMenuId })
			v += m.findItem(id).isVisible() ? m.findItem(id).getTitle() + ";" : "";
		return v;
	}

	@Test
	public void menuAddsChangesAndDeletesThePhotoAndOpensTheContact() {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		FriendEditor a = editor(ann);
		ShadowActivity sa = shadowOf(a);
		ContactPhotoButton photo = (ContactPhotoButton) a.findViewById(R.id.friend_image);
		String photoRow = "mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
		assertEquals("Add picture;", pictureItems(a));
		assertTrue(sa.clickMenuItem(R.id.AddContactPictureMenuId));
		// the picker crops and returns the picture as a bitmap
		Intent request = sa.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// The picture picker's answer carries the cropped picture as the "data" bitmap; the editor
		// writes it as a Photo data row of Ann's raw contact.
		sa.receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		assertEquals(String.valueOf(ann), query(ContactsContract.Data.CONTENT_URI, "raw_contact_id", photoRow));
		assertTrue(photo.hasContactPicture());
		assertEquals("Change picture;Remove picture;", pictureItems(a));

		assertTrue(sa.clickMenuItem(R.id.DeleteContactPictureMenuId));
		assertEquals("none", query(ContactsContract.Data.CONTENT_URI, "raw_contact_id", photoRow));
		assertFalse(photo.hasContactPicture());
		// Opens the contact itself with ACTION_VIEW on its uri.
		assertTrue(sa.clickMenuItem(R.id.EditContactMenuId));
		Intent view = sa.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(contact(ann), view.getData());
	}

	// a contact joined from Ann's and Bob's raw contacts: its id is neither's
	@Test
	public void aPictureAddedToAJoinedContactGoesOnOneOfItsRawContacts() {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		ContactsStandIn.join(mContext, ann, ContactsStandIn.addContact(mContext, "Bob"));
		// The joined contact's id is read from Ann's raw contact row.
		String joined = query(ContactsContract.RawContacts.CONTENT_URI, "contact_id", "_id=" + ann);
		ShadowActivity sa = shadowOf(editor(Long.parseLong(joined)));
		assertTrue(sa.clickMenuItem(R.id.AddContactPictureMenuId));
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
		// The Photo row's contact_id is the joined contact's, so the picture went onto one of its
		// raw contacts.
		assertEquals(joined, query(ContactsContract.Data.CONTENT_URI, "contact_id", "mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"));
	}

	@Test
	public void removingAJoinedContactsPictureDeletesThePhotoOfItsRawContact() {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		// The photo goes straight onto Ann's raw contact before the join.
		ContactAccessor.getInstance().storePhoto(mContext, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888), ann);
		ContactsStandIn.join(mContext, ann, ContactsStandIn.addContact(mContext, "Bob"));
		String joined = query(ContactsContract.RawContacts.CONTENT_URI, "contact_id", "_id=" + ann);
		assertTrue(shadowOf(editor(Long.parseLong(joined))).clickMenuItem(R.id.DeleteContactPictureMenuId));
		assertEquals("none", query(ContactsContract.Data.CONTENT_URI, "raw_contact_id", "mimetype='" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'"));
	}

	// an old-style contact uri, which no provider here answers: the editor finishes, leaving the platform
	// no null cursor to close at its destroy
	@Test
	public void anEditorWhoseContactQueryGivesNoCursorFinishesManagingNone() {
		Intent edit = new Intent(Intent.ACTION_EDIT, Uri.parse("content://contacts/people/1")).setClass(mContext, FriendEditor.class);
		// Only create() is run, since the editor finishes in it.
		FriendEditor a = Robolectric.buildActivity(FriendEditor.class, edit).create().get();
		assertTrue(a.isFinishing());
		// No cursor was handed to the activity to manage.
		assertEquals("[]", shadowOf(a).getManagedCursors().toString());
	}

	// the rows a list shows, "[shown header text] name" each
	static String rows(ListView list) {
		String v = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no recycled view. A header shows only on the first row
			// of each shared number or address.
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.shared_number);
			v += (header.getVisibility() == View.VISIBLE ? header.getText() + " " : "") + text(row, R.id.friend_name) + ";";
		}
		return v;
	}

	@Test
	public void sharersTextOpensTheSharedNumbersListWhoseRowOpensThatContactsEditor() {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		ContactsStandIn.addEmail(mContext, ann, "ann@x.org");
		// Bob's number differs only by a dash, and Cid's address only by case. The rows show that
		// both still count as shared with Ann.
		long bob = ContactsStandIn.addContact(mContext, "Bob", "555-1234");
		long cid = ContactsStandIn.addContact(mContext, "Cid", "999");
		ContactsStandIn.addEmail(mContext, cid, "ANN@x.org");
		FriendEditor a = editor(ann);
		View sharers = a.findViewById(R.id.number_sharers_text);
		assertEquals(View.VISIBLE, sharers.getVisibility());
		sharers.performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(contact(ann), list.getData());
		SharedNumberListActivity s = Robolectric.buildActivity(SharedNumberListActivity.class, list).setup().get();
		assertEquals("5551234 : Ann;Bob;ann@x.org : Ann;Cid;", rows(s.getListView()));

		// Position 3 is Cid's row, after Ann and Bob under the number and Ann under the address.
		s.getListView().performItemClick(null, 3, 0);
		Intent edit = shadowOf(s).getNextStartedActivity();
		assertEquals(FriendEditor.class.getName(), edit.getComponent().getClassName());
		assertEquals("Cid", text(Robolectric.buildActivity(FriendEditor.class, edit).setup().get(), R.id.friend_name_text_view));
	}

	@Test
	public void groupsTabOpensTheGroupEditorWhichSetsEveryContactOfTheGroup() throws Exception {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		long bob = ContactsStandIn.addContact(mContext, "Bob", "5559999");
		long cid = ContactsStandIn.addContact(mContext, "Cid", "5550000");
		long friends = ContactsStandIn.addGroup(mContext, "Friends", null);
		ContactsStandIn.addToGroup(mContext, ann, friends);
		ContactsStandIn.addToGroup(mContext, bob, friends);
		Uri bells = tone("Bells"), chime = tone("Chime");
		// The tab lists the starred metagroup first, then the groups, so Friends is at position 1.
		GroupsTabList tab = Robolectric.buildActivity(GroupsTabList.class, new Intent(mContext, GroupsTabList.class)).setup().get();
		ListView list = tab.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Starred contacts", list.getAdapter().getItem(0));
		assertEquals("Friends", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		Intent edit = shadowOf(tab).getNextStartedActivity();
		GroupEditor g = Robolectric.buildActivity(GroupEditor.class, edit).setup().get();
		idle();
		assertEquals("Friends", text(g, R.id.group_name_text_view));

		pick(g, R.id.GroupRingToneControls, bells);
		assertEquals("Bells has been set as the ringtone for all contacts in Friends", ShadowToast.getTextOfLatestToast());
		pick(g, R.id.GroupSMSToneControls, chime);
		assertEquals("Chime has been set as the SMS tone for all contacts in Friends", ShadowToast.getTextOfLatestToast());
		select(g, R.id.group_led_spinner, 2);
		// The group's preview uses Ann's number, the first member's.
		assertEquals("led 5551234", previewAsked());
		select(g, R.id.group_vibemode_spinner, 3);
		assertEquals("vibeMode 5551234", previewAsked());
		g.findViewById(R.id.group_ignore_check_box).performClick();
		for (long id : new long[] { ann, bob }) {
			assertEquals(bells.toString(), ringtone(id));
			assertEquals(chime + "|2|3|null", settings(id));
			assertEquals("1", voicemail(id));
		}
		assertEquals("null", ringtone(cid));
		// Cid is outside the group: his ringtone is still unset, he has no settings row and his
		// voicemail flag is still 0.
		assertEquals("none", settings(cid));
		assertEquals("0", voicemail(cid));
	}

	GroupEditor openGroup(int row) {
		GroupsTabList tab = Robolectric.buildActivity(GroupsTabList.class, new Intent(mContext, GroupsTabList.class)).setup().get();
		// The row is passed as both position and id.
		tab.getListView().performItemClick(null, row, row);
		GroupEditor g = Robolectric.buildActivity(GroupEditor.class, shadowOf(tab).getNextStartedActivity()).setup().get();
		idle();
		return g;
	}

	@Test
	public void openingAGroupsEditorKeepsItsMembersLedAndVibrationAndAChoiceReachesEveryStarredContact() {
		long dmitri = ContactsStandIn.addContact(mContext, "Dmitri", "5551234");
		long eve = ContactsStandIn.addContact(mContext, "Eve", "5559999");
		long climbing = ContactsStandIn.addGroup(mContext, "Climbing", null);
		for (long id : new long[] { dmitri, eve }) {
			ContactsStandIn.addToGroup(mContext, id, climbing);
			ContactsStandIn.star(mContext, id);
		}
		FriendEditor f = editor(dmitri);
		select(f, R.id.friend_led_spinner, 2);
		select(f, R.id.friend_vibemode_spinner, 4);
		// Opening and closing Climbing must leave Dmitri's LED and vibration at 2 and 4 and must
		// not create a row for Eve.
		openGroup(1).finish();
		assertEquals("null|2|4|null", settings(dmitri));
		assertEquals("none", settings(eve));

		GroupEditor starred = openGroup(0);
		select(starred, R.id.group_led_spinner, 1);
		select(starred, R.id.group_vibemode_spinner, 5);
		starred.finish();
		// Reopening the starred group's editor must not reset what the last one chose, so both
		// starred contacts keep 1 and 5.
		openGroup(0).finish();
		assertEquals("null|1|5|null", settings(dmitri));
		assertEquals("null|1|5|null", settings(eve));
	}

	@Test
	public void toneScoreTellsNoSettingsDefaultSilentAndChosenTone() throws Exception {
		String ann = String.valueOf(ContactsStandIn.addContact(mContext, "Ann", "5551234"));
		Uri defaultSms = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION), chime = tone("Chime");
		FriendSettingsWrapper none = new FriendSettingsWrapper(null, mContext, ann, true, false);
		// Score 0 is the case with no settings, 1 the default tone, 2 Silent with a null uri and 3
		// a chosen tone; the wrapper's last two flags select the first case.
		assertEquals(0, none.getToneScore());
		assertEquals(defaultSms, none.getToneUri());
		FriendSettingsWrapper fs = new FriendSettingsWrapper(null, mContext, ann, false, false);
		assertEquals(1, fs.getToneScore());
		assertEquals(defaultSms, fs.getToneUri());
		fs.setToneUri(null);
		assertEquals(2, fs.getToneScore());
		assertNull(fs.getToneUri());
		fs.setToneUri(chime);
		assertEquals(3, fs.getToneScore());
		assertEquals(chime, fs.getToneUri());
	}

	@Test
	public void settingsFollowTheirContactByLookupKeyOnceTheContactsHaveChanged() {
		long ann = ContactsStandIn.addContact(mContext, "Ann", "5551234");
		// settings kept under the id the contact had before the contacts changed; its lookup key stays
		ContentValues v = new ContentValues();
		v.put("friendId", 99);
		v.put("lookupKey", FriendSettingsProvider.getLookupKeyForFriend(mContext, String.valueOf(ann)));
		v.put("ledColour", 3);
		mContext.getContentResolver().insert(FriendSettingsProvider.FriendSettings.CONTENT_URI, v);
		long now = System.currentTimeMillis();
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The last fixup is newer than the last contacts change, so the wrapper does not look the
		// row up by lookup key and finds nothing under Ann's id.
		prefs.edit().putLong("lastFriendSettingsFixup", now).putLong("lastContactsChange", now - 1).commit();
		assertFalse(new FriendSettingsWrapper(null, mContext, String.valueOf(ann), true, true).getIsValid());

		// the media watchdog records a change of the contacts
		prefs.edit().putLong("lastContactsChange", now + 1).commit();
		assertEquals(3, new FriendSettingsWrapper(null, mContext, String.valueOf(ann), true, true).getLedColour());
		assertEquals("3", query(FriendSettingsProvider.FriendSettings.CONTENT_URI, "ledColour", "friendId=" + ann));
	}

	@Test
	public void groupFiltersChooseTheirContactsAndGroupHelpersVisitEachContactOnce() {
		long ann = ContactsStandIn.addContact(mContext, "Ann");
		long bob = ContactsStandIn.addContact(mContext, "Bob", "5552222");
		long cid = ContactsStandIn.addContact(mContext, "Cid", "5553333");
		ContactsStandIn.star(mContext, ann);
		long friends = ContactsStandIn.addGroup(mContext, "Friends", null);
		// two membership rows, as a contact joined from two raw contacts of the group has
		ContactsStandIn.addToGroup(mContext, ann, friends);
		ContactsStandIn.addToGroup(mContext, ann, friends);
		ContactsStandIn.addToGroup(mContext, bob, friends);
		GroupManager gm = new GroupManager();
		gm.getGroupsList(mContext, true);
		// Two metagroups come first, then the starred one, then the real groups.
		assertEquals("[All Contacts, Contacts with phone numbers, Starred contacts, Friends]", java.util.Arrays.toString(gm.mGroupTitles));

		final int[] updates = { 0 };
		mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContentObserver(null) {
			public void onChange(boolean selfChange) {
				updates[0]++;
			}
		});
		long[] filters = { GroupManager.ALL_CONTACTS_METAGROUP, GroupManager.CONTACTS_WITH_NUMBERS_METAGROUP, GroupManager.STARRED_CONTACTS_METAGROUP, friends };
		// One digit per contact, Ann, Bob, Cid, for each filter in order. For example, "110" for
		// Friends means Ann and Bob get send_to_voicemail 1.
		String[] members = { "111", "011", "100", "110" };
		ContentValues ignore = new ContentValues(), normal = new ContentValues();
		ignore.put("send_to_voicemail", 1);
		normal.put("send_to_voicemail", 0);
		for (int i = 0; i < filters.length; i++) {
			gm.setFilterId(filters[i]);
			updates[0] = 0;
			ContactAccessor.doContactsUpdateViaGroupQuery(mContext, gm.getFilterBaseUri(), gm.getFilterCol0(), ignore, gm.getFilterWhereString(), null);
			assertEquals(members[i], voicemail(ann) + voicemail(bob) + voicemail(cid));
			// One change per contact set, so Friends gives 2 although Ann has two membership rows.
			assertEquals(members[i].replace("0", "").length(), updates[0]);
			for (long id : new long[] { ann, bob, cid })
				mContext.getContentResolver().update(contact(id), normal, null, null);
		}
		// the group's first contact has no number: a preview uses the next one's
		assertEquals("5552222", ContactAccessor.findSampleContactViaGroupQuery(mContext, gm.getFilterBaseUri(), gm.getFilterCol0(), gm.getFilterWhereString(), null));
	}
}
