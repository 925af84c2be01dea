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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.ContactsStandIn;
import standin.Host;
import standin.MediaStoreStandIn;

// Jobs 10-12: FriendEditor, SharedNumberListActivity, Groups tab -> GroupEditor, and the rules they rest on
@RunWith(RobolectricTestRunner.class)
public class ContactEditingTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	Application mContext = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Host.install();
		Prefs.setSilentSmsReminderPref(mContext, true);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	Uri tone(String title) throws Exception {
		return MediaStoreStandIn.addTone(mContext, false, mFolder.newFile(title + ".mp3"), title);
	}

	static Uri contact(long id) {
		return ContactAccessor.getInstance().friendUriForId(String.valueOf(id));
	}

	// the first row's columns joined by "|"
	String query(Uri uri, String columns, String where) {
		Cursor c = mContext.getContentResolver().query(uri, columns.split("\\|"), where, null, null);
		String v = c.moveToFirst() ? c.getString(0) : "none";
		for (int i = 1; i < c.getColumnCount() && c.getPosition() == 0; i++)
			v += "|" + c.getString(i);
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
		return query(MediaUsageTable.getInstance().getContentUri(), "usage_uri|media_uri", "type=" + type);
	}

	FriendEditor editor(long id) {
		Intent edit = new Intent(Intent.ACTION_EDIT).setClass(mContext, FriendEditor.class).setData(contact(id));
		FriendEditor a = Robolectric.buildActivity(FriendEditor.class, edit).setup().get();
		idle();
		return a;
	}

	// the tone picker's result returned to the request the pick button made
	static void pick(Activity a, int controls, Uri picked) {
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
		assertEquals(View.GONE, a.findViewById(R.id.number_sharers_text).getVisibility());

		pick(a, R.id.FriendRingToneControls, bells);
		assertEquals(bells.toString(), ringtone(ann));
		assertEquals(contact(ann) + "|" + bells, usage(MediaUsageTable.TYPE_FRIEND_RING_TONE));
		assertEquals("Bells", text(a.findViewById(R.id.FriendRingToneControls), R.id.PickerButton));
		pick(a, R.id.FriendSMSToneControls, chime);
		assertEquals(chime + "|null|null|null", settings(ann));
		assertTrue(usage(MediaUsageTable.TYPE_FRIEND_SMS_TONE).endsWith("|" + chime));
		assertEquals("Chime", text(a.findViewById(R.id.FriendSMSToneControls), R.id.PickerButton));

		select(a, R.id.friend_led_spinner, 2);
		assertEquals(chime + "|2|null|null", settings(ann));
		assertEquals("led 5551234", previewAsked());
		select(a, R.id.friend_vibemode_spinner, 3);
		assertEquals(chime + "|2|3|null", settings(ann));
		assertEquals("vibeMode 5551234", previewAsked());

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
		assertEquals("", ringtone(ann));
		assertEquals("Silent", text(ring, R.id.PickerButton));
		// the picker is offered the silence it shows, not the default
		ring.findViewById(R.id.PickerButton).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertTrue(request.hasExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		assertNull(request.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));
		pick(a, R.id.FriendRingToneControls, Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE));
		assertNull(ringtone(ann));
		assertEquals("Default Ringtone", text(ring, R.id.PickerButton));

		select(a, R.id.friend_contact_priority_spinner, 1);
		assertEquals("", ringtone(ann));
		assertEquals("|null|null|1", settings(ann));
		for (int id : new int[] { R.id.friend_led_spinner, R.id.friend_vibemode_spinner })
			assertFalse(a.findViewById(id).isEnabled());
		for (View v : new View[] { ring, sms }) {
			assertFalse(v.findViewById(R.id.PickerButton).isEnabled());
			assertEquals("Silent", text(v, R.id.PickerButton));
		}

		select(a, R.id.friend_contact_priority_spinner, 2);
		assertNull(ringtone(ann));
		assertEquals("null|null|null|2", settings(ann));
		assertTrue(ring.findViewById(R.id.PickerButton).isEnabled());
		assertEquals("Default Ringtone", text(ring, R.id.PickerButton));
		assertEquals("Default SMS Tone", text(sms, R.id.PickerButton));
	}
}
