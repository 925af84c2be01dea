/*
 * Tests parsing "H:MM" times into minutes, the text that describes quiet hours, and whether the
 * current moment falls inside quiet hours for a given tone type. Every case goes through the
 * default shared preferences that setQuietHours writes. Span ends are built relative to the clock
 * by inMinutes, so the tests hold at any hour.
 */
package com.zallalix.ringopro;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class QuietHoursTest {
	Context mContext = RuntimeEnvironment.getApplication();

	// "H:MM" of now shifted by the given minutes, round the clock
	static String inMinutes(int shift) {
		Calendar now = Calendar.getInstance();
		// The +1440 and the second modulo fold negative results back into 0..1439. At 0:30, a
		// shift of -60 gives (30 - 60) % 1440 = -30, then (-30 + 1440) % 1440 = 1410, shown as
		// "23:30".
		int m = ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + shift) % 1440 + 1440) % 1440;
		return m / 60 + ":" + String.format("%02d", m % 60);
	}

	void setQuietHours(String type, String start, String stop) {
		// commit() writes synchronously, so the next Prefs call reads the new values; the type is
		// "both", "sms" or "calls".
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("quietHoursEnabled", true)
				.putString("quietHoursType", type).putString("qh_start_time", start).putString("qh_stop_time", stop).commit();
	}

	@Test
	public void timesAreMinutesSinceMidnightAndDescribedAsASpan() {
		assertEquals(22 * 60, TimePreference.totalMinutes("22:00"));
		assertEquals(7 * 60 + 5, TimePreference.totalMinutes("7:05"));
		assertEquals("disabled", Prefs.quietHoursDescription(mContext));
		setQuietHours("both", "22:00", "7:00");
		// The system 12/24 setting picks the format: "12" gives AM/PM times, "24" gives plain
		// hours.
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "12");
		assertEquals("from 10:00 PM to 7:00 AM", Prefs.quietHoursDescription(mContext));
		Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
		assertEquals("from 22:00 to 7:00", Prefs.quietHoursDescription(mContext));
	}

	@Test
	public void quietWithinTheSpanIncludingOverMidnightAndOnlyForItsToneType() {
		setQuietHours("both", inMinutes(-60), inMinutes(60));
		// Type 1 follows "calls" and type 2 follows "sms", as the cases below show.
		assertTrue(Prefs.isQuietHours(mContext, 1));
		assertTrue(Prefs.isQuietHours(mContext, 2));
		setQuietHours("both", inMinutes(60), inMinutes(120));
		assertFalse(Prefs.isQuietHours(mContext, 1));
		// start after stop: the span runs over midnight
		setQuietHours("both", inMinutes(-60), inMinutes(-120));
		assertTrue(Prefs.isQuietHours(mContext, 1));
		// Here the over-midnight span covers the whole day except the two hours around now, so now
		// is not quiet.
		setQuietHours("both", inMinutes(60), inMinutes(-60));
		assertFalse(Prefs.isQuietHours(mContext, 1));

		setQuietHours("sms", inMinutes(-60), inMinutes(60));
		assertTrue(Prefs.isQuietHours(mContext, 2));
		assertFalse(Prefs.isQuietHours(mContext, 1));
		setQuietHours("calls", inMinutes(-60), inMinutes(60));
		assertTrue(Prefs.isQuietHours(mContext, 1));
		assertFalse(Prefs.isQuietHours(mContext, 2));
		// Disabling wins over any span still stored.
		Prefs.setQuietHoursEnabled(mContext, false);
		assertFalse(Prefs.isQuietHours(mContext, 1));
	}
}
