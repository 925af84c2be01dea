/*
 * Static helpers with no state of their own apart from constant lists. They keep the tone
 * conventions: pickers give null for silence and storage keeps "", and settings default uris are
 * told apart from actual tones. Other helpers name tones, map between media store content uris and
 * file uris, and find storage roots and whether the one holding a file is mounted. The rest read
 * call state and the newest inbox message, test device and app facts, load scaled contact photos,
 * and show small prompts. Tone-loss diagnostics are logged under TAG_LOSING.
 */
package com.zallalix.ringopro;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class Utils {

	static final String TAG = "Utils";
	// EPLog also writes this tag to its file, for the media watchdog log
	static final String TAG_LOSING = "UtilsLosingTones";

	/**
	 * inboxTop chooses between the MMS and SMS inboxes by message type.
	 */
	public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
	public static final Uri MMS_INBOX_CONTENT_URI = Uri.withAppendedPath(MMS_CONTENT_URI, "inbox");
	private static final Uri SMS_INBOX_CONTENT_URI = Uri.parse("content://sms/inbox");

	// 0 for the own-market build
	static int mVendor = 0;

	/**
	 * hasNoLedSupport compares Build.MODEL against these exact strings.
	 */
	private static final String[] NO_LED_MODELS = { "GT-I9000", "GT-I9100", "Nexus S" };

	public interface SpeechFinishedListener {
		void onSpeechFinished();
	}

	// longest first, so a folder inside another storage root matches before that root
	static class StringLengthComparator implements Comparator<String> {
		public int compare(String a, String b) {
			return b.length() - a.length();
		}
	}

	//
	// Silence: pickers give null, a stored silent tone is ""
	//

	public static Uri getSilentToneUri() {
		// An empty uri string is how a silent tone is stored; uriForSilence tests for it.
		return Uri.parse("");
	}

	public static Uri MakeSilentUriConcrete(Uri uri) {
		// A null from a picker becomes the stored empty uri; every other uri passes unchanged.
		return uri == null ? getSilentToneUri() : uri;
	}

	public static Uri MakeSilentUriAbstract(Uri uri) {
		// The reverse mapping: an empty uri becomes null, and null stays null.
		return uri != null && uri.toString().length() == 0 ? null : uri;
	}

	public static boolean uriForSilence(Context context, String uriString) {
		// The context is not used. uriString must not be null, since length() would throw.
		return uriString.length() == 0;
	}

	//
	// Defaults
	//

	public static Uri getDefaultRingtoneUri(int type) {
		// Returns the settings uri that follows the user's current choice, not a particular tone.
		return RingtoneManager.getDefaultUri(type);
	}

	public static boolean isDefaultRingtone(Uri uri) {
		// A null uri is not a default.
		return uri != null && RingtoneManager.isDefault(uri);
	}

	public static boolean uriForDefault(String uriString) {
		return isDefaultRingtone(Uri.parse(uriString));
	}

	public static Uri getActualDefaultRingtoneUri(Context context, int type) {
		// Resolves to the tone actually chosen in the system settings.
		return RingtoneManager.getActualDefaultRingtoneUri(context, type);
	}

	public static void setActualDefaultRingtone(Context context, Uri uri) {
		// A stored empty uri is turned back into null before it reaches the system.
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, MakeSilentUriAbstract(uri));
	}

	public static void setDefaultRingtoneUsage(Context context, Uri uri) {
		// Records the normalised uri under the default-ringtone usage type; a null uri is recorded
		// as "".
		MediaUsageTable.putUsage(context, MediaUsageTable.TYPE_DEFAULT_RINGTONE, null, normaliseDefaultRingtoneUriString(uri));
	}

	// newer systems keep the phone's ringtone as a media uri with "?title=..." added
	public static String normaliseDefaultRingtoneUriString(Uri uri) {
		// Only media content uris lose their query; other uris are kept as they are.
		if (uri == null)
			return "";
		if (isMediaContentUri(uri))
			return uri.buildUpon().clearQuery().build().toString();
		return uri.toString();
	}

	//
	// Titles
	//

	public static String titleForRingtone(Context context, Uri uri, boolean isNotification, boolean showDefaultsTone) {
		// A null or empty uri means silence.
		if (uri == null || uri.toString().length() == 0)
			return "Silent";
		if (isDefaultRingtone(uri)) {
			String title = isNotification ? "Default SMS Tone" : "Default Ringtone";
			if (showDefaultsTone) {
				// For SMS the app's own tone setting is used; for calls, the system's ringtone.
				Uri actual = isNotification ? Prefs.getSmsTonePref(context)
						: getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
				// If that is still a settings default uri, the system's notification tone is shown
				// instead.
				if (isDefaultRingtone(actual))
					actual = getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
				// The recursive call passes false, so the nesting goes at most one level deep.
				title += " (" + titleForRingtone(context, actual, isNotification, false) + ")";
			}
			return title;
		}
		// A tone that cannot be loaded, or has an empty title, is shown as "Unknown".
		EPRingtone ringtone = getRingtoneSafe(context, uri);
		String title = ringtone != null ? ringtone.getTitle(context) : null;
		return title == null || title.length() == 0 ? "Unknown" : title;
	}

	// a contact's ringtone of null is the phone's default ringtone; a null SMS tone is silent
	public static String titleForRingtoneUri(Context context, Uri uri, int type, boolean showDefaultsTone) {
		if (uri == null && type == RingtoneManager.TYPE_RINGTONE)
			uri = getDefaultRingtoneUri(type);
		// Only TYPE_NOTIFICATION selects SMS wording; every other type is titled as a ringtone.
		return titleForRingtone(context, uri, type == RingtoneManager.TYPE_NOTIFICATION, showDefaultsTone);
	}

	//
	// Media store
	//

	public static boolean isMediaContentUri(Uri uri) {
		// True only for content uris of the media store; file uris and other providers give false.
		return uri != null && "content".equals(uri.getScheme()) && MediaStore.AUTHORITY.equals(uri.getAuthority());
	}

	public static EPRingtone getRingtoneSafe(Context context, Uri uri) {
		try {
			return EPRingtone.getRingtone(context, uri);
		} catch (Exception e) {
			EPLog.e(TAG, "getRingtoneSafe failed for " + uri, e);
			return null;
		}
	}

	public static void markToneAs(Context context, Uri uri, String column) {
		// Non-media uris are skipped, and a failed update is only logged.
		if (!isMediaContentUri(uri))
			return;
		ContentValues values = new ContentValues();
		values.put(column, 1);
		try {
			context.getContentResolver().update(uri, values, null, null);
		} catch (Exception e) {
			EPLog.e(TAG_LOSING, "markToneAs " + column + " failed for " + uri, e);
		}
	}

	public static boolean toneMarkedAs(Context context, Uri uri, String column) {
		boolean marked = false;
		if (isMediaContentUri(uri)) {
			Cursor c = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (c != null) {
				// True only when the first row's column holds 1; a missing row or a null cursor
				// gives false.
				marked = c.moveToFirst() && c.getInt(0) == 1;
				c.close();
			}
		}
		return marked;
	}

	// the file uri of a media content uri whose file exists, else null
	public static Uri getFileUriForContentUri(Context context, Uri contentUri) {
		ContentValues values = new ContentValues();
		// FILE_URI is filled in only when the lookup succeeds.
		if (getValuesForExistingContentUri(context, contentUri, values))
			return Uri.parse(values.getAsString(MediaUsageTable.FILE_URI));
		return null;
	}

	public static boolean getValuesForExistingContentUri(Context context, Uri contentUri, ContentValues values) {
		if (!isMediaContentUri(contentUri))
			return false;
		boolean exists = false;
		String[] cols = { MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM };
		Cursor c = context.getContentResolver().query(contentUri, cols, null, null, null);
		if (c != null) {
			// No row or a null DATA column gives false without any log line.
			if (c.moveToFirst() && !c.isNull(0)) {
				File file = new File(c.getString(0));
				exists = file.exists();
				if (exists) {
					// The path is stored in file uri form, next to the title, artist and album.
					values.put(MediaUsageTable.FILE_URI, Uri.fromFile(file).toString());
					values.put(MediaUsageTable.TITLE, c.getString(1));
					values.put(MediaUsageTable.ARTIST, c.getString(2));
					values.put(MediaUsageTable.ALBUM, c.getString(3));
				} else {
					EPLog.i(TAG_LOSING, "content uri " + contentUri + " has file " + file + " which does not exist");
				}
			}
			c.close();
		}
		return exists;
	}

	public static Uri getContentUriForFileUri(Context context, Uri fileUri, Uri table) {
		Uri result = null;
		Cursor c = context.getContentResolver().query(table, new String[] { MediaStore.Audio.Media._ID },
				MediaStore.Audio.Media.DATA + " = ?", new String[] { fileUri.getPath() }, null);
		if (c != null) {
			if (c.moveToFirst())
				result = ContentUris.withAppendedId(table, c.getLong(0));
			c.close();
		}
		EPLog.d(TAG_LOSING, "getContentUriForFileUri " + fileUri + " in " + table + " gives " + result);
		return result;
	}

	// for a file a picker returned: its media uri, looked up by path or canonical path, else the file uri itself
	public static Uri getContentUriForFileUriLoose(Context context, Uri fileUri) {
		String canonical = fileUri.getPath();
		try {
			// The canonical path resolves links and relative parts; on an IOException the raw path
			// is kept.
			canonical = new File(canonical).getCanonicalPath();
		} catch (IOException e) {
		}
		// The external table is tried before the internal one.
		for (Uri table : new Uri[] { MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.INTERNAL_CONTENT_URI }) {
			Uri result = getContentUriForFileUri(context, fileUri, table);
			// The second lookup runs only when the canonical path differs, for example a file
			// reached through a symlinked folder.
			if (result == null && !canonical.equals(fileUri.getPath()))
				result = getContentUriForFileUri(context, Uri.fromFile(new File(canonical)), table);
			if (result != null)
				return result;
		}
		// With no match in either table, the file uri itself is returned.
		return fileUri;
	}

	public static Uri oldgetContentUriForFileUri(Context context, Uri fileUri) {
		// The table is chosen by whether the file sits under the system root.
		return getContentUriForFileUri(context, fileUri, fileUriIsInternal(fileUri.toString())
				? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	}

	public static boolean canonicalFileExists(String fileUri) {
		try {
			// The path's links are resolved before the existence check; an IOException gives
			// false.
			return new File(Uri.parse(fileUri).getPath()).getCanonicalFile().exists();
		} catch (IOException e) {
			EPLog.e(TAG_LOSING, "canonicalFileExists failed for " + fileUri, e);
			return false;
		}
	}

	// the phone's own tones are on the system partition, the rest is on storage that can go away
	public static boolean fileUriIsInternal(String fileUri) {
		// The trailing "/" stops a root such as "/system" from matching "/systemx/a.ogg".
		return Uri.parse(fileUri).getPath().startsWith(Environment.getRootDirectory().getPath() + "/");
	}

	// the system picker fails on an existing uri that is not a content uri
	public static boolean extraForExistingUriNotContentScheme(Intent intent) {
		Uri existing = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
		// A missing extra gives false.
		return existing != null && !"content".equals(existing.getScheme());
	}

	public static void logRingtone(Context context, Uri uri) {
		ContentValues values = new ContentValues();
		if (getValuesForExistingContentUri(context, uri, values))
			EPLog.i(TAG_LOSING, "tone " + uri + " is \"" + values.getAsString(MediaUsageTable.TITLE) + "\" in " + values.getAsString(MediaUsageTable.FILE_URI));
		else
			EPLog.i(TAG_LOSING, "tone " + uri + " has no existing media file");
	}

	//
	// Storage
	//

	// the roots of the shared storage volumes, added to the kept list of roots
	public static String[] getStorageDirectories(Context context) {
		ArrayList<String> roots = new ArrayList<String>();
		// The primary external storage root always comes first.
		roots.add(Environment.getExternalStorageDirectory().getPath());
		for (File dir : context.getExternalFilesDirs(null)) {
			if (dir != null) {
				String path = dir.getPath();
				int i = path.indexOf("/Android/data/");
				// Cuts an app's files folder back to its volume root, e.g.
				// "/storage/X/Android/data/pkg/files" gives "/storage/X". A path without that part
				// is kept whole.
				String root = i > 0 ? path.substring(0, i) : path;
				// Keeps each root once, so the primary root is not added twice.
				if (!roots.contains(root))
					roots.add(root);
			}
		}
		String[] result = roots.toArray(new String[roots.size()]);
		EPLog.i(TAG_LOSING, "getStorageDirectories " + Arrays.toString(result));
		Prefs.getMasterStorageDirectoryList(context, result);
		return result;
	}

	public static boolean isSDCardContainingFileMounted(Context context, String fileUri) {
		String path = Uri.parse(fileUri).getPath();
		for (String root : Prefs.getMasterStorageDirectoryList(context, null)) {
			// The first root in the stored list that prefixes the path decides. The added "/"
			// stops root "/mnt/sdcard" from claiming "/mnt/sdcard2/a.mp3".
			if (path.startsWith(root + "/")) {
				String state = Environment.getStorageState(new File(root));
				EPLog.i(TAG_LOSING, "file " + path + " is on " + root + " which is " + state);
				// Read-only mounts count as mounted; every other state gives false.
				return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
			}
		}
		EPLog.i(TAG_LOSING, "file " + path + " is on no known storage");
		return false;
	}

	public static void logMountedVolumes(Context context) {
		for (String root : Prefs.getMasterStorageDirectoryList(context, null))
			EPLog.i(TAG_LOSING, "volume " + root + " is " + Environment.getStorageState(new File(root)));
	}

	public static File getExternalFilesDir(Context context, String type) {
		return context.getExternalFilesDir(type);
	}

	public static void copyFileEnd(File in, File out, int max) {
		RandomAccessFile input = null;
		FileOutputStream output = null;
		try {
			input = new RandomAccessFile(in, "r");
			// Copies only the last max bytes. Example: a 100000 byte file with max 65536 starts at
			// offset 34464; a file shorter than max is copied whole.
			input.seek(Math.max(0, input.length() - max));
			output = new FileOutputStream(out);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at the end of the file, which ends the loop.
			while ((n = input.read(buffer)) > 0)
				output.write(buffer, 0, n);
		} catch (IOException e) {
			EPLog.e(TAG, "copyFileEnd failed", e);
		} finally {
			// Both files are closed; a failure while closing is ignored.
			try {
				if (input != null)
					input.close();
				if (output != null)
					output.close();
			} catch (IOException e) {
			}
		}
	}

	//
	// Telephony
	//

	private static int callState(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
	}

	public static boolean callIsUp(Context context) {
		// Both ringing and off-hook count as a call being up.
		return callState(context) != TelephonyManager.CALL_STATE_IDLE;
	}

	public static boolean callIsRinging(Context context) {
		return callState(context) == TelephonyManager.CALL_STATE_RINGING;
	}

	public static boolean callIsUpNotRinging(Context context) {
		// Off-hook only: a call is in progress and not just ringing.
		return callState(context) == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	// column of the newest message in the sms or mms inbox, or null
	private static String inboxTop(Context context, String messageType, String column) {
		Uri inbox = "mms".equals(messageType) ? MMS_INBOX_CONTENT_URI : SMS_INBOX_CONTENT_URI;
		String result = null;
		// Sorted newest first, so the first row is the top message.
		Cursor c = context.getContentResolver().query(inbox, new String[] { column }, null, null, "date DESC");
		if (c != null) {
			if (c.moveToFirst())
				result = c.getString(0);
			c.close();
		}
		return result;
	}

	public static String getInboxTopMessageUri(Context context, String messageType) {
		String id = inboxTop(context, messageType, "_id");
		if (id == null)
			return null;
		// The message uri is the provider uri, then "/", then the row id.
		return ("mms".equals(messageType) ? MMS_CONTENT_URI : Uri.parse("content://sms")) + "/" + id;
	}

	public static String getInboxTopThreadUri(Context context, String messageType) {
		String threadId = inboxTop(context, messageType, "thread_id");
		// Builds the conversation uri from the thread id, or returns null if there is no message.
		return threadId == null ? null : "content://mms-sms/conversations/" + threadId;
	}

	public static boolean getInboxMessageIsRead(Context context, String messageUri) {
		boolean read = false;
		Cursor c = context.getContentResolver().query(Uri.parse(messageUri), new String[] { "read" }, null, null, null);
		if (c != null) {
			// True only when the message exists and its read flag is 1.
			read = c.moveToFirst() && c.getInt(0) == 1;
			c.close();
		}
		return read;
	}

	//
	// Device and apps
	//

	public static boolean hasNoLedSupport() {
		return Arrays.asList(NO_LED_MODELS).contains(Build.MODEL);
	}

	public static boolean hasNoColourLedSupport(Context context) {
		// Follows the user's coloured-LED setting, not the model.
		return !Prefs.getHasColoredLed(context);
	}

	// the default for the hasColoredLed setting: HTC and Motorola phones of the time have one-colour LEDs
	public static boolean modelHasNoColourLedSupport(Context context) {
		// Lower-cased so that case differences in the maker name still match.
		String maker = Build.MANUFACTURER.toLowerCase();
		return maker.equals("htc") || maker.equals("motorola");
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// A missing package shows up as NameNotFoundException, which gives false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean hasGoSms(Context context) {
		return isPackageInstalled(context, "com.jb.gosms");
	}

	public static boolean hasHandcent(Context context) {
		return isPackageInstalled(context, "com.handcent.nextsms");
	}

	// apps that receive incoming SMS, with the priority they listen at
	public static String installedSmsApps(Context context) {
		StringBuilder sb = new StringBuilder("\nSMS apps:");
		// Lists every receiver of the SMS_RECEIVED broadcast, together with the priority of its
		// intent filter.
		for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(
				new Intent("android.provider.Telephony.SMS_RECEIVED"), 0)) {
			sb.append("\n  ").append(info.activityInfo.packageName).append(" (priority ").append(info.priority).append(")");
		}
		return sb.append("\n").toString();
	}

	public static String getPlatformDescription(Context context) {
		return "\nPlatform: " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + "), Android "
				+ Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + "), build " + Build.DISPLAY + "\n";
	}

	public static boolean enableMediaWatchdog() {
		// True for SDK 9 and above.
		return Build.VERSION.SDK_INT > 8;
	}

	//
	// Contacts
	//

	public static Bitmap getContactPhoto(Context context, long personId, int backupResourceId) {
		// Delegates to the accessor for the running SDK.
		return ContactAccessor.getInstance().getContactPhoto(context, personId, backupResourceId);
	}

	public static Bitmap loadPhotoIntoBitmap(Context context, String uriString, int width, int height) throws IOException {
		Uri uri = Uri.parse(uriString);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size. The stream is then reopened, because the first
		// pass has consumed it.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// decode no larger than needed, a whole camera picture may not fit in memory
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
		// Example: a 2048x1536 picture for 96x96 gives min(21, 16) = 16. A picture smaller than
		// the target gives 0, which is raised to 1.
		options.inJustDecodeBounds = false;
		in = context.getContentResolver().openInputStream(uri);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// The final scale is to exactly width by height, so the aspect ratio is not kept; a failed
		// decode gives null.
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	public static void logCursorRow(Context context, Cursor cursor) {
		StringBuilder sb = new StringBuilder("row:");
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			String value;
			try {
				// Columns that cannot be read as strings, such as blobs, are shown as "<blob>".
				value = cursor.getString(i);
			} catch (Exception e) {
				value = "<blob>";
			}
			sb.append(" ").append(cursor.getColumnName(i)).append("=").append(value);
		}
		EPLog.i(TAG, sb.toString());
	}

	//
	// UI
	//

	public static void ShowDeviceFullToast(Context context, String message) {
		// Appends a storage-full hint to the given message.
		Toast.makeText(context, message + " The phone's storage may be full.", Toast.LENGTH_LONG).show();
	}

	// true when the SMS tone picker may open now; otherwise the reminder opens it on its return (request 0)
	public static boolean showSilentSmsReminder(Context context) {
		// When the reminder setting is on, the caller opens the picker now.
		if (Prefs.getSilentSmsReminderPref(context))
			return true;
		((Activity) context).startActivityForResult(new Intent(context, SilentSmsReminder.class), 0);
		return false;
	}

	public static void showUnlockRingo(Context context) {
		// Starts the unlock screen from any context.
		context.startActivity(new Intent(context, UnlockRingo.class));
	}
}
