/*
 * Drives the app's response to incoming calls under Robolectric by setting the telephony shadow's
 * call state and broadcasting the matching phone-state intent. It then checks ring volume, ringer
 * mode, stream mute, vibration and the spoken announcement. Each scenario takes the call through
 * ringing, then off-hook or idle, and the checks after the call ends confirm that whatever the app
 * changed on ringing is given back. A @Before step resets the minder's static fields and sets ring
 * volume 5, the baseline that restoration is measured against.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static android.media.AudioManager.*;
import static android.telephony.TelephonyManager.*;
import static com.zallalix.ringopro.FriendSettingsProvider.FriendSettings.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest extends HostCase {
	/**
	 * Three caller numbers. Only CAROL is a contact from the start; IVY and PAT are added inside
	 * the test that gives them their priorities.
	 */
	static final String CAROL = "+15551234567", IVY = "+15551230001", PAT = "+15551230002";
	/**
	 * Shadow of the system vibrator, read to see whether the app is vibrating and with which
	 * pattern.
	 */
	final ShadowVibrator mVibrator = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));

	// the minder keeps the audio manager of its process: each test is a new process
	@Before
	public void newProcess() {
		// Without clearing it, the minder would keep an audio manager from an earlier test rather
		// than the one whose volumes this test reads.
		EscalatingRingMinder.m_audioManager = null;
		// Cleared so that a flag left by an earlier test can't make the minder treat the next ring
		// as already in hand.
		EscalatingRingMinder.m_isMinding = false;
		Host.playable(Settings.System.DEFAULT_RINGTONE_URI.toString());
		// Volume 5 is what each scenario expects back after the call, so it must differ from the
		// escalation start of 1 and from the priority level of maximum minus one.
		mAudio.setStreamVolume(STREAM_RING, 5, 0);
		// CAROL becomes an ordinary contact: priority 0 and no tone of its own.
		contact("Carol", CAROL, 0, null, 0, 0);
	}

	// the system sets the call state, then broadcasts it
	void phone(int callState, String number) {
		// The state is set before the broadcast, so a receiver that queries TelephonyManager sees
		// the same state the intent carries.
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(callState, number);
		// The call-state constants are 0, 1 and 2 for idle, ringing and off-hook, so they index
		// this array; CALL_STATE_OFFHOOK (2) picks EXTRA_STATE_OFFHOOK.
		String state = new String[] { EXTRA_STATE_IDLE, EXTRA_STATE_RINGING, EXTRA_STATE_OFFHOOK }[callState];
		broadcast(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, state).putExtra(EXTRA_INCOMING_NUMBER, number));
	}

	int ringVolume() {
		return mAudio.getStreamVolume(STREAM_RING);
	}

	@Test
	public void ringFromAContactEscalatesIsAnnouncedAndAllIsRestoredWhenAnswered() throws Exception {
		prefs().putBoolean("escalatingRing", true).putBoolean("announceCalls", true).commit();
		phone(CALL_STATE_RINGING, CAROL);
		// With escalating ring on, the volume drops to 1 as soon as the ringing broadcast is
		// handled, before any service runs.
		assertEquals(1, ringVolume());
		runServices();
		assertEquals("Call from Carol", spoken());
		// The rise happens over time, so the test waits for volume 3 instead of checking at once.
		waitFor(() -> ringVolume() >= 3);
		assertTrue(ringVolume() >= 3);
		phone(CALL_STATE_OFFHOOK, null);
		// Going off-hook tells the announcer service to stop, and volume 5 and the normal ringer
		// mode are back.
		assertEquals(AnnouncerService.ACTION_RING_STOPPED, mHost.getNextStartedService().getAction());
		assertEquals(5, ringVolume());
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
		phone(CALL_STATE_IDLE, null);
	}

	@Test
	public void vibrateThenRingIgnorePriorityAndQuietHoursTakeTheRingerAndGiveItBack() throws Exception {
		prefs().putBoolean("vibrateThenRing", true).commit();
		phone(CALL_STATE_RINGING, CAROL);
		// Vibrate-then-ring mutes the ring stream while the phone vibrates with the minder's
		// default pattern.
		waitFor(() -> mAudio.isStreamMute(STREAM_RING));
		assertTrue(mVibrator.isVibrating());
		assertArrayEquals(EscalatingRingMinder.defaultRingPattern, mVibrator.getPattern());
		assertTrue(mAudio.isStreamMute(STREAM_RING));
		phone(CALL_STATE_IDLE, null);
		assertFalse(mVibrator.isVibrating());
		assertFalse(mAudio.isStreamMute(STREAM_RING));
		// Turned off so the ignore, priority and quiet-hours cases below start without
		// vibrate-then-ring.
		prefs().putBoolean("vibrateThenRing", false).commit();

		contact("Ivy", IVY, CONTACT_PRIORITY_IGNORE, null, 0, 0);
		phone(CALL_STATE_RINGING, IVY);
		waitFor(() -> mAudio.isStreamMute(STREAM_RING));
		assertEquals(RINGER_MODE_SILENT, mAudio.getRingerMode());
		assertTrue(mAudio.isStreamMute(STREAM_RING));
		phone(CALL_STATE_IDLE, null);
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertEquals(5, ringVolume());
		assertFalse(mAudio.isStreamMute(STREAM_RING));

		contact("Pat", PAT, CONTACT_PRIORITY_PRIORITY, null, 0, 0);
		mAudio.setRingerMode(RINGER_MODE_SILENT);
		phone(CALL_STATE_RINGING, PAT);
		// A priority caller overrides silent mode: the ringer goes to normal, the volume to one
		// below the stream maximum, and it vibrates and plays the ringtone.
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertEquals(mAudio.getStreamMaxVolume(STREAM_RING) - 1, ringVolume());
		assertTrue(mVibrator.isVibrating());
		assertTrue(EscalatingRingMinder.mPlayingRingtone.isPlaying());
		phone(CALL_STATE_OFFHOOK, null);
		// Answering gives back the user's silent mode and the saved volume 5.
		assertEquals(RINGER_MODE_SILENT, mAudio.getRingerMode());
		assertEquals(5, ringVolume());
		phone(CALL_STATE_IDLE, null);

		mAudio.setRingerMode(RINGER_MODE_NORMAL);
		// In quiet hours even the ordinary contact CAROL rings silent, and going idle restores
		// normal mode.
		quietHoursNow();
		phone(CALL_STATE_RINGING, CAROL);
		assertEquals(RINGER_MODE_SILENT, mAudio.getRingerMode());
		phone(CALL_STATE_IDLE, null);
		assertEquals(RINGER_MODE_NORMAL, mAudio.getRingerMode());
	}

	@Test
	public void aSecondRingingBroadcastOfTheCallKeepsTheVolumeToRestore() {
		prefs().putBoolean("escalatingRing", true).commit();
		// The first broadcast drops the volume from 5 to 1. If the second saved that 1 as the
		// value to restore, going off-hook would leave 1 instead of 5.
		phone(CALL_STATE_RINGING, CAROL);
		phone(CALL_STATE_RINGING, CAROL); // newer platforms tell the ringing twice
		phone(CALL_STATE_OFFHOOK, null);
		assertEquals(5, ringVolume());
		phone(CALL_STATE_IDLE, null);
	}

	@Test
	public void vibrateThenRingStaysMutedUntilTheModeChange() throws Exception {
		prefs().putBoolean("vibrateThenRing", true).commit();
		phone(CALL_STATE_RINGING, CAROL);
		Thread.sleep(5000); // two ticks of the minder's timer, of the four that vibrate
		// Still muted after two ticks, so the minder does not unmute partway through the vibrating
		// phase.
		assertTrue(mAudio.isStreamMute(STREAM_RING));
		phone(CALL_STATE_IDLE, null);
	}

	@Test
	public void unknownCallersAndSendersAreAnnouncedInThePrefsWordsAndNumbersDigitByDigit() {
		// As the expected texts show, this boolean picks "Call from" over "Message from", and a
		// null number with no name gives the default unknown wording.
		TTSWrapper.getInstance(mApp).announce(mApp, null, null, null, 0, true, false, false, 5, 5, 5);
		assertEquals("Call from unknown caller", spoken());
		TTSWrapper.getInstance(mApp).announce(mApp, null, "+44 7700 900999", null, 0, false, false, false, 5, 5, 5);
		// Each digit of an unknown number is followed by a space so it is read out singly, and
		// other characters are kept; the number's own spaces therefore become double gaps, and
		// "+44" gives "+4 4 ".
		assertEquals("Message from +4 4  7 7 0 0  9 0 0 9 9 9 ", spoken());
		prefs().putString("announceCallsUnknownText", "a stranger").commit();
		// An empty number counts as unknown too, and the "announceCallsUnknownText" pref replaces
		// the default wording.
		TTSWrapper.getInstance(mApp).announce(mApp, null, "", null, 0, true, false, false, 5, 5, 5);
		assertEquals("Call from a stranger", spoken());
	}
}
