// Stands in for the platform's media store (authority media): the audio tables of the internal and
// external volumes, rows as the media scanner or an app enters them; the files are the test's own.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class MediaStoreStandIn extends ContentProvider {
	private static final int MEDIA = 1, MEDIA_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (String volume : new String[] { "internal", "external" }) {
			sMatcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media", MEDIA);
			sMatcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", MEDIA_ID);
		}
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		// title_key: RingtoneManager's queries (getValidRingtoneUri) read and sort by it
		mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT, title TEXT, title_key TEXT,"
				+ " artist TEXT, album TEXT, mime_type TEXT, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
		return true;
	}

	// the rows of the uri's volume, and of its row if it names one
	private String where(Uri uri, String selection) {
		int match = sMatcher.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown uri " + uri);
		String where = "volume_name = '" + uri.getPathSegments().get(0) + "'";
		if (match == MEDIA_ID)
			where += " AND _id = " + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("audio");
		Cursor c = qb.query(mDb, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (sMatcher.match(uri) != MEDIA)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		values = new ContentValues(values);
		// The platform's media store derives title_key from the title; here it stays null unless
		// the caller sets it.
		values.put("volume_name", uri.getPathSegments().get(0));
		Uri row = ContentUris.withAppendedId(uri, mDb.insertOrThrow("audio", null, values));
		getContext().getContentResolver().notifyChange(row, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update("audio", values, where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDb.delete("audio", where(uri, selection), selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// Seeding: enters a tone file as the media scanner would, and lets Robolectric's media player
	// prepare it by its uri (as Ringtone and the app's players open it) and by its path.
	public static Uri addTone(Context context, boolean internal, File file, String title) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Audio.Media.TITLE, title);
		Uri uri = context.getContentResolver().insert(internal ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
				: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		Host.playable(uri.toString());
		Host.playable(file.getAbsolutePath());
		return uri;
	}
}
