/*
 * Exercises incoming SMS and MMS handling. It builds GSM SMS-DELIVER PDUs byte by byte, broadcasts
 * them as the radio would, and follows the result through alarms, the popup activity, the
 * notification service and the posted notifications. Other tests start NotificationService
 * directly for one sender and id, to check how contact priority, quiet hours, the time-out, the
 * kill timer and the ringer mode shape sound, LED and vibration, and that raised volumes come back
 * down when a notification ends. The last tests check which parts of a multi-part message are kept
 * and how a number is matched to contacts.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static android.media.AudioManager.*;
import static com.zallalix.ringopro.FriendSettingsProvider.FriendSettings.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Vector;

import standin.ContactsStandIn;
import standin.SmsMmsStandIn;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest extends HostCase {
	static final Uri TONE = Uri.parse("content://media/internal/audio/media/12");
	static final String ALICE = "+447700900123";

	@Before
	public void noKillTimer() {
		// A playtime of "0" keeps the kill timer from ending notifications while a test inspects
		// them; one test sets 50 to exercise that timer. The status-bar pref is on so
		// notifications are posted.
		prefs().putString("playtime", "0").putBoolean("notifyinstatusbar", true).commit();
	}

	// A GSM SMS-DELIVER as the radio gives it: SMSC, originating address, PID, DCS, time stamp, 7-bit text
	static byte[] pdu(String from, int pid, int dcs, String text) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// SMSC field: the length 7 counts the type octet plus six octets for the twelve SMSC
		// digits, and 0x91 marks an international number.
		o.write(7);
		o.write(0x91);
		semiOctets(o, "447785016005");
		// First octet of an SMS-DELIVER.
		o.write(0x04);
		String digits = from.replace("+", "");
		// The originating-address length counts digits, not octets: ALICE's "447700900123" gives
		// 12, packed into six octets.
		o.write(digits.length());
		// 0x91 for an international number written with "+", and 0x81 otherwise, as for the short
		// code "9016".
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		semiOctets(o, digits);
		o.write(pid);
		o.write(dcs);
		// A fixed seven-octet service-centre time stamp.
		semiOctets(o, "25061512304500");
		// User data length in septets, one per character.
		o.write(text.length());
		// GSM 7-bit packing: each character's seven bits are OR-ed into acc above the bits already
		// held, and every full byte is written from the low end. For "Hi", 'H' (0x48) leaves 7
		// bits. 'i' (0x69) shifted by 7 gives 0x34C8, so 0xC8 is written and 0x34 is left with 6
		// bits.
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) {
			for (acc |= c << bits, bits += 7; bits >= 8; acc >>= 8, bits -= 8)
				o.write(acc & 0xff);
		}
		// The bits left after the last character make one partly filled octet, 0x34 in the "Hi"
		// example.
		if (bits > 0)
			o.write(acc);
		return o.toByteArray();
	}

	/**
	 * Semi-octets: two digits per octet, the second in the high nibble, with an odd last digit
	 * padded by 0xF above it; "123" becomes 0x21, 0xF3.
	 */
	static void semiOctets(ByteArrayOutputStream o, String digits) {
		for (int i = 0; i < digits.length(); i += 2)
			o.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xf) << 4 | digits.charAt(i) - '0');
	}

	/**
	 * Each byte array is one part of the message, placed in the "pdus" extra with the 3gpp format
	 * name.
	 */
	static Intent smsReceived(byte[]... pdus) {
		return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
	}

	@Test
	public void smsFromAContactNotifiesWithTheirSettingsNagsAndEndsWhenRead() throws Exception {
		// ALICE gets her own tone, LED colour choice 3 and vibration mode 4, and the notification
		// must carry all three.
		contact("Alice", ALICE, 0, TONE, 3, 4);
		prefs().putBoolean("textvibrate", true).putString("nagtime", "5").putBoolean("SMSPopup", true).commit();
		// The message is also stored unread, so marking it read later can end the notification.
		Uri stored = SmsMmsStandIn.addSms(mApp, ALICE, "Lunch at one?", false);

		broadcast(smsReceived(pdu(ALICE, 0, 0, "Lunch at one?")));
		// Firing the alarms starts the popup activity, since SMSPopup is on.
		fireAlarms();
		assertEquals("com.zallalix.ringopro.SHOW_NOTIFICATION", mHost.getNextStartedActivity().getAction());
		runServices();
		Notification n = mNotes.getAllNotifications().get(0);
		assertEquals(TONE, n.sound);
		assertEquals(Prefs.getRgbForColourChoice(mApp, 3), n.ledARGB);
		assertArrayEquals(mNotifier.vibePatternForMode(4), n.vibrate);
		assertEquals("Alice : Lunch at one?", text(n));

		ScheduledAlarm nag = mAlarms.peekNextScheduledAlarm();
		assertEquals("com.zallalix.ringopro.SHOW_NAG_NOTIFICATION", shadowOf(nag.operation).getSavedIntent().getAction());
		// A "nagtime" of "5" is in minutes, so the nag is due 5 × 60 × 1000 = 300000 ms from now.
		assertEquals(5 * 60 * 1000, nag.triggerAtTime - SystemClock.elapsedRealtime());
		fireAlarms(); // the nag broadcast sets the alarms of a new notification
		// The second firing runs the alarms the nag set, and the notification is replaced rather
		// than a second one added.
		fireAlarms();
		runServices();
		assertEquals(1, mNotes.size());
		assertNotSame(n, mNotes.getAllNotifications().get(0));

		Thread.sleep(2100); // read after the two seconds the app waits out (on the wall clock)
		ContentValues read = new ContentValues();
		read.put("read", 1);
		mApp.getContentResolver().update(stored, read, null, null);
		// Idling lets the app see the read flag and cancel both the notification and its alarms.
		idle();
		assertEquals(0, mNotes.size());
		assertTrue(mAlarms.getScheduledAlarms().isEmpty());
	}

	static final Intent MMS_PUSH = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED").setType("application/vnd.wap.mms-message");

	@Test
	public void mmsPushNotifiesForTheSenderInTheMmsStore() throws Exception {
		contact("Bob", "+447700900456", 0, TONE, 0, 0);
		SmsMmsStandIn.addMms(mApp, "+447700900456", "Photos", false);
		// Robolectric registers manifest receivers by action only, so a typed broadcast finds none: deliver it as routed
		assertEquals(SmsIntentReceiver.class.getName(), mApp.getPackageManager().queryBroadcastReceivers(MMS_PUSH, 0).get(0).activityInfo.name);
		new SmsIntentReceiver().onReceive(mApp, MMS_PUSH);
		fireAlarms();
		// The MMS is looked up off the main thread, so the test waits until that work starts the
		// notification service.
		waitFor(() -> mHost.peekNextStartedService() != null);
		runServices();
		Notification n = mNotes.getAllNotifications().get(0);
		assertEquals(TONE, n.sound);
		assertEquals("Bob : Photos", text(n));
	}

	@Test
	public void mmsNotYetStoredIsWaitedForOffTheMainThread() throws Exception {
		contact("Bob", "+447700900456", 0, TONE, 0, 0);
		new SmsIntentReceiver().onReceive(mApp, MMS_PUSH);
		long start = System.currentTimeMillis();
		fireAlarms();
		assertTrue(System.currentTimeMillis() - start < 2000); // less than one pause of the wait
		Thread.sleep(1000); // the message is stored between two looks for it
		SmsMmsStandIn.addMms(mApp, "+447700900456", "Photos", false);
		waitFor(() -> mHost.peekNextStartedService() != null);
		runServices();
		assertEquals("Bob : Photos", text(mNotes.getAllNotifications().get(0)));
	}

	@Test
	public void mmsPushTellsOfTheNewMessageNotOfAnOlderUnreadOne() throws Exception {
		contact("Bob", "+447700900456", 0, TONE, 0, 0);
		ContentValues yesterday = new ContentValues();
		// MMS dates are in seconds, so subtracting 86400 makes the older unread message one day
		// old; the push must still be told as the newer message.
		yesterday.put("date", System.currentTimeMillis() / 1000 - 86400);
		mApp.getContentResolver().update(SmsMmsStandIn.addMms(mApp, "+447700900999", "Old news", false), yesterday, null, null);
		new SmsIntentReceiver().onReceive(mApp, MMS_PUSH);
		fireAlarms();
		Thread.sleep(1000); // the new message is stored between two looks for it
		SmsMmsStandIn.addMms(mApp, "+447700900456", "Photos", false);
		waitFor(() -> mHost.peekNextStartedService() != null);
		runServices();
		assertEquals("Bob : Photos", text(mNotes.getAllNotifications().get(0)));
	}

	static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	Intent notifier(String action, int id) {
		// Builds a NotificationService intent with an action in the app's namespace and the id of
		// the notification it acts on; the same id later cancels it.
		return new Intent(mApp, NotificationService.class).setAction("com.zallalix.ringopro." + action).putExtra("notificationId", id);
	}

	void notifyFrom(String sender, int id) {
		// Starts the notification service for one sender with the fixed body "Hi", bypassing the
		// SMS receiver and its alarms, and runs it at once.
		mApp.startService(notifier("SHOW_SYSTEM_SMS_STYLE_NOTIFICATION", id).putExtra("sender", sender).putExtra("body", "Hi").putExtra("messageType", "sms"));
		runServices();
	}

	@Test
	public void ignorePriorityDefaultsQuietHoursAndTimeOutShapeTheNotification() throws Exception {
		// An ignore-priority contact gets no notification at all.
		contact("Ivy", "+447700900111", CONTACT_PRIORITY_IGNORE, TONE, 0, 0);
		notifyFrom("+447700900111", 1);
		assertEquals(0, mNotes.size());

		// With the status-bar pref off, the unknown sender's notification is expected to have the
		// default SMS tone, LED colour choice 0 and empty text.
		prefs().putBoolean("notifyinstatusbar", false).putString("ledcolour", "2").commit();
		notifyFrom("+447700900999", 2);
		Notification n = mNotes.getNotification(2);
		assertEquals(Prefs.getSmsTonePref(mApp), n.sound);
		assertEquals(Prefs.getRgbForColourChoice(mApp, 0), n.ledARGB);
		assertEquals("", text(n));

		contact("Pat", "+447700900222", CONTACT_PRIORITY_PRIORITY, TONE, 0, 0);
		mAudio.setRingerMode(RINGER_MODE_SILENT);
		mAudio.setStreamVolume(STREAM_NOTIFICATION, 1, 0);
		// A priority contact on a silenced phone, with the time-out an hour (3600000 ms) ahead:
		// the contact's tone still sounds, the ringer goes to normal, and the notification stream
		// goes to one below its maximum.
		Prefs.setTimeOut(mApp, System.currentTimeMillis() + 3600000);
		notifyFrom("+447700900222", 3);
		assertEquals(TONE, mNotes.getNotification(3).sound);
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertEquals(mAudio.getStreamMaxVolume(STREAM_NOTIFICATION) - 1, mAudio.getStreamVolume(STREAM_NOTIFICATION));
		// Cancelling gives back silent mode and notification volume 1.
		mApp.startService(notifier("CANCEL_SMS_NOTIFICATION", 3));
		runServices();
		assertNull(mNotes.getNotification(3));
		assertEquals(RINGER_MODE_SILENT, mAudio.getRingerMode());
		assertEquals(1, mAudio.getStreamVolume(STREAM_NOTIFICATION));
		// the kill timer ends a notification as cancelling does, leaving it silent in the status bar
		prefs().putString("playtime", "50").putBoolean("notifyinstatusbar", true).commit();
		notifyFrom("+447700900222", 6);
		// The kill timer fires later on its own thread, so the test waits until notification 6 is
		// left without sound.
		waitFor(() -> mNotes.getNotification(6) != null && mNotes.getNotification(6).sound == null);
		assertNull(mNotes.getNotification(6).sound);
		assertEquals(RINGER_MODE_SILENT, mAudio.getRingerMode());

		contact("Alice", ALICE, 0, TONE, 0, 0);
		// An ordinary contact stays silent while the time-out runs, and again in quiet hours once
		// the time-out is cleared with 0.
		notifyFrom(ALICE, 4);
		assertNull(mNotes.getNotification(4).sound);
		Prefs.setTimeOut(mApp, 0);
		quietHoursNow();
		notifyFrom(ALICE, 5);
		assertNull(mNotes.getNotification(5).sound);
	}

	@Test
	public void aPriorityMessagesNagUnderTheSameIdKeepsTheVolumeRaised() {
		contact("Pat", "+447700900222", CONTACT_PRIORITY_PRIORITY, TONE, 0, 0);
		mAudio.setRingerMode(RINGER_MODE_SILENT);
		mAudio.setStreamVolume(STREAM_NOTIFICATION, 1, 0);
		notifyFrom("+447700900222", 3);
		// The second call under the same id must not record the raised volume as the one to
		// restore, so the raise stands after both calls.
		notifyFrom("+447700900222", 3);
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertEquals(mAudio.getStreamMaxVolume(STREAM_NOTIFICATION) - 1, mAudio.getStreamVolume(STREAM_NOTIFICATION));
	}

	@Test
	public void flashReplaceEmailPushAndIgnoredSenderPartsAreDropped() {
		// Six parts: a plain one, one with replace-type PID 0x41, two email-push bodies, one from
		// the short code "9016", and one with DCS 0x10, a class 0 flash message.
		Intent sms = smsReceived(pdu(ALICE, 0, 0, "Hi"), pdu(ALICE, 0x41, 0, "Replaces"), pdu(ALICE, 0, 0, "VZWNMN:1 new mail"),
				pdu(ALICE, 0, 0, "FRM:jo MSG:x-ibm-push:1"), pdu("9016", 0, 0, "Your bill"), pdu(ALICE, 0, 0x10, "Flash"));
		Vector<String> senders = new Vector<String>(), bodies = new Vector<String>();
		assertEquals(2, SmsAccessor.getInstance().unpackMessages(sms, senders, bodies));
		assertEquals(Arrays.asList(ALICE, ALICE), senders);
		// the SDK 4+ accessor keeps flash (class 0) messages; the first releases' one drops them too
		assertEquals(Arrays.asList("Hi", "Flash"), bodies);
		// Only bodies is cleared, so senders still holds the first call's entries; the second
		// accessor is judged by its count and by bodies.
		bodies.clear();
		assertEquals(1, new SmsAccessor3().unpackMessages(sms, senders, bodies));
		assertEquals(Arrays.asList("Hi"), bodies);
	}

	@Test
	public void vibrationFollowsTheRingerModeThenTheContactsOrDefaultPattern() {
		// A created service instance, used only to compute patterns for comparison.
		NotificationService s = Robolectric.buildService(NotificationService.class).create().get();
		// Mode 1 gives the no-vibration pattern { 0 }, and an unknown mode such as 9 falls back to
		// mode 0's pattern.
		assertArrayEquals(new long[] { 0 }, s.vibePatternForMode(1));
		assertArrayEquals(s.vibePatternForMode(0), s.vibePatternForMode(9));

		contact("Alice", ALICE, 0, TONE, 0, 6);
		prefs().putString("vibemode", "1").commit();
		notifyFrom(ALICE, 1);
		// While "textvibrate" is off, no pattern is set at all.
		assertNull(mNotes.getNotification(1).vibrate);
		prefs().putBoolean("textvibrate", true).commit();
		notifyFrom(ALICE, 2);
		// With "textvibrate" on, the contact's own mode 6 wins and the notification is made
		// ongoing.
		assertArrayEquals(s.vibePatternForMode(6), mNotes.getNotification(2).vibrate);
		assertTrue((mNotes.getNotification(2).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		notifyFrom("+447700900999", 3);
		// An unknown sender takes the pref's mode 1, which is { 0 }, in normal ringer mode; in
		// vibrate mode it gets mode 0's pattern, and in silent mode none.
		assertArrayEquals(new long[] { 0 }, mNotes.getNotification(3).vibrate);
		mAudio.setRingerMode(RINGER_MODE_VIBRATE);
		notifyFrom("+447700900999", 4);
		assertArrayEquals(s.vibePatternForMode(0), mNotes.getNotification(4).vibrate);
		mAudio.setRingerMode(RINGER_MODE_SILENT);
		notifyFrom("+447700900999", 5);
		assertNull(mNotes.getNotification(5).vibrate);
	}

	@Test
	public void numbersMatchOnTheirLastDigitsAndSharedOrUnknownNumbersAreTold() {
		String alice = FriendFinder.reverseNumber("+44 7700 900123");
		// Numbers are compared reversed, from their last digit. Equal twelve-digit strings score
		// 10 + 12. The national form reverses to "32100900770", which matches ALICE's reversed
		// digits for ten places before '0' meets '4', so it scores 10. A different last digit
		// scores 0.
		assertEquals(10 + 12, FriendFinder.matchNumbers(alice, "321009007744"));
		assertEquals(10, FriendFinder.matchNumbers(alice, FriendFinder.reverseNumber("07700 900123")));
		assertEquals(0, FriendFinder.matchNumbers(alice, FriendFinder.reverseNumber("07700 900124")));

		contact("Alice", ALICE, 0, TONE, 0, 0);
		// A second contact shares ALICE's number in national form, so the lookup also reports that
		// name.
		ContactsStandIn.addContact(mApp, "Alice's office", "07700 900123");
		// History is cleared so that part 1 holds this lookup's line.
		Prefs.mHistory.clear();
		FriendFinder f = new FriendFinder(true, mApp, ALICE, true);
		assertEquals("Alice", f.getPersonName());
		assertEquals(TONE, f.getSmsToneUri());
		assertEquals("Alice's office", f.mOtherPersonNames);
		assertEquals("That matches your contact \"Alice\".\n", Prefs.mHistory.mParts[1]);
		Prefs.mHistory.clear();
		f = new FriendFinder(true, mApp, "+447700900999", true);
		// An unknown number gives id -1, the number itself as the name, and the default SMS tone.
		assertEquals(-1, f.getPersonId());
		assertEquals("+447700900999", f.getPersonName());
		assertEquals(Prefs.getSmsTonePref(mApp), f.getSmsToneUri());
		assertEquals("That number isn't in your contacts.\n", Prefs.mHistory.mParts[1]);
	}
}
