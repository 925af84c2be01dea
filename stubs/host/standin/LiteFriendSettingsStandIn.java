// Stands in for the friend settings provider of an installed Ringo Lite (authority
// com.zallalix.ringo.FriendSettingsProvider), which Ringo Pro reads once to import them. Register it with
// Robolectric.setupContentProvider(LiteFriendSettingsStandIn.class, LiteFriendSettingsStandIn.AUTHORITY).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class LiteFriendSettingsStandIn extends ContentProvider {
	public static final String AUTHORITY = "com.zallalix.ringo.FriendSettingsProvider";
	private static final String[] COLUMNS = { "_id", "friendId", "smsRingtoneUri", "smsMode", "ledColour", "vibeMode", "contactPriority" };

	private final List<ContentValues> mRows = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor c = new MatrixCursor(COLUMNS);
		for (int i = 0; i < mRows.size(); i++) {
			Object[] row = new Object[COLUMNS.length];
			row[0] = i + 1;
			for (int j = 1; j < COLUMNS.length; j++)
				row[j] = mRows.get(i).get(COLUMNS[j]);
			c.addRow(row);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mRows.add(new ContentValues(values));
		return ContentUris.withAppendedId(uri, mRows.size());
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// Seeding: the settings Ringo Lite keeps for a contact
	public static void addFriend(Context context, long friendId, String smsTone, int ledColour, int vibeMode, int contactPriority) {
		ContentValues values = new ContentValues();
		values.put("friendId", friendId);
		values.put("smsRingtoneUri", smsTone);
		values.put("ledColour", ledColour);
		values.put("vibeMode", vibeMode);
		values.put("contactPriority", contactPriority);
		context.getContentResolver().insert(Uri.parse("content://" + AUTHORITY + "/friendSettings"), values);
	}
}
