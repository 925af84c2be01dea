/*
 * Edits a time-of-day preference through a TimePicker dialog. totalMinutes parses the stored
 * string for both the picker and the display, and displayTime shows the time in 12 or 24 hour form
 * according to the system setting. A positive close first commits any text still being typed, then
 * builds the new string and saves it only if the change listener accepts it.
 */
package com.zallalix.ringopro;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

/**
 * A time of day, stored as "H:MM" (24 hour clock).
 */
public class TimePreference extends DialogPreference {
	static final String TAG = "TimePreference";

	private String mTime;
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	static int totalMinutes(String time) {
		String[] parts = time.split(":");
		// Example: "7:30" gives 7*60+30 = 450.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	static String format(Context context, String start, String stop) {
		return "from " + displayTime(context, start) + " to " + displayTime(context, stop);
	}

	private static String displayTime(Context context, String time) {
		int minutes = totalMinutes(time);
		int hour = minutes / 60;
		String suffix = "";
		if (!DateFormat.is24HourFormat(context)) {
			// In 12 hour form, hours 0 to 11 are AM. (hour+11)%12+1 maps 0 to 12 and 13 to 1, so
			// "13:05" shows "1:05 PM" and "0:30" shows "12:30 AM".
			suffix = (hour < 12) ? " AM" : " PM";
			hour = (hour + 11) % 12 + 1;
		}
		// The minute always has two digits; the hour has no padding.
		return hour + ":" + String.format("%02d", minutes % 60) + suffix;
	}

	@Override
	public String toString() {
		return displayTime(getContext(), mTime);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		int minutes = totalMinutes(mTime);
		// Only the picker's display mode follows the system setting; the stored value stays on the
		// 24 hour clock.
		mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		mPicker.setCurrentHour(minutes / 60);
		mPicker.setCurrentMinute(minutes % 60);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// takes in a value still being typed into the picker's text field (the clock's
			// fields take in their digits, and on losing the focus put back an older hour)
			if (mPicker.findFocus() instanceof EditText) {
				mPicker.clearFocus();
			}
			// The hour is unpadded and the minute has two digits, so 7 and 5 give "7:05".
			String time = mPicker.getCurrentHour() + ":" + String.format("%02d", mPicker.getCurrentMinute());
			// If the listener returns false, the stored and shown time stay unchanged.
			if (callChangeListener(time)) {
				mTime = time;
				persistString(time);
				EPLog.d(TAG, getKey() + " set to " + time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as a string in the same "H:MM" form.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		if (restorePersistedValue) {
			mTime = getPersistedString(mTime);
		} else {
			mTime = (String) defaultValue;
			persistString(mTime);
		}
	}
}
