/*
 * End-to-end Robolectric tests of how the app picks, previews and configures tones. setUp
 * registers two audio files as tones through MediaStoreStandIn and installs two foreign picker
 * activities with intent filters, so PickRingtone can list rows that launch them. Tests chain
 * activities by hand: start builds and idles one, started pops and checks the intent it launched
 * for result, and giveBack hands a finished activity's result to the one that launched it.
 * Outcomes are then read back from RingtoneManager, Prefs, the activities' views and content
 * providers through column. NotificationService is driven the same way, with runStartedServices
 * feeding it the start intents the app queued.
 */
package com.zallalix.ringopro;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zallalix.ringopro.RecentTonesProvider.RecentTones;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

import standin.Host;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class TonesTest {
	Context mContext = RuntimeEnvironment.getApplication();
	// other installed pickers: a music app's audio picker and the system's ringtone picker
	ComponentName mMusic = new ComponentName("com.android.music", "com.android.music.MusicPicker");
	ComponentName mSystem = new ComponentName("com.android.providers.media", "com.android.providers.media.RingtonePickerActivity");
	/**
	 * This is kept as a field because the music picker's result hands back this file's uri rather
	 * than the store uri.
	 */
	File mBellsFile = new File(mContext.getFilesDir(), "bells.ogg");
	Uri mBells, mChime;

	@Before
	public void setUp() throws Exception {
		Host.install();
		mBellsFile.createNewFile();
		mBells = MediaStoreStandIn.addTone(mContext, false, mBellsFile, "Bells");
		File chime = new File(mContext.getFilesDir(), "chime.ogg");
		chime.createNewFile();
		mChime = MediaStoreStandIn.addTone(mContext, false, chime, "Chime");
		// The shadow package manager lets the test declare activities and filters that intent
		// resolution will then find.
		ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
		IntentFilter audio = new IntentFilter(Intent.ACTION_GET_CONTENT);
		audio.addCategory(Intent.CATEGORY_DEFAULT);
		audio.addCategory(Intent.CATEGORY_OPENABLE);
		audio.addDataType("audio/*");
		IntentFilter ringtones = new IntentFilter(RingtoneManager.ACTION_RINGTONE_PICKER);
		ringtones.addCategory(Intent.CATEGORY_DEFAULT);
		for (ComponentName c : new ComponentName[] { mMusic, mSystem })
			pm.addActivityIfNotPresent(c);
		pm.addIntentFilterForActivity(mMusic, audio);
		pm.addIntentFilterForActivity(mSystem, ringtones);
	}

	static void idle() {
		// Idling runs everything posted to the main looper, so launches, broadcasts and dialogs
		// take effect before the next check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	// what the activity started for result, checked to be the class and request code
	static Intent started(Activity a, String cls, int request) {
		// Each call removes the oldest launch still queued, so successive calls check successive
		// launches in order.
		ShadowActivity.IntentForResult i = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cls, i.intent.getComponent().getClassName());
		assertEquals(request, i.requestCode);
		return i.intent;
	}

	static void click(ListActivity a, int position) {
		// This runs the list's item-click handling, which reaches the ListActivity's
		// onListItemClick.
		shadowOf(a.getListView()).performItemClick(position);
		idle();
	}

	static View row(ListActivity a, int position, int id) {
		// The adapter builds a fresh row view here, so the result reflects the adapter's current
		// data whether or not that row is laid out on screen.
		return a.getListAdapter().getView(position, null, a.getListView()).findViewById(id);
	}

	static String rowText(ListActivity a, int position, int id) {
		return ((TextView) row(a, position, id)).getText().toString();
	}

	// the finished activity's result given back to the activity that started it
	static void giveBack(Activity from, Activity to, Intent request) {
		// Checking isFinishing first makes sure the activity has called finish(), so its result
		// code and intent are final.
		assertTrue(from.isFinishing());
		// receiveResult looks up the request code that 'to' recorded for this intent and calls its
		// onActivityResult, so request must be the intent that started returned.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	String column(Uri table, String col, String where) {
		Cursor c = mContext.getContentResolver().query(table, new String[] { col }, where, null, null);
		// A missing row gives null, which lets tests assert that a row is gone.
		String value = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return value;
	}

	@Test
	public void ringtonePickedThroughAnotherPickerBecomesThePhonesRingtone() {
		DefaultTabControls tab = start(DefaultTabControls.class, null);
		ToneControlButtons ring = (ToneControlButtons) tab.findViewById(R.id.DefaultRingToneControls);
		ring.mPickButton.performClick();
		Intent request = started(tab, PickRingtone.class.getName(), DefaultTabControls.ACTIVITY_SET_RINGTONE);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());

		PickRingtone picker = start(PickRingtone.class, request);
		// Silent, Recent Tones, then the music picker
		click(picker, 2);
		Intent music = started(picker, mMusic.getClassName(), PickRingtone.REQUEST_SOUND);
		// The music picker answers with a file uri, yet the ringtone read back afterwards is
		// mBells, the store uri that setUp registered for the same file.
		shadowOf(picker).receiveResult(music, RESULT_OK, new Intent().setData(Uri.fromFile(mBellsFile)));
		giveBack(picker, tab, request);

		assertEquals(mBells, RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE));
		// Querying the tone's own uri reads the is_ringtone flag of that media row.
		assertEquals("1", column(mBells, "is_ringtone", null));
		// Recent tones mark a ringtone with toneType 1 and the usage table with type 0; the SMS
		// test below finds 2 and 1.
		assertEquals(mBells.toString(), column(RecentTones.CONTENT_URI, RecentTones.MEDIA_URI_ID, "toneType = 1"));
		Uri usage = MediaUsageTable.getInstance().getContentUri();
		assertEquals(mBells.toString(), column(usage, MediaUsageTable.MEDIA_URI, "type = 0"));
		assertEquals("Bells", ring.mPickButton.getText().toString());

		// Silent is kept as silence: no ringtone, no usage row
		ring.mPickButton.performClick();
		request = started(tab, PickRingtone.class.getName(), DefaultTabControls.ACTIVITY_SET_RINGTONE);
		picker = start(PickRingtone.class, request);
		// Row 0 is Silent; clicking it only selects it, and the okay button then returns the
		// choice.
		click(picker, 0);
		picker.findViewById(R.id.okayButton).performClick();
		giveBack(picker, tab, request);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE));
		assertNull(column(usage, MediaUsageTable.MEDIA_URI, "type = 0"));
		assertEquals("Silent", ring.mPickButton.getText().toString());
	}

	@Test
	public void smsToneAfterTheReminderThroughTheSystemPicker() {
		DefaultTabControls tab = start(DefaultTabControls.class, null);
		ToneControlButtons sms = (ToneControlButtons) tab.findViewById(R.id.DefaultSMSToneControls);
		sms.mPickButton.performClick();
		// The first press on the SMS button opens the reminder with request code 0, not the
		// picker.
		Intent reminder = started(tab, SilentSmsReminder.class.getName(), 0);
		ActivityController<SilentSmsReminder> c = Robolectric.buildActivity(SilentSmsReminder.class, reminder).setup();
		((CheckBox) c.get().findViewById(R.id.DontTellMeAgainCheckBox)).setChecked(true);
		c.get().findViewById(R.id.SilentOkButton).performClick();
		// The reminder is paused before its result is handed back, so its onPause has run as it
		// would when the tab returns to the front.
		c.pause();
		giveBack(c.get(), tab, reminder);

		Intent request = started(tab, PickRingtone.class.getName(), DefaultTabControls.ACTIVITY_SET_SMSTONE);
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, request.getAction());
		// A missing extra would read as 0 and fail here, because TYPE_NOTIFICATION is not 0.
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, request.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		PickRingtone picker = start(PickRingtone.class, request);
		// Silent, Recent Tones, the music picker, then the system's ringtone picker
		click(picker, 3);
		Intent system = started(picker, mSystem.getClassName(), PickRingtone.REQUEST_ORIGINAL);
		// The system picker answers through the EXTRA_RINGTONE_PICKED_URI extra, not through the
		// result's data.
		shadowOf(picker).receiveResult(system, RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, mChime));
		giveBack(picker, tab, request);

		assertEquals(mChime, Prefs.getSmsTonePref(mContext));
		assertEquals("1", column(mChime, "is_notification", null));
		assertEquals(mChime.toString(), column(RecentTones.CONTENT_URI, RecentTones.MEDIA_URI_ID, "toneType = 2"));
		assertEquals(mChime.toString(), column(MediaUsageTable.getInstance().getContentUri(), MediaUsageTable.MEDIA_URI, "type = 1"));
		assertEquals("Chime", sms.mPickButton.getText().toString());

		// "don't tell me again" was ticked: the picker opens directly
		sms.mPickButton.performClick();
		// The next launch is the picker with the SMS request code, so no reminder came first.
		started(tab, PickRingtone.class.getName(), DefaultTabControls.ACTIVITY_SET_SMSTONE);
	}

	void refused(View play, String title) {
		play.performClick();
		idle();
		assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The description stays Play, so the refused preview did not start.
		assertEquals("Play", play.getContentDescription());
	}

	@Test
	public void previewRefusedWhenTheRingoOrPhoneIsSilentElsePlaysUntilStopped() {
		RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, mBells);
		Prefs.setSmsTonePref(mContext, mChime);
		DefaultTabControls tab = start(DefaultTabControls.class, null);
		ToneControlButtons ring = (ToneControlButtons) tab.findViewById(R.id.DefaultRingToneControls);
		View play = ring.findViewById(R.id.PreviewButton);
		View smsPlay = tab.findViewById(R.id.DefaultSMSToneControls).findViewById(R.id.PreviewButton);
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		refused(play, "Phone is Silent");
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Vibrate mode is refused with the same title as silent.
		refused(play, "Phone is Silent");
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		am.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		// With normal mode and a ring volume of 0, the refusal reason becomes the volume.
		refused(play, "Volume is zero");
		am.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Both streams are made audible, so the next refusals can come only from Quiet Hours and
		// Time Out.
		am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// The window runs from an hour before now to an hour after, so now falls inside it.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("quietHoursEnabled", true)
				.putString("qh_start_time", QuietHoursTest.inMinutes(-60)).putString("qh_stop_time", QuietHoursTest.inMinutes(60)).commit();
		refused(play, "You're in Quiet Hours");
		Prefs.setQuietHoursEnabled(mContext, false);
		Prefs.setTimeOut(mContext, System.currentTimeMillis() + 3600000);
		refused(play, "You're in Time Out");
		// An end time of 0 is long past, so Time Out is off and playback may start.
		Prefs.setTimeOut(mContext, 0);

		play.performClick();
		idle();
		EPRingtone ringtone = ring.mRingtone;
		assertTrue(ringtone.isPlaying());
		assertEquals("Stop", play.getContentDescription());
		// the SMS tone's preview stops the ringtone and asks NotificationService for the preview notification
		smsPlay.performClick();
		idle();
		assertFalse(ringtone.isPlaying());
		assertEquals("Play", play.getContentDescription());
		assertEquals("Stop", smsPlay.getContentDescription());
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service is only created here; startService calls from the app stay queued until
		// runStartedServices hands them to this controller.
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		runStartedServices(service);
		// The preview start posts one notification, and the stop below removes it again.
		assertEquals(1, shadowOf(nm).size());
		smsPlay.performClick();
		idle();
		assertEquals("Play", smsPlay.getContentDescription());
		runStartedServices(service);
		assertEquals(0, shadowOf(nm).size());
		service.destroy();
	}

	void runStartedServices(ServiceController<NotificationService> service) {
		// Each loop pass removes one queued start intent from the application, so the loop ends
		// when the queue is empty.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (mContext.getPackageManager().resolveService(i, 0).serviceInfo.name.equals(NotificationService.class.getName()))
				service.withIntent(i).startCommand(0, 1);
		// Work the service posted runs before the caller checks notifications.
		idle();
	}

	static Intent pickerIntent(Uri existing) {
		return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER).putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing);
	}

	static Uri picked(Activity picker) {
		assertTrue(picker.isFinishing());
		// The picked tone comes back as an extra of the result intent, and it is null when Silent
		// is chosen.
		return shadowOf(picker).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	}

	@Test
	public void pickerListsItsRowsAndOtherPickersAndReturnsThePlayedRow() {
		Uri def = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE);
		Host.playable(def.toString());
		PickRingtone picker = start(PickRingtone.class, pickerIntent(mBells));
		// Six rows: Silent, the default ringtone, the current tone (given here as mBells), Recent
		// Tones, and the two pickers installed in setUp.
		assertEquals(6, picker.getListAdapter().getCount());
		assertEquals("Silent", rowText(picker, 0, R.id.textSingle));
		assertEquals("Default Ringtone", rowText(picker, 1, R.id.textSingle));
		assertEquals("Current", rowText(picker, 2, R.id.textDouble1));
		assertEquals("Bells", rowText(picker, 2, R.id.textDouble2));
		assertEquals("Recent Tones", rowText(picker, 3, R.id.textSingle));
		assertEquals(mMusic.getClassName(), rowText(picker, 4, R.id.textSingle));
		assertEquals(mSystem.getClassName(), rowText(picker, 5, R.id.textSingle));
		click(picker, 1);
		// Clicking a row shows its extra view.
		assertEquals(View.VISIBLE, row(picker, 1, R.id.more).getVisibility());
		picker.findViewById(R.id.okayButton).performClick();
		assertEquals(def, picked(picker));
	}

	@Test
	public void pickerSelectsSilentForNoToneTheDefaultRowForTheDefaultElseTheCurrentTone() {
		// Each index is also the row expected to be checked: null selects Silent at 0, the default
		// uri the default row at 1, and mBells the Current row at 2; OK then returns the same uri
		// unchanged.
		Uri[] existing = { null, Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_RINGTONE), mBells };
		for (int row = 0; row < 3; row++) {
			PickRingtone picker = start(PickRingtone.class, pickerIntent(existing[row]));
			assertTrue(((RadioButton) row(picker, row, R.id.radio)).isChecked());
			picker.findViewById(R.id.okayButton).performClick();
			assertEquals(existing[row], picked(picker));
		}
	}

	@Test
	public void recentTonesListedPlayedDeletedAndOneReturnedThroughThePicker() {
		RecentTonesProvider.addRecentTone(mContext, mBells, RingtoneManager.TYPE_RINGTONE);
		RecentTonesProvider.addRecentTone(mContext, mChime, RingtoneManager.TYPE_NOTIFICATION);
		PickRingtone picker = start(PickRingtone.class, pickerIntent(null));
		// Silent, Default, Recent Tones
		click(picker, 2);
		Intent request = started(picker, PickMusic.class.getName(), PickRingtone.REQUEST_SOUND);
		// Recent Tones opens PickMusic on the recent tones provider's uri.
		assertEquals(RecentTones.CONTENT_URI, request.getData());
		PickMusic music = start(PickMusic.class, request);
		assertEquals("Recent Tones", music.getTitle());
		assertEquals(2, music.getListAdapter().getCount());
		assertEquals("Bells", rowText(music, 0, R.id.line1));
		assertEquals("Chime", rowText(music, 1, R.id.line1));
		// Chime was added as a notification tone, so its second line reads SMS Tone.
		assertEquals("SMS Tone", rowText(music, 1, R.id.line2));
		click(music, 0);
		assertEquals(View.VISIBLE, row(music, 0, R.id.play_indicator).getVisibility());
		// Delete removes the row just played, Bells, which is the ringtone-type entry checked
		// next.
		music.findViewById(R.id.deleteButton).performClick();
		idle();
		assertNull(column(RecentTones.CONTENT_URI, RecentTones.MEDIA_URI_ID, "toneType = 1"));
		assertEquals(1, music.getListAdapter().getCount());
		// After the deletion Chime is the only row, at position 0.
		click(music, 0);
		music.findViewById(R.id.doneButton).performClick();
		giveBack(music, picker, request);
		assertEquals(mChime, picked(picker));
	}

	@Test
	public void ledChoiceZeroIsTheSettingOneIsOffElseTheColourBefore() {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("ledcolour", "3").commit();
		// Choice 0 gives the colour of the stored setting "3" (blue), choice 1 gives black (LED
		// off), and choice n above 1 gives the colour of setting n - 1: choice 3 maps to setting
		// 2, which the settings test below shows as red.
		assertEquals(0xFF0000FF, Prefs.getRgbForColourChoice(mContext, 0));
		assertEquals(0xFF000000, Prefs.getRgbForColourChoice(mContext, 1));
		assertEquals(0xFFFF0000, Prefs.getRgbForColourChoice(mContext, 3));
	}

	// a preference's dialog, opened by a tap on its row
	static Dialog open(NotificationSettings s, String key) {
		Preference p = s.findPreference(key);
		ListView list = s.getListView();
		// The row is found by identity in the settings list; if the preference is not in the list,
		// nothing is clicked.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p)
				list.performItemClick(null, i, i);
		idle();
		// This returns the dialog that the row click opened.
		return ((DialogPreference) p).getDialog();
	}

	static void ok(Dialog d) {
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String summary(NotificationSettings s, String key) {
		return s.findPreference(key).getSummary().toString();
	}

	@Test
	public void quietHoursStoreTheTimeSetOnTheClockOfA12HourPicker() {
		// A 12-hour clock makes the summaries show AM and PM.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		NotificationSettings s = start(NotificationSettings.class, new Intent(mContext, NotificationSettings.class));
		((CheckBoxPreference) s.findPreference("quietHoursEnabled")).setChecked(true);
		String[][] set = { { "qh_start_time", "21", "15" }, { "qh_stop_time", "6", "45" } };
		for (String[] time : set) {
			Dialog d = open(s, time[0]);
			TimePicker picker = (TimePicker) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
			// The picker takes a 24-hour hour even in 12-hour mode, so 21 is stored as "21:15" and
			// shown as 9:15 PM; the hour is stored without a leading zero, as "6:45".
			picker.setHour(Integer.parseInt(time[1]));
			picker.setMinute(Integer.parseInt(time[2]));
			ok(d);
			assertEquals(time[1] + ":" + time[2], PreferenceManager.getDefaultSharedPreferences(s).getString(time[0], null));
		}
		// Both summaries end with a trailing space.
		assertEquals("Quiet Hours begin at 9:15 PM ", summary(s, "qh_start_time"));
		assertEquals("Quiet Hours end at 6:45 AM ", summary(s, "qh_stop_time"));
	}

	@Test
	public void settingsGiveBackTheCameraTheyCheckTheFlashWith() {
		start(NotificationSettings.class, new Intent(mContext, NotificationSettings.class));
		// The flash check leaves this static camera field null once the settings screen has
		// started.
		assertNull(FlashControl5.mCamera);
	}

	@Test
	public void settingsShowEveryPreferenceWithSummariesPreviewLedAndVibrationAndKeepValues() throws Exception {
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
		DefaultTabControls tab = start(DefaultTabControls.class, null);
		tab.findViewById(R.id.SettingsButton).performClick();
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(NotificationSettings.class.getName(), intent.getComponent().getClassName());
		NotificationSettings s = start(NotificationSettings.class, intent);
		// The preference XML is walked so that every keyed element is checked against the live
		// screen.
		XmlResourceParser x = s.getResources().getXml(R.layout.notification_preferences);
		int keys = 0;
		for (int e; (e = x.next()) != XmlResourceParser.END_DOCUMENT; ) {
			String key = x.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
			if (e == XmlResourceParser.START_TAG && key != null) {
				assertNotNull(key, s.findPreference(key));
				keys++;
			}
		}
		// The count of 29 catches a keyed preference that is added to the XML or dropped from it.
		assertEquals(29, keys);
		assertEquals("\"Call from\"", summary(s, "announceCallsText"));
		assertEquals("\"unknown sender\"", summary(s, "announceTextsUnknownText"));
		assertEquals("Silence Ringo at night", summary(s, "quietHoursEnabled"));
		assertEquals("LED does not blink when a message arrives", summary(s, "ledcolour"));
		assertEquals("Phone vibrates in an Enthusiastic style", summary(s, "vibemode"));
		assertEquals("Never", summary(s, "nagtime"));

		((CheckBoxPreference) s.findPreference("quietHoursEnabled")).setChecked(true);
		// Once enabled, the summary shows the default span of 22:00 to 7:00.
		assertEquals("Silence Ringo from 22:00 to 7:00", summary(s, "quietHoursEnabled"));
		Dialog d = open(s, "qh_start_time");
		// typed into the picker's focused hour field, then its minutes
		for (char c : "2330".toCharArray())
			for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP })
				d.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_0 + c - '0'));
		ok(d);
		assertEquals("23:30", PreferenceManager.getDefaultSharedPreferences(s).getString("qh_start_time", null));
		assertEquals("Quiet Hours begin at 23:30 ", summary(s, "qh_start_time"));
		d = open(s, "neversilentmincall");
		((SeekBar) d.findViewById(R.id.seekBar)).setProgress(3);
		ok(d);
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(s).getInt("neversilentmincall", 0));
		// Reopening the dialog shows the stored progress of 3.
		assertEquals(3, ((SeekBar) open(s, "neversilentmincall").findViewById(R.id.seekBar)).getProgress());

		// LED and vibration changes are previewed by NotificationService
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
		((CheckBoxPreference) s.findPreference("hasColoredLed")).setChecked(true);
		((ListPreference) s.findPreference("ledcolour")).setValue("2");
		assertEquals("LED blinks red when a new message arrives", summary(s, "ledcolour"));
		// Setting the LED colour queued a preview start, which the service shows as a notification
		// with a red LED and no sound.
		runStartedServices(service);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(0xFFFF0000, n.ledARGB);
		assertNull(n.sound);
		((CheckBoxPreference) s.findPreference("textvibrate")).setChecked(true);
		((ListPreference) s.findPreference("vibemode")).setValue("6");
		assertEquals("Phone vibrates in a Relentless style", summary(s, "vibemode"));
		runStartedServices(service);
		n = shadowOf(nm).getAllNotifications().get(0);
		// Vibration mode 6 previews three 500 ms pulses with 100 ms gaps, and this preview has no
		// LED colour.
		assertArrayEquals(new long[] { 500, 100, 500, 100, 500, 100 }, n.vibrate);
		assertEquals(0, n.ledARGB);
		service.destroy();
	}
}
