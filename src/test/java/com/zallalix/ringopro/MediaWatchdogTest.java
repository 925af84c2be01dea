/*
 * Builds a media store with tones on the card and one system tone, and points the phone ringtone,
 * the SMS tone pref, two contacts and one friend-settings row at them. It then drives
 * MediaWatchdogService through its start intents. The service runs under one reused controller,
 * and the helpers join its initialisation and media-change threads before the usage table or
 * status is read. Tests delete, move or unmount tones, then check that each setting follows the
 * moved tone, falls back to a system or default tone, or is left alone while its card is absent.
 */
package com.zallalix.ringopro;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

import standin.ContactsStandIn;
import standin.Host;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class MediaWatchdogTest {
	Application mContext = RuntimeEnvironment.getApplication();
	File mCard = Environment.getExternalStorageDirectory();
	/**
	 * One controller for the whole test, so repeated starts reach the same service instance.
	 */
	ServiceController<MediaWatchdogService> mWatchdog;
	Uri mBells, mChime, mClassic, mAnn, mBobSettings;

	// ringtone Bells, SMS tone Chime, system ringtone Classic; Ann rings with Chime, Bob with a lost tone, his SMS tone is Bells
	@Before
	public void setUp() throws Exception {
		Host.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Both the general external storage state and this card's own state are set to mounted;
		// later tests unmount one or the other.
		ShadowEnvironment.setExternalStorageState(mCard, Environment.MEDIA_MOUNTED);
		mBells = MediaStoreStandIn.addTone(mContext, false, tone(mCard, "Bells"), "Bells");
		mChime = MediaStoreStandIn.addTone(mContext, false, tone(mCard, "Chime"), "Chime");
		// Classic is an internal system tone off the card. Once it is marked as a ringtone below,
		// a lost phone ringtone falls back to it.
		mClassic = MediaStoreStandIn.addTone(mContext, true, new File("/system/media/audio/ringtones/Classic.ogg"), "Classic");
		mContext.getContentResolver().update(mClassic, values("is_ringtone", 1), null, null);
		setActualDefaultRingtoneUri(mContext, TYPE_RINGTONE, mBells);
		Prefs.setSmsTonePref(mContext, mChime);
		mAnn = setRingtone(ContactsStandIn.addContact(mContext, "Ann", "555 1234"), mChime);
		long bob = ContactsStandIn.addContact(mContext, "Bob", "555 9876");
		// This contact's ringtone points to a media id with no entry, so the tone is already lost.
		setRingtone(bob, Uri.parse("content://media/external/audio/media/99"));
		ContentValues values = values("friendId", bob);
		// Besides the friend id, the friend-settings row needs the contact's lookup key from the
		// provider.
		values.put("lookupKey", FriendSettingsProvider.getLookupKeyForFriend(mContext, "" + bob));
		values.put("smsRingtoneUri", mBells.toString());
		mBobSettings = mContext.getContentResolver().insert(FriendSettingsProvider.FriendSettings.CONTENT_URI, values);
	}

	static ContentValues values(String column, Object value) {
		ContentValues values = new ContentValues();
		// Stored as text, so a Uri or a long id becomes its string form.
		values.put(column, value.toString());
		return values;
	}

	static File tone(File dir, String name) throws Exception {
		File file = new File(dir, "Ringtones/" + name + ".ogg");
		// Creates Ringtones/ under the directory if it is missing, then an empty .ogg file, so the
		// tone exists on disk.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	Uri setRingtone(Object contact, Uri tone) {
		// The contact may be an id or its path segment; either way, "" + contact gives the Uri's
		// last segment.
		Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI, "" + contact);
		mContext.getContentResolver().update(uri, values(Contacts.CUSTOM_RINGTONE, tone), null, null);
		return uri;
	}

	// "type usage_uri media_uri" of each usage, sorted
	String usages() {
		String[] rows = Rows.of(mContext, MediaUsageTable.getInstance().getContentUri(), "type", "usage_uri", "media_uri").split(", ");
		// The rows are sorted so table order doesn't matter, and the leading type digit puts them
		// in type order.
		Arrays.sort(rows);
		return String.join(", ", rows);
	}

	// runs the service the app started last, one running instance as on a phone, till its usage table is initialised
	MediaWatchdogService startedWatchdog() throws InterruptedException {
		Intent intent = shadowOf(mContext).getNextStartedService();
		assertEquals(MediaWatchdogService.class.getName(), intent.getComponent().getClassName());
		// The first call creates the service from the started intent; later calls hand the new
		// intent to the same controller.
		mWatchdog = mWatchdog == null ? Robolectric.buildService(MediaWatchdogService.class, intent).create() : mWatchdog.withIntent(intent);
		MediaWatchdogService service = mWatchdog.startCommand(0, 1).get();
		Thread init = service.mInitialiseUsageTableThread;
		// Joining the initialisation thread ensures the usage table is complete before the caller
		// reads it.
		if (init != null)
			init.join();
		return service;
	}

	// the watchdog handles media changes 2 s after them on a thread of its own, and then sets its status
	String handled(MediaWatchdogService service) throws InterruptedException {
		// Polls up to 100 times at 100 ms, 10 s in all, for the routine status that marks a
		// handled change, then joins the worker so its writes are done.
		for (int i = 0; i < 100 && !Prefs.getMediaWatchdogStatusRoutine(mContext).contains("Handled media change"); i++)
			Thread.sleep(100);
		Thread worker = service.mMediaChangeWorkerThread;
		if (worker != null)
			worker.join();
		String status = Prefs.getMediaWatchdogStatus(mContext);
		// Cleared so the next call waits for a new handled change rather than this one.
		Prefs.setMediaWatchdogStatus(mContext, "", "");
		return status;
	}

	@Test
	public void launcherInitialisesTheUsagesOfTheTonesInUse() throws Exception {
		Robolectric.buildActivity(ringopro.class).setup();
		startedWatchdog();
		// Four usages: type 0 is the phone ringtone Bells, 1 the SMS tone Chime, 2 mAnn's
		// ringtone, and 3 the SMS tone of mBobSettings. The contact ringtone with no media entry
		// gets none.
		assertEquals("0 null " + mBells + ", 1 null " + mChime + ", 2 " + mAnn + " " + mChime + ", 3 " + mBobSettings + " " + mBells, usages());
		assertTrue(Prefs.getMediaWatchdogStatus(mContext).endsWith("Initialise usage table - now have 4 usages"));
	}

	@Test
	public void afterBootTheSettingsFollowAMovedToneAndFallBackFromAGoneOne() throws Exception {
		MediaWatchdogService.startInitialise(mContext);
		startedWatchdog();
		// The boot broadcast makes the app start the watchdog again; idling the looper delivers
		// it.
		mContext.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		MediaWatchdogService service = startedWatchdog();

		// the media scanner enters Chime again under a new id; Bells is deleted
		mContext.getContentResolver().delete(mChime, null, null);
		Uri chime = MediaStoreStandIn.addTone(mContext, false, tone(mCard, "Chime"), "Chime");
		new File(mCard, "Ringtones/Bells.ogg").delete();
		mContext.getContentResolver().delete(mBells, null, null);

		// The SMS pref and mAnn's ringtone follow Chime to its new Uri, the phone ringtone falls
		// back to the system tone Classic, and the friend's SMS tone falls back to none.
		assertTrue(handled(service).contains("missing int/ext 0/2, changed 2"));
		assertEquals(chime, Prefs.getSmsTonePref(mContext));
		assertEquals(chime.toString(), Rows.of(mContext, mAnn, Contacts.CUSTOM_RINGTONE));
		assertEquals(mClassic, getActualDefaultRingtoneUri(mContext, TYPE_RINGTONE));
		// null: the default SMS tone
		assertEquals("null", Rows.of(mContext, mBobSettings, "smsRingtoneUri"));
	}

	@Test
	public void aLostSystemToneFallsBackWhileTonesOnAnUnmountedCardAreLeftAlone() throws Exception {
		// Ann's ringtone is on a second card
		File card = mContext.getExternalFilesDir(null);
		Uri song = MediaStoreStandIn.addTone(mContext, false, tone(card, "Song"), "Song");
		// The app's external files directory stands as a second card here, and the path segment
		// passed as a String reaches the same contact Uri as an id.
		setRingtone(mAnn.getLastPathSegment(), song);
		MediaWatchdogService.startInitialise(mContext);
		MediaWatchdogService service = startedWatchdog();
		// The card is unmounted and Song's file deleted only after the table is initialised, so
		// its usage is already recorded.
		ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_UNMOUNTED);
		new File(card, "Ringtones/Song.ogg").delete();
		// the phone's ringtone was a system tone, now lost
		Uri lost = Uri.parse("content://media/internal/audio/media/50");
		setActualDefaultRingtoneUri(mContext, TYPE_RINGTONE, lost);
		ContentValues values = values("media_uri", lost);
		values.put("file_uri", "file:///system/media/audio/ringtones/Lost.ogg");
		// Rewrites the type 0 usage to record the lost system tone and its file.
		mContext.getContentResolver().update(MediaUsageTable.getInstance().getContentUri(), values, "type = 0", null);

		// with the shared storage unmounted nothing is checked
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MediaWatchdogService.startTest(mContext);
		startedWatchdog();
		assertTrue(handled(service).endsWith("SD card unavailable, skipping"));
		assertEquals(lost, getActualDefaultRingtoneUri(mContext, TYPE_RINGTONE));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaWatchdogService.startTest(mContext);
		startedWatchdog();
		// With storage back, the lost internal tone falls back to Classic, while Song, whose card
		// is unmounted, is counted as unmatched and keeps both its setting and its usage.
		assertTrue(handled(service).contains("Unchanged 2, missing int/ext 1/0, changed 0 UnmatchedNoSD 1"));
		assertEquals(mClassic, getActualDefaultRingtoneUri(mContext, TYPE_RINGTONE));
		assertEquals(song.toString(), Rows.of(mContext, mAnn, Contacts.CUSTOM_RINGTONE));
		assertTrue(usages().contains("2 " + mAnn + " " + song));
	}

	// asked again, the usage table is kept with its rows
	@Test
	public void theUsageTableIsCreatedOnlyWhereItIsMissing() {
		MediaUsageTable.putUsage(mContext, 0, null, mChime.toString());
		MediaUsageTable table = MediaUsageTable.getInstance();
		// Creating the table again over an existing one must keep the row already put.
		table.createTable(table.mProvider.getDatabase());
		assertEquals("0 null " + mChime, usages());
	}

	@Test
	public void usagesArePutOnePerTypeAndUserAndRemovedByTypeAndUser() throws Exception {
		Uri bob = Uri.withAppendedPath(Contacts.CONTENT_URI, "2");
		MediaUsageTable.putUsage(mContext, 0, null, mChime.toString());
		// A second type 0 put replaces the first, leaving Bells.
		MediaUsageTable.putUsage(mContext, 0, null, mBells.toString());
		MediaUsageTable.putUsage(mContext, 2, mAnn.toString(), mChime.toString());
		// Type 2 usages are kept per user, so each of the two contacts has one.
		MediaUsageTable.putUsage(mContext, 2, bob.toString(), mBells.toString());
		// a tone without a file is not entered
		MediaUsageTable.putUsage(mContext, 3, mBobSettings.toString(), mClassic.toString());
		assertEquals("0 null " + mBells + ", 2 " + mAnn + " " + mChime + ", 2 " + bob + " " + mBells, usages());
		// the default tone is no usage
		MediaUsageTable.putUsage(mContext, 2, bob.toString(), getDefaultUri(TYPE_RINGTONE).toString());
		// The default-tone put has already removed bob's usage, so removing type 0 for no user
		// leaves only mAnn's.
		MediaUsageTable.removeUsage(mContext, 0, null);
		assertEquals("2 " + mAnn + " " + mChime, usages());
	}
}
