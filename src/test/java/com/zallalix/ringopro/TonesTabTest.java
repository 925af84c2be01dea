/*
 * Drives the Tones tab activity under Robolectric: each test builds a fresh DefaultTabControls,
 * clicks one of its image buttons and checks three results of that click. It checks the toast
 * text, the state stored in AudioManager or the default preferences (read back directly or through
 * Prefs), and which drawable the button shows. The click helper returns the latest toast, so one
 * assertion covers both the message and the action it reports.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import standin.Host;

// The Tones tab's ringer mode, Time Out and Quiet Hours buttons
@RunWith(RobolectricTestRunner.class)
public class TonesTabTest {
	/**
	 * JUnit makes a new instance for every test, so these fields are set again for each test.
	 */
	Context mContext = RuntimeEnvironment.getApplication();
	AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
	DefaultTabControls mTones;

	@Before
	public void startTonesTab() {
		// Host.install() runs before the activity is built, so whatever it installs is in place
		// when setup() drives the activity's lifecycle.
		Host.install();
		mTones = Robolectric.buildActivity(DefaultTabControls.class, new Intent(mContext, DefaultTabControls.class)).setup().get();
	}

	String click(int button) {
		mTones.findViewById(button).performClick();
		// This returns the most recent toast shown so far, so a click that shows no toast would
		// return the previous click's message.
		return ShadowToast.getTextOfLatestToast();
	}

	// the button shows its selected image
	boolean on(int button, int selected) {
		// getCreatedFromResId only knows drawables made from a resource id, so this holds only
		// while the button's image is set from a resource.
		return shadowOf(((ImageView) mTones.findViewById(button)).getDrawable()).getCreatedFromResId() == selected;
	}

	@Test
	public void ringerButtonsSetTheRingerModeAndToggleTheButtons() {
		assertEquals("Phone set to silent.", click(R.id.SilentButton));
		assertEquals(AudioManager.RINGER_MODE_SILENT, mAudio.getRingerMode());
		assertTrue(on(R.id.SilentButton, R.drawable.silent_sel));
		assertEquals("Phone set to vibrate only.", click(R.id.VibeButton));
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, mAudio.getRingerMode());
		assertTrue(on(R.id.VibeButton, R.drawable.vibrate_sel));
		assertFalse(on(R.id.SilentButton, R.drawable.silent_sel));
		assertEquals("Phone set to ringing mode.", click(R.id.NormalButton));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, mAudio.getRingerMode());
		assertTrue(on(R.id.NormalButton, R.drawable.normal_sel));
		assertFalse(on(R.id.VibeButton, R.drawable.vibrate_sel));

		// a change made elsewhere shows when the system tells of it
		mAudio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		mContext.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		// Idling delivers the queued broadcast, so the receiver has updated the buttons before the
		// assertion reads them.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(on(R.id.SilentButton, R.drawable.silent_sel));
	}

	@Test
	public void timeOutRunsTillTheNextFullHourOrTheOneAfterPastTenToAndASecondPressEndsIt() {
		Calendar now = Calendar.getInstance();
		// Worked example: at 14:20 the end is (14 + 1) % 24 = 15, at 14:55 the minute is past 50
		// so it is (14 + 2) % 24 = 16, and at 23:55 it wraps to 25 % 24 = 1.
		int hour = (now.get(Calendar.HOUR_OF_DAY) + (now.get(Calendar.MINUTE) > 50 ? 2 : 1)) % 24;
		assertEquals("Time Out - Ringo will be silent till " + hour + ":00", click(R.id.timeOutButton));
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(mContext).getLong("time_out", 0));
		assertEquals(hour, end.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, end.get(Calendar.MINUTE));
		// The gap is bounded by two hours: from 14:51 the end 16:00 is 69 minutes away, and from
		// 14:50 the end 15:00 is only 10 minutes away.
		assertTrue(end.getTimeInMillis() - now.getTimeInMillis() <= 2 * 3600000);
		assertTrue(Prefs.isTimeOut(mContext));
		assertTrue(on(R.id.timeOutButton, R.drawable.time_out_sel));

		assertEquals("Time Out ended.", click(R.id.timeOutButton));
		assertFalse(Prefs.isTimeOut(mContext));
		assertFalse(on(R.id.timeOutButton, R.drawable.time_out_sel));

		// a Time Out is over once its end has passed
		Prefs.setTimeOut(mContext, System.currentTimeMillis() + 60000);
		assertTrue(Prefs.isTimeOut(mContext));
		// An end one millisecond in the past already counts as no Time Out.
		Prefs.setTimeOut(mContext, System.currentTimeMillis() - 1);
		assertFalse(Prefs.isTimeOut(mContext));
	}

	@Test
	public void quietHoursButtonTurnsThemOnWithTheirSpanAndOff() {
		// The 24-hour setting makes the toast show 23:30 as written; no stop time is stored, and
		// the toast still reads 7:00.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("qh_start_time", "23:30").commit();
		assertEquals("Quiet Hours - Ringo will be silent from 23:30 to 7:00 every day.", click(R.id.quietHoursButton));
		assertTrue(Prefs.isQuietHoursEnabled(mContext));
		assertTrue(on(R.id.quietHoursButton, R.drawable.quiet_hours_sel));
		assertEquals("Quiet Hours disabled.", click(R.id.quietHoursButton));
		assertFalse(Prefs.isQuietHoursEnabled(mContext));
		assertFalse(on(R.id.quietHoursButton, R.drawable.quiet_hours_sel));
	}
}
