/*
 * Reads and writes the app's settings in the default SharedPreferences and derives behaviour from
 * them and from the system AudioManager. Each getter opens the default preferences and reads a key
 * with a fixed fallback. Each setter edits and calls commit(), which writes synchronously before
 * returning. Besides the stored keys, the class keeps static in-memory state: a lazily loaded
 * storage-directory list, the expiry flag computed by checkForExpiry and read by isExpired, and
 * one shared HistoryRecord. setInitialPrefs is meant to run first so that later reads find real
 * stored values rather than each caller's fallback.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Routines to set and get the user's prefs
 */
public class Prefs {
	static final boolean logThisFile = false;
	static final String TAG = "com.zallalix.ringopro.Prefs";

	/**
	 * Holds only in memory and starts false on each process start. checkForExpiry and
	 * setIsUnlockedPref set it, and isExpired only reports the last value they stored.
	 */
	private static boolean mExpired = false;

	/**
	 * A Vibrator pattern alternates off and on durations in milliseconds, starting with off: no
	 * initial delay, 1200 ms of vibration, then 400 ms off.
	 */
	public static final long defaultRingPattern[] = { 0, 1200, 400 };

	/**
	 * Each value is read with its default and written straight back, so a missing key is stored
	 * with its default while a value already set is kept unchanged. Running this more than once is
	 * therefore harmless.
	 */
	public static void setInitialPrefs(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String colour = prefs.getString("ledcolour", "0");
		String playtime = prefs.getString("playtime", "30000");
		String nagtime = prefs.getString("nagtime", "0");
		int mincall;
		int minsms;

		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The default minimum is one step below the stream's maximum. For example, a ring stream
		// with maximum 7 gives 6, unless a stored neversilentmincall value replaces it on the next
		// line.
		mincall = am.getStreamMaxVolume(AudioManager.STREAM_RING) - 1;
		mincall = prefs.getInt("neversilentmincall", mincall);
		minsms = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) - 1;
		minsms = prefs.getInt("neversilentminsms", minsms);
		boolean notifyInStatusBar = prefs.getBoolean("notifyinstatusbar", true);

		// announcements
		String callAnnouncement = prefs.getString("announceCallsText",
				"Call from");
		String textAnnouncement = prefs.getString("announceTextsText",
				"Message from");
		String unknownCaller = prefs.getString("announceCallsUnknownText",
				"unknown caller");
		String unknownSender = prefs.getString("announceTextsUnknownText",
				"unknown sender");

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("ledcolour", colour);
		editor.putString("playtime", playtime);
		editor.putString("nagtime", nagtime);
		
		editor.putBoolean("notifyinstatusbar", notifyInStatusBar);
		editor.putInt("neversilentmincall", mincall);
		editor.putInt("neversilentminsms", minsms);
		editor.putString("announceCallsText", callAnnouncement);
		editor.putString("announceTextsText", textAnnouncement);
		editor.putString("announceCallsUnknownText", unknownCaller);
		editor.putString("announceTextsUnknownText", unknownSender);

		// default quiet hours
		String qh_start_time = prefs.getString("qh_start_time", "22:00");
		String qh_stop_time = prefs.getString("qh_stop_time", "7:00");
		editor.putString("qh_start_time", qh_start_time);
		editor.putString("qh_stop_time", qh_stop_time);

        // Runs before commit(), so the defaults above are not yet on disk while it runs.
        Utils.getStorageDirectories(context);

		editor.commit();
	}

	/**
	 * To hold RingO's behavior on hold for a fixed time
	 */
	static void setTimeOut(Context context, long endTime) {
		// Stores an absolute wall-clock time in milliseconds, not a duration, so callers must add
		// their delay to System.currentTimeMillis() themselves.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("time_out", endTime);
		editor.commit();
	}

	/** have we timed out? */
	static boolean isTimeOut(Context context) {
		// A missing key reads as 0, which is always in the past, so no time-out is in force until
		// setTimeOut has stored a future time.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long endTime = prefs.getLong("time_out", 0);

		long now = System.currentTimeMillis();

		return (now < endTime);
	}

	/*
	 * Return true if we're quiet from the preferences
	 */
	static boolean isQuietHours(Context context, int toneType) {

		// Returns false unless quiet hours are enabled and the quiet-hours type covers this tone:
		// notification tones match "both" or "sms", ringtones match "both" or "calls", and any
		// other toneType never matches.
		boolean quiet = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean quiet_enabled = prefs.getBoolean("quietHoursEnabled", false);

		if (quiet_enabled) {
			String type = prefs.getString("quietHoursType", "both");
			boolean isApplied = false;

			if (toneType == RingtoneManager.TYPE_NOTIFICATION)
				if (type.equals("both") || type.equals("sms"))
					isApplied = true;
			if (toneType == RingtoneManager.TYPE_RINGTONE)
				if (type.equals("both") || type.equals("calls"))
					isApplied = true;

			if (isApplied) {

				String qh_start_time = prefs
						.getString("qh_start_time", "22:00");
				String qh_stop_time = prefs.getString("qh_stop_time", "7:00");

				int qh_start = TimePreference.totalMinutes(qh_start_time);
				int qh_stop = TimePreference.totalMinutes(qh_stop_time);

				// Builds the current minutes since midnight from the local hour and minute so that
				// it can be compared with the two values from TimePreference.totalMinutes.
				Calendar now = Calendar.getInstance();
				int then_hours = now.get(Calendar.HOUR_OF_DAY);
				int then_minutes = now.get(Calendar.MINUTE);
				int then = then_hours * 60 + then_minutes;

				// When stop is not earlier than start, the window lies within one day and is
				// half-open, so start equal to stop gives an empty window that is never quiet.
				// Otherwise the window crosses midnight. For example, with start 1320 and stop
				// 420, a time of 1410 or 419 is quiet and 420 is not.
				if (qh_stop >= qh_start) {
					// normal case - e.g. 7am to 9am
					if (then >= qh_start && then < qh_stop)
						quiet = true;
				} else {
					// special case : e.g. quiet from 10 to 7am
					if (then >= qh_start || then < qh_stop)
						quiet = true;
				}

			}
		}

		return quiet;
	}

	/**
	 * Uses the same start and stop fallbacks as isQuietHours, so the text matches the window
	 * actually applied when the times were never set.
	 */
	static String quietHoursDescription(Context context) {
		String result = "disabled";

		if (isQuietHoursEnabled(context)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String qh_start_bare = prefs.getString("qh_start_time", "22:00");
			String qh_stop_bare = prefs.getString("qh_stop_time", "7:00");
			result = TimePreference.format(context, qh_start_bare, qh_stop_bare);

		}
		return result;
	}

	static boolean isQuietHoursEnabled(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean quiet_enabled = prefs.getBoolean("quietHoursEnabled", false);
		return quiet_enabled;
	}

	static void setQuietHoursEnabled(Context context, boolean enabled) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("quietHoursEnabled", enabled);
		editor.commit();
	}

	/**
	 * Return the never silent volume for the specified stream type if it is
	 * above the current volume, otherwise the current volume.
	 */
	static int neverSilentVolume(Context context, int streamType) {

		// Only computes a level and never changes the stream volume. The result is the current
		// volume raised to the configured minimum when below it. For example, with a default
		// minimum of 6, a current volume of 3 returns 6 and a current volume of 7 returns 7.
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(streamType) - 1;
		int currentVolume = audioManager.getStreamVolume(streamType);
		int requiredVolume = currentVolume;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int minVolume = maxVolume; // default use the maximum
		// STREAM_RING uses the call minimum, and every other stream type, not just notifications,
		// falls back to the SMS minimum.
		if (streamType == AudioManager.STREAM_RING) {
			minVolume = prefs.getInt("neversilentmincall", minVolume);
		} else {
			minVolume = prefs.getInt("neversilentminsms", minVolume);
		}
		if (currentVolume < minVolume)
			requiredVolume = minVolume;

		return requiredVolume;
	}

	/**
	 * Update our idea of valid storage directories and save the list
	 */
	private static void refreshMasterStorageDirectoryList(Context context,
			String[] fromMediaScanner) {
		// Loads the saved list first, so that new scanner entries are merged with earlier ones
		// instead of replacing them.
		if (masterStorageDirectoryList == null) {
			fillMasterStorageDirectoryList(context);
		}

		boolean didUpdate = false;

		for (int j = 0; j < fromMediaScanner.length; j++) {
			String newEntry = fromMediaScanner[j];
			// Duplicates are skipped by exact string match, so the list only grows and holds each
			// path at most once.
			if (!masterStorageDirectoryList.contains(newEntry)) {
				masterStorageDirectoryList.add(newEntry);
				didUpdate = true;
			}
		}

		// Sorted on every call, even when nothing was added, so the in-memory order always follows
		// Utils.StringLengthComparator.
		Collections.sort(masterStorageDirectoryList,
				new Utils.StringLengthComparator());

		// Writes keys storageDirectories0 to storageDirectoriesN-1 only when an entry was added.
		// Because the list never shrinks, each save overwrites every earlier key and leaves no
		// stale higher-numbered entry behind.
		if (didUpdate) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();

			for (int l = 0; l < masterStorageDirectoryList.size(); l++) {
				String name = String.format("storageDirectories%d", l);
				editor.putString(name, masterStorageDirectoryList.get(l));
			}

			editor.commit();
		}
	}

	/**
	 * The master storage directory list.
	 */
	static private ArrayList<String> masterStorageDirectoryList = null;

	/**
	 * Replaces the cached list with entries read from storageDirectories0 upwards. The loop stops
	 * at the first missing or empty key, so a gap in the numbering hides every entry after it.
	 */
	private static void fillMasterStorageDirectoryList(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		masterStorageDirectoryList = new ArrayList<String>();

		for (int l = 0;; l++) {
			String name = String.format("storageDirectories%d", l);
			String found = prefs.getString(name, "");
			if (found.length() > 0) {
				masterStorageDirectoryList.add(found);
			} else {
				break;
			}
		}
	}

	private static void logMasterStorageDirectoryList() {
	}

	/**
	 * Synchronized on the class. Both private list helpers run only through this method, so the
	 * shared list is built and merged under one lock. The cached list itself is returned, so any
	 * change a caller makes also changes the cache.
	 */
	public static synchronized ArrayList<String> getMasterStorageDirectoryList(
			Context context, String[] fromMediaScanner) {

		if (fromMediaScanner != null)
			Prefs.refreshMasterStorageDirectoryList(context, fromMediaScanner);

		if (masterStorageDirectoryList == null) {
			fillMasterStorageDirectoryList(context);
		}

		Prefs.logMasterStorageDirectoryList();

		return masterStorageDirectoryList;
	}

	/**
	 * For logging prefs
	 */

	public static String logBoolPref(Context context, String prefName) {
		// Produces a line such as "\n  callvibrate:\tOn". A key that was never set reports Off.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean boolValue = prefs.getBoolean(prefName, false);
		String result = "\n  " + prefName + ":\t" + (boolValue ? "On" : "Off");
		return result;
	}

	public static String logStringPref(Context context, String prefName) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A missing key prints as the literal text null, which cannot be told apart from a stored
		// string "null".
		String strValue = prefs.getString(prefName, "null");
		String result = "\n  " + prefName + ":\t" + strValue;
		return result;
	}

	/**
	 * Return a log string that describes all prefs and system volumes
	 */
	public static String logPrefsString(Context context) {

		// Concatenates one line per listed preference, then current and maximum levels for the
		// notification, ring and system streams. The result is meant only for display or logs.
		String logString = "\nRingo settings: ";

		logString += logBoolPref(context, "announceCalls");
		logString += logBoolPref(context, "announceTexts");
		logString += logBoolPref(context, "readTexts");
		logString += logBoolPref(context, "callvibrate");
		logString += logBoolPref(context, "escalatingRing");
		logString += logBoolPref(context, "vibrateThenRing");
		logString += logBoolPref(context, "notifyinstatusbar");
		logString += logBoolPref(context, "SMSPopup");
		logString += logBoolPref(context, "powerup");
		logString += logBoolPref(context, "hideBody");
		logString += logBoolPref(context, "textvibrate");
		logString += logStringPref(context, "vibemode");
		logString += logBoolPref(context, "hasColoredLed");
		logString += logStringPref(context, "ledcolour");
		logString += logBoolPref(context, "flashWithLed");
		logString += logBoolPref(context, "notifyOnCall");
		logString += logStringPref(context, "nagtime");
		logString += logStringPref(context, "playtime");

		logString += "\n\nSystem settings: ";

		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		logString += String
				.format("\nNotification volume %d / %d",
						audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
						audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
		logString += String
				.format("\nRinger volume %d / %d",
						audioManager.getStreamVolume(AudioManager.STREAM_RING),
						audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
		logString += String
				.format("\nSystem volume %d / %d",
						audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM),
						audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));

		logString += "\n\n";

		return logString;
	}

	//
	// Record recent history
	//

	static public class HistoryRecord {
		// the following are indices into mParts:
		public static final int SENDER = 0;
		/**
		 * Each constant is a slot in mParts, and getHistoryText joins the slots in this index
		 * order.
		 */
		public static final int SENDER_LOOKUP = 1;
		public static final int TONE_LOOKUP = 2;
		public static final int TONE_ERROR = 3;
		public static final int ANNOUNCEMENT = 4;
		public static final int NUM_PARTS = 5;

		/**
		 * Holds NUM_PARTS entries. A null entry means that part was not recorded.
		 */
		public String[] mParts;

		public HistoryRecord() {
			mParts = new String[NUM_PARTS];
		}

		// wipe out the history
		public void clear() {
			// Resets every slot to null, which makes getHistoryText return its fixed fallback
			// message.
			for (int p = 0; p < NUM_PARTS; p++) {
				mParts[p] = null;
			}
		}

		// insert history item after the already inserted sender
		public void addHistory(boolean doHistory, int what, String text) {
			// Nothing is recorded when doHistory is false. A SENDER entry starts a new record, and
			// a part that already holds text is not overwritten by later calls.
			if (doHistory) {
				// new sender, throw away old history
				if (what == SENDER)
					clear();
				if (mHistory.mParts[what] == null)
					mHistory.mParts[what] = text;
			}
		}

		// get the history as a string
		public String getHistoryText() {
			// Parts are appended with no separator, so any spacing must already be inside the
			// stored texts. If every part is null, or all are empty, the fixed fallback message is
			// returned.
			String historyText = "";

			for (int p = 0; p < NUM_PARTS; p++) {
				if (mParts[p] != null)
					historyText += mParts[p];
			}
			if (historyText.length() == 0) {
				historyText = "You haven't received any messages recently.";
			}

			return historyText;
		}
	}

	// the most recent history
	static public HistoryRecord mHistory = new HistoryRecord();

	/**
	 * Turn off the vibrate option in we're in silent mode
	 * 
	 * @param context
	 */
	static public void fixDeviceVibrateSettings(Context context) {

		// Makes the system vibrate settings follow the ringer mode. Silent turns both vibrate
		// types off, vibrate turns both on, and normal mode applies the app's callvibrate and
		// textvibrate prefs. Any other mode leaves the settings untouched.
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();

		if (ringerMode == AudioManager.RINGER_MODE_SILENT) {

			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
					AudioManager.VIBRATE_SETTING_OFF);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
					AudioManager.VIBRATE_SETTING_OFF);

		} else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
					AudioManager.VIBRATE_SETTING_ON);
			audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
					AudioManager.VIBRATE_SETTING_ON);

		} else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {

			// follow Ringo's own vibrate prefs

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			// Both prefs default to false, so vibration is switched off for a type whose pref was
			// never set.
			Boolean callvibe = prefs.getBoolean("callvibrate", false);
			Boolean textvibe = prefs.getBoolean("textvibrate", false);

			if (!callvibe) {
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
						AudioManager.VIBRATE_SETTING_OFF);
			} else {
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
						AudioManager.VIBRATE_SETTING_ON);
			}

			if (!textvibe) {
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
						AudioManager.VIBRATE_SETTING_OFF);
			} else {
				audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
						AudioManager.VIBRATE_SETTING_ON);
			}

		}
	}

	/**
	 * Play a vibrate pattern
	 */
	static void previewCallVibrate(Context context) {
		// The repeat index of -1 plays the pattern once instead of looping it.
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(defaultRingPattern, -1);
	}

	/**
	 * Show a preview notification
	 */
	static void previewNotification(Context context, String sender, String previewType) {
		// Starts a service through an implicit action. restrictedPreviewType is added only when
		// non-null, so a receiver sees a missing extra rather than a null value.
		EPLog.d(TAG,"previewNotification");
		
		Intent startServiceIntent = new Intent("com.zallalix.ringopro.SHOW_SYSTEM_SMS_STYLE_NOTIFICATION");
		startServiceIntent.putExtra("isPreview", true);
		if (previewType != null) {
			startServiceIntent.putExtra("restrictedPreviewType", previewType);
		}

		startServiceIntent.putExtra("sender", sender);
		// The resource id of the app name serves as a fixed notification id, which lets
		// stopPreviewNotification target the same preview.
		startServiceIntent.putExtra("notificationId", R.string.app_name);
		context.startService(startServiceIntent);
		
	}
	
	/**
	 * Show a preview popup notification
	 */
	static void previewPopupNotification(Context context, String sender, String previewType) {
		// FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity. The body
		// is left empty and the message type is fixed to sms, because only the sender is shown.
		Intent startIntent = new Intent("com.zallalix.ringopro.SHOW_NOTIFICATION");
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startIntent.putExtra("sender", sender);
		startIntent.putExtra("body", "");
		startIntent.putExtra("messageType", "sms");
		startIntent.putExtra("messageArrivalDate", System.currentTimeMillis());
		startIntent.putExtra("isNag", false);
		// The id is the current time in milliseconds cast down to int, so each preview gets a
		// different id.
		startIntent.putExtra("notificationId", (int)System.currentTimeMillis());
		context.startActivity(startIntent);
	}
	
	/**
	 * Cancel the preview notification
	 */
	static void stopPreviewNotification(Context context) {
		// Sends isPreview so the service can treat the cancel as applying to the preview rather
		// than to a real message notification.
		EPLog.d(TAG,"stopPreviewNotification");
		Intent startServiceIntent = new Intent("com.zallalix.ringopro.CANCEL_SMS_NOTIFICATION");
		startServiceIntent.putExtra("isPreview", true);
		context.startService(startServiceIntent);
		
	}	
	

	//
	// Has colored led gets it's own preference
	//

	public static boolean getHasColoredLed(Context context) {
		return getBooleanPref(context, "hasColoredLed");
	}

	public static void setHasColoredLed(Context context, Boolean hasColoredLed) {
		setBooleanPref(context, "hasColoredLed", hasColoredLed);
	}

	//
	// LED color constants
	//

	public static int getRgbForColourChoice(Context context, int colourChoice) {
		// Maps a choice to a colour index. Choice 1 gives index 0, choice 0 uses the stored
		// ledcolour, and any other choice n gives n - 1. For example, choice 3 gives index 2.
		int rgbColour;

		int ColourIndex;

		if (colourChoice == 1) {
			ColourIndex = 0; // ColourBlack
		} else if (colourChoice == 0) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String colourS = prefs.getString("ledcolour", "0");
			// Integer.valueOf throws NumberFormatException if the stored ledcolour is not a
			// decimal integer.
			ColourIndex = Integer.valueOf(colourS);
		} else {
			ColourIndex = colourChoice - 1;
		}

		switch (ColourIndex) {
		case 0:
			rgbColour = 0xFF000000;
			break;
		case 1:
			rgbColour = 0xFF00FF00;
			break;
		case 2:
			rgbColour = 0xFFFF0000;
			break;
		case 3:
			rgbColour = 0xFF0000FF;
			break;
		case 4:
			rgbColour = 0xFFFF00FF;
			break;
		case 5:
			rgbColour = 0xFFFFFF00;
			break;
		case 6:
			rgbColour = 0xFF2AD5D5;
			break;
		// An index outside 0 to 6, including negative values, falls back to the same colour as
		// index 2.
		default:
			rgbColour = 0xFFFF0000;
		}

		return rgbColour;
	}

	//
	// sound pref
	//

	public static Uri getSmsTonePref(Context context) {
		// A stored empty string returns null. A missing key or the value "none" returns the
		// default notification ringtone from Utils. Any other value is parsed as a Uri.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		Uri result = null;
		String uriString = prefs.getString("ringtoneUri", "none");

		if (uriString != null && uriString.compareTo("") != 0) {
			if (uriString.compareTo("none") == 0) {
				result = Utils.getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				result = Uri.parse(uriString);
			}
		}

		return result;
	}

	static void setSmsTonePref(Context context, Uri ringtoneUri) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// A null Uri is saved as an empty string, which getSmsTonePref turns back into null, so
		// the two methods round-trip a null choice.
		String uriString = "";

		if (ringtoneUri != null)
			uriString = ringtoneUri.toString();

		editor.putString("ringtoneUri", uriString);
		editor.commit();
	}

	//
	// Superceded pref
	//

	public static boolean getHasBeenSupercededPref(Context context) {
		return getBooleanPref(context, "hasBeenSuperceded");
	}

	public static void setHasBeenSupercededPref(Context context,
			Boolean hasBeenSuperceded) {
		setBooleanPref(context, "hasBeenSuperceded", hasBeenSuperceded);
	}

	//
	// Silent sms reminder
	//

	public static boolean getSilentSmsReminderPref(Context context) {
		return getBooleanPref(context, "silentSmsReminder");
	}

	public static void setSilentSmsReminderPref(Context context,
			Boolean silentSmsReminder) {
		setBooleanPref(context, "silentSmsReminder", silentSmsReminder);
	}

	//
	// Copied initial sounds
	//

	public static boolean getCopiedInitialTonesPref(Context context) {
		return getBooleanPref(context, "copiedInitialTones");
	}

	public static void setCopiedInitialTonesPref(Context context,
			Boolean copiedInitialTones) {
		setBooleanPref(context, "copiedInitialTones", copiedInitialTones);
	}

	//
	// Did we automatically upgrade from RingO Lite to RingO Pro prefs, so
	// we don't repeat?
	//

	public static void setUpgradedLiteToProPref(Context context, Boolean value) {
		setBooleanPref(context, "upgradedLiteToPro", value);
	}

	public static boolean getUpgradedLiteToProPref(Context context) {
		return getBooleanPref(context, "upgradedLiteToPro");
	}

	public static void upgradePrefs(Activity activity) {
		// Asks the other package to supply each listed setting with its declared type, then tells
		// it that it has been superseded. upgradeLiteToPro runs this once, guarded by the
		// upgradedLiteToPro flag.
		PreferenceWorker worker = new PreferenceWorker();

		// request these prefs from the friend app
		worker.requestPreference(activity, "ringtoneUri", "String",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "notifyinstatusbar", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "SMSPopup", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "silentSmsReminder", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "callvibrate", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "textvibrate", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "vibemode", "String",
				"com.zallalix.ringo");

		worker.requestPreference(activity, "hasColoredLed", "boolean",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "ledcolour", "String",
				"com.zallalix.ringo");
		worker.requestPreference(activity, "flashWithLed", "boolean",
				"com.zallalix.ringo");

		worker.requestPreference(activity, "nagtime", "String",
				"com.zallalix.ringo");

		// Sent after all the requests, so the other package is marked as superseded only once the
		// settings have been requested.
		worker.sendPreference(activity, "hasBeenSuperceded", true,
				"com.zallalix.ringo");
	}

	//
	// Using the escalating ring ?
	//

	public static boolean getEscalatingRingPref(Context context) {
		return getBooleanPref(context, "escalatingRing");
	}

	public static void setEscalatingRingPref(Context context,
			Boolean escalatingRing) {
		setBooleanPref(context, "escalatingRing", escalatingRing);
	}

	//
	// Vibrate then ring ?
	//

	public static boolean getVibrateThenRingPref(Context context) {
		return getBooleanPref(context, "vibrateThenRing");
	}

	public static void setVibrateThenRingPref(Context context,
			Boolean vibrateThenRing) {
		setBooleanPref(context, "vibrateThenRing", vibrateThenRing);
	}

	//
	// Generic boolean prefs
	//

	public static boolean getBooleanPref(Context context, String tag) {
		// Every boolean pref read through here defaults to false when the key is absent.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean result = prefs.getBoolean(tag, false);

		return result;
	}

	public static void setBooleanPref(Context context, String tag, Boolean flag) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(tag, flag);
		editor.commit();
	}

	//
	// Unlocked Pro ?
	//

	public static boolean getIsUnlockedPref(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean result = prefs.getBoolean("isUnlocked", false);
		return result;
	}

	/**
	 * Also records the current build number and updates the in-memory expiry flag straight away,
	 * so isExpired changes without waiting for checkForExpiry.
	 */
	public static void setIsUnlockedPref(Context context, Boolean flag) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isUnlocked", flag);
		editor.putInt("unlockVersion", getBuildNumber(context));
		editor.commit();
		mExpired = !flag;
	}

	
	//
	// Time of last speech SMS
	//

	public static boolean anySpeechFlags(Context context) {

		// True if any one of the three speech options is on. All three default to false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return ( prefs.getBoolean("readTexts", false) ||
				prefs.getBoolean("announceTexts", false) ||
				prefs.getBoolean("announceCalls", false));
	}
	
	/**
	 * A stored -1 means never nag. A missing key reads as 0, which is already past, so the nag is
	 * due immediately until a time is stored.
	 */
	public static boolean isNextSpeechNagDue(Context context) {
		boolean result = false;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long speechNag = prefs.getLong("speechNag", 0);
		if (speechNag != -1) {
			long now = System.currentTimeMillis();
			if (speechNag < now) {
				result = true;
			}
		}

		return result;
	}

	/** if -1 then nag NEVER */
	public static void setNextSpeechNagDelay(Context context, long nagDelay) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		// A positive delay stores an absolute due time; for example, 86400000 makes the nag due
		// one day from now. A delay of -1 stores never. Zero and any other negative delay remove
		// the key, which makes the nag due at once.
		if (nagDelay > 0) {
			// at nextNagTime
			long nextNagTime = System.currentTimeMillis() + nagDelay;
			editor.putLong("speechNag", nextNagTime);
		} else if (nagDelay == -1) {
			// never nag
			editor.putLong("speechNag", -1);
		} else {
			// remove pref, set time later
			editor.remove("speechNag");
		}
		editor.commit();
	}

	//
	// Media usage : when did we turn on?
	//

	public static long getInitialiseMediaUsagePref(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long result = prefs.getLong("initialiseMediaUsage", 0);

		return result;
	}

	public static void setInitialiseMediaUsagePref(Context context, long millis) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("initialiseMediaUsage", millis);
		editor.commit();
	}

	//
	// Session Log
	//

	// selective or routine logging of watchdog status
	static public void setMediaWatchdogStatus(Context context,
			String interesting, String routine) {
		// Each non-null message is stored with a local timestamp prefix. A null argument leaves
		// that key's previous value as it was, and both changes are written in one commit.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		if (interesting != null) {
			Date date = new Date();

			String saveable = date.toLocaleString() + " : " + interesting;

			editor.putString("mediaWatchdogStatusInteresting", saveable);
		}

		if (routine != null) {
			Date date = new Date();

			String saveable = date.toLocaleString() + " : " + routine;

			editor.putString("mediaWatchdogStatusRoutine", saveable);
		}

		editor.commit();
	}

	/**
	 * Returns one copy when both stored values are identical, including both empty. It returns
	 * only the routine text when the interesting one is empty, and otherwise both joined by a
	 * newline.
	 */
	static public String getMediaWatchdogStatus(Context context) {
		String interesting = getMediaWatchdogStatusInteresting(context);
		String routine = getMediaWatchdogStatusRoutine(context);

		String complete = interesting;

		if (!interesting.equals(routine)) {
			if (interesting.length() == 0)
				complete = routine;
			else
				complete = interesting + "\n" + routine;
		}

		return complete;

	}

	static public String getMediaWatchdogStatusInteresting(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String result = prefs.getString("mediaWatchdogStatusInteresting", "");

		return result;
	}

	static public String getMediaWatchdogStatusRoutine(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String result = prefs.getString("mediaWatchdogStatusRoutine", "");

		return result;
	}

	//
	// Misc
	//

	public static long getTrialStartPref(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		long result = prefs.getLong("trialStart", 0);

		return result;
	}

	public static void setTrialStartPref(Context context, long value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("trialStart", value);
		editor.commit();
	}

	/**
	 * 7 × 24 × 60 × 60 × 1000 = 604800000 ms, seven days. The product still fits in an int before
	 * it is widened to long.
	 */
	public static long trialLength() {
		return 7 * 24 * 60 * 60 * 1000;
	}

	/**
	 * Must run before isExpired is relied on, since that method only returns the flag set here.
	 * isFreeBuild currently returns true, so this call stores the unlocked pref and leaves the app
	 * unexpired.
	 */
	public static void checkForExpiry(Context context) {
		if (isFreeBuild()) {
			setIsUnlockedPref(context, true);
			mExpired = false;
		} else {
			// if the app has been unlocked then it's all good
			if (getIsUnlockedPref(context)) {
				mExpired = false;
			} else {
				// if the start time is 0 then set the start time to the
				// current time, otherwise grab the time from the prefs file
				long trialStart = getTrialStartPref(context);

				// The first check of a locked build stamps the trial start, so the seven days are
				// counted from that first check rather than from installation.
				if (trialStart < 1) {
					trialStart = System.currentTimeMillis();
					setTrialStartPref(context, trialStart);
				}

				long timeInTrial = System.currentTimeMillis() - trialStart;

				// A negative elapsed time, where the clock is now before the stored start, also
				// counts as expired.
				if ((timeInTrial < 0) || (timeInTrial > trialLength())) {
					mExpired = true;
				} else {
					mExpired = false;
				}
			}
		}
	}

	/**
	 * Integer division truncates. A start 2.5 days ago leaves 4.5 days, reported as 4. A start
	 * that was never stored reads as 0, which gives a large elapsed time and a result clamped to
	 * 0.
	 */
	public static long daysRemainingInTrial(Context context) {
		long trialStart = getTrialStartPref(context);
		long delta = System.currentTimeMillis() - trialStart;
		long deltaDays = (trialLength() - delta) / (24 * 60 * 60 * 1000);
		if (deltaDays < 0)
			deltaDays = 0;

		return deltaDays;
	}

	public static boolean isExpired(Context c) {
		return mExpired;
	}

	/**
	 * Compares against a fixed code, ignoring case. A null code throws NullPointerException.
	 */
	public static boolean isGoodUnlockCode(Context c, String code) {
		boolean result = ( code.compareToIgnoreCase("051281") == 0);
		return result;
	}

	/**
	 * Returns true unconditionally, so every branch above that depends on it takes the free-build
	 * path.
	 */
	public static boolean isFreeBuild() {
		boolean result = true;

		return result;
	}

	public static boolean isMarketplaceBuild() {
        boolean result = true;

		return result;
	}

	//
	// Information for the About dialog
	//

	public static String getTrialStatusString(Context context) {
        // isMarketplaceBuild returns true, so this returns an empty string before any trial check.
        // Below it, the checks run in order: free, expired, unlocked, then days left.
        if ( Prefs.isMarketplaceBuild() )
            return "" ;

		String trialString = "";

		if (isFreeBuild()) {
			trialString = "Free version";
		} else if (isExpired(context)) {
			trialString = "Your free trial has expired";
		}

		else if (getIsUnlockedPref(context)) {
			trialString = "Unlocked";
		} else {
			long daysRemaining = daysRemainingInTrial(context);
			trialString = "Your free trial has " + daysRemaining
					+ " days remaining";
		}

		return trialString;
	}

	public static String getVendorNameFromModuleDescription() {
		String vendorName = "ep";
		return vendorName;
	}

	public static String getVendorUrlFromModuleDescription() {
		String vendorUrl = "http://vendor.example";
		return vendorUrl;
	}

	/**
	 * Falls back to an empty string if the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			EPLog.e("getVersionName", "Package name not found", e);
		}
		return versionName;
	}

	/**
	 * Falls back to 0 if the package lookup fails. setIsUnlockedPref stores this value as
	 * unlockVersion.
	 */
	public static int getBuildNumber(Context context) {
		int buildNumber = 0;

		try {
			PackageInfo info;
			info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			buildNumber = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			EPLog.e("getBuildNumber", "Package name not found", e);
		}
		return buildNumber;
	}

	/**
	 * The flag is set only after both copy steps have been called, so an exception in either one
	 * leaves it unset and the upgrade is tried again on the next call.
	 */
	public static void upgradeLiteToPro(Activity activity) {
		if (!Prefs.getUpgradedLiteToProPref(activity)) {
			FriendSettingsWrapper.upgradeLiteToPro(activity);

			// copy deprecated prefs
			upgradePrefs(activity);

			Prefs.setUpgradedLiteToProPref(activity, true);
		}
	}

	/**
	 * After an upgrade, a hasColoredLed value already stored is kept, and only a missing one is
	 * derived from the device model. Without the upgrade flag the pref is forced to false,
	 * overwriting any stored value.
	 */
	public static void fixUpLedFlags(Context context) {
		// set a sensible default for the led
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (getUpgradedLiteToProPref(context)) {
			if (!prefs.contains("hasColoredLed")) {
				// preference does not exist, choose a sensible value and set
				// it.
				boolean hasMulticolor = !Utils.modelHasNoColourLedSupport(context);
				setHasColoredLed(context, hasMulticolor);
			}
		} else {
			// otherwise assume no multi-color led
			setHasColoredLed(context, false);
		}
	}

}
