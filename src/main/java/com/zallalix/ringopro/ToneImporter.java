/*
 * Fetches a tone over HTTP on a background thread, then either plays it once as a preview or
 * registers it in the media store as a ringtone or SMS tone. doImport starts the thread, and
 * importTone picks the directory and calls download. It then hands the file to playPreview, posted
 * through mHandler, or to storeTone, which stays on the download thread. tell posts toasts through
 * the same handler, and the static preview player is shared by every importer.
 */
package com.zallalix.ringopro;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Downloads a tone from the tone shop and either plays it as a preview or stores it as a ringtone
 * or SMS tone (media store, recent tones).
 */
public class ToneImporter {

	static final String TAG = "ToneImporter";

	private static final String[][] MIME_TYPES = {
		{ "mp3", "audio/mpeg" }, { "ogg", "audio/ogg" }, { "wav", "audio/x-wav" }, { "m4a", "audio/mp4" },
		{ "aac", "audio/aac" }, { "amr", "audio/amr" }, { "mid", "audio/midi" }, { "midi", "audio/midi" } };

	/**
	 * Shared across instances so that a new preview can release one still sounding.
	 */
	private static MediaPlayer sPreviewPlayer;

	Context mContext;
	String mUrl;
	int mToneType;
	boolean mTellUser;
	boolean mIsPreview;
	/**
	 * Set in the field initializer, so it binds to the Looper of the thread that constructs the
	 * importer; new Handler() throws if that thread has none.
	 */
	Handler mHandler = new Handler();

	public static boolean isPrimarySDCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// the media watchdog only reads the card, so a read-only card counts
	public static boolean isSDCardAvailable(Context context) {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Lowercases the text after the last dot, so "Bells.MP3" gives "audio/mpeg"; a null name, no
	 * dot or an unlisted extension gives "".
	 */
	public static String mimeTypeForFile(String name) {
		if (name != null && name.lastIndexOf('.') >= 0) {
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
			for (String[] type : MIME_TYPES) {
				if (type[0].equals(extension))
					return type[1];
			}
		}
		return "";
	}

	/**
	 * @param toneType RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION (SMS tone)
	 * @param tellUser toast the outcome of the import
	 */
	public ToneImporter(Context context, String url, int toneType, boolean tellUser, boolean isPreview) {
		mContext = context;
		mUrl = url;
		mToneType = toneType;
		mTellUser = tellUser;
		mIsPreview = isPreview;
	}

	public void doImport() {
		new Thread() {
			public void run() {
				importTone();
			}
		}.start();
	}

	private void importTone() {
		// The last path segment names the file, e.g. "Bells.mp3"; a query string is not part of
		// it.
		String name = Uri.parse(mUrl).getLastPathSegment();
		File dir;
		if (mIsPreview) {
			dir = mContext.getCacheDir();
		} else {
			dir = Environment.getExternalStoragePublicDirectory(mToneType == RingtoneManager.TYPE_RINGTONE
					? Environment.DIRECTORY_RINGTONES : Environment.DIRECTORY_NOTIFICATIONS);
		}
		final File file = new File(dir, name);
		try {
			// If mkdirs cannot create the directory, opening the output file in download throws
			// and lands in the catch below.
			dir.mkdirs();
			download(file);
		} catch (IOException e) {
			EPLog.e(TAG, "importTone - failed to download " + mUrl, e);
			// Removes a partly written file so a broken download is not left behind.
			file.delete();
			tell("Sorry, the tone could not be downloaded");
			return;
		}

		if (mIsPreview) {
			mHandler.post(new Runnable() {
				public void run() {
					playPreview(file);
				}
			});
		} else {
			int dot = name.lastIndexOf('.');
			// The title drops the extension, so "Bells.mp3" gives "Bells"; dot > 0 keeps a name
			// like ".mp3" whole rather than giving an empty title.
			storeTone(file, dot > 0 ? name.substring(0, dot) : name);
		}
	}

	private void download(File file) throws IOException {
		// getInputStream throws on an HTTP error status. The body is copied in 8 KB chunks until
		// read returns -1. The finally blocks close both streams and disconnect on success or
		// failure.
		HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
		try {
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void storeTone(File file, String title) {
		boolean isRingtone = mToneType == RingtoneManager.TYPE_RINGTONE;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeForFile(file.getName()));
		// Only the flag matching mToneType is put, so the row is marked as a ringtone or as a
		// notification, not both.
		values.put(isRingtone ? MediaStore.Audio.AudioColumns.IS_RINGTONE : MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);

		Uri uri = mContext.getContentResolver().insert(
				MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		EPLog.i(TAG, "storeTone - " + file + " stored as " + uri);
		// A null uri means the insert failed; only a stored tone goes into the recent tones.
		if (uri == null) {
			tell("Sorry, the tone could not be added to your tones");
			return;
		}
		RecentTonesProvider.addRecentTone(mContext, uri, mToneType);
		tell("\"" + title + "\" was added to your " + (isRingtone ? "ringtones" : "SMS tones"));
	}

	private void playPreview(File file) {
		if (sPreviewPlayer != null)
			sPreviewPlayer.release();
		sPreviewPlayer = new MediaPlayer();
		sPreviewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
				// Clears the shared field only if it still holds this player, so a finishing
				// player never drops a newer one.
				if (sPreviewPlayer == player)
					sPreviewPlayer = null;
			}
		});
		try {
			sPreviewPlayer.setDataSource(file.getAbsolutePath());
			sPreviewPlayer.prepare();
			sPreviewPlayer.start();
		} catch (IOException e) {
			EPLog.e(TAG, "playPreview - cannot play " + file, e);
			tell("Sorry, the preview could not be played");
		}
		// the player holds the file open, so the preview need not be kept
		file.delete();
	}

	private void tell(final String message) {
		// Posted because callers run on the download thread; nothing happens when mTellUser is
		// false.
		if (mTellUser) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}
}
