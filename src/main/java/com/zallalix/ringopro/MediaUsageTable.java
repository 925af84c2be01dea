/*
 * Records which media URI is in use for each usage type: default ringtone, default SMS tone, and
 * per-friend ring and SMS tones. The data sits in a "media" table reached through a content
 * provider. putUsage works as an upsert: missing or special media deletes the row, media that
 * resolves to an existing content item updates the row matched by type and usage URI or inserts
 * one, and media that cannot be resolved is only logged. The static helpers all go through
 * mInstance, so the provider must construct the table before any of them runs.
 */
package com.zallalix.ringopro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class MediaUsageTable extends SimpleTable {

    public static final String TAG = "MediaUsageTable";

    public static final String TABLE_NAME = "media";

    public static final String USAGE_URI = "usage_uri";
    public static final String MEDIA_URI = "media_uri";
    public static final String FILE_URI = "file_uri";
    public static final String TYPE = "type";
    public static final String FLAGS = "flags";
    public static final String TITLE = "title";
    public static final String ARTIST = "artist";
    public static final String ALBUM = "album";

    public static final String DEFAULT_SORT_ORDER =
            MEDIA_URI;

    /**
     * Column names, in the same order as CURSOR_COL_INIT, which gives the SQL type for the column
     * at the same index.
     */
    public static final String[] CURSOR_COLS = {
            _ID,
            TYPE,
            FLAGS,
            USAGE_URI,
            MEDIA_URI,
            FILE_URI,
            TITLE,
            ARTIST,
            ALBUM
    };

    static final String[] CURSOR_COL_INIT = {
            "INTEGER PRIMARY KEY AUTOINCREMENT", //_id
            "INTEGER", //TYPE
            "INTEGER", //FLAGS
            "STRING", //USAGE_URI
            "STRING", //MEDIA_URI
            "STRING", //FILE_URI
            "STRING", //TITLE
            "STRING", // ARTIST
            "STRING"  // ALBUM
    };

    /**
     * Set by the constructor and dereferenced by the static helpers, so it stays null until the
     * provider builds the table. If the table is built again, the newest instance replaces the old
     * one.
     */
    static MediaUsageTable mInstance = null;

    MediaUsageTable(SimpleProvider simpleProvider) { super(simpleProvider); mInstance = this; }

    public static MediaUsageTable getInstance() { return mInstance; }

    public String getNullColumnHack() {
        return TYPE;
    }

    public String getTableName() {
        return TABLE_NAME;
    }

    public String[] getCursorCols() {
        return CURSOR_COLS;
    }

    public String[] getCursorColInit() {
        return CURSOR_COL_INIT;
    }

    public String getDefaultSortOrder() {
        return DEFAULT_SORT_ORDER;
    }

    // Usage Types - used in the TYPE column
    static final int TYPE_DEFAULT_RINGTONE = 0;
    static final int TYPE_DEFAULT_SMS_TONE = 1;
    static final int TYPE_FRIEND_RING_TONE = 2;
    static final int TYPE_FRIEND_SMS_TONE = 3;

    /**
     * Indexed by the type constant in log messages, so putUsage needs a type from 0 to 3 or the
     * lookup throws.
     */
    static final String[] mTypeName = {
        "TYPE_DEFAULT_RINGTONE",
            "TYPE_DEFAULT_SMS_TONE",
            "TYPE_FRIEND_RING_TONE",
            "TYPE_FRIEND_SMS_TONE",
    };


    // FLAGS
    static final long FLAGS_NONE = 0;

    /**
     * When usageUri is null, rows are matched by type alone in both the update and the delete
     * path.
     */
    public static void putUsage(Context context, int type, String usageUri, String mediaUri) {

        // Null media, a silence URI or a default URI means no specific media is in use. The stored
        // row is deleted so a stale entry is not kept.
        if (mediaUri == null ||
                Utils.uriForSilence(context, mediaUri) ||
                Utils.uriForDefault(mediaUri)) {
            // no media or a special value - remove it
            removeUsage(context, type, usageUri);
            return;
        }

        ContentValues values = new ContentValues();
        // The helper fills values from the content item, including the FILE_URI read below. It
        // returns false when the item does not exist.
        boolean localFile = Utils.getValuesForExistingContentUri(context, Uri.parse(mediaUri), values);

        if (!localFile) {
            // do nothing
            EPLog.i(TAG, String.format("putUsage - content uri %s not found, doing nothing", mediaUri));
        } else {
            String goodFileUri = values.getAsString(MediaUsageTable.FILE_URI);

            if (type == TYPE_DEFAULT_RINGTONE || type == TYPE_DEFAULT_SMS_TONE) {
                if (goodFileUri != null) {
                    EPLog.i(TAG, String.format("putUsage - for %s content uri %s file ui is %s", mTypeName[type], mediaUri, goodFileUri));
                } else {
                    EPLog.i(TAG, String.format("putUsage - for %s content uri %s ", mTypeName[type], mediaUri));
                }
            } else {
                if (goodFileUri != null) {
                    EPLog.i(TAG, String.format("putUsage - for %s usageUri %s content uri %s file uri is %s",
                                mTypeName[type], usageUri, mediaUri, goodFileUri));
                } else {
                    EPLog.i(TAG, String.format("putUsage - for %s usageUri %s content uri %s ",
                                mTypeName[type], usageUri, mediaUri));
                }
            }

            // These keys are put after the lookup, so they replace anything the helper may have
            // stored under the same names.
            values.put(MediaUsageTable.TYPE, type);
            values.put(MediaUsageTable.USAGE_URI, usageUri);
            values.put(MediaUsageTable.MEDIA_URI, mediaUri);

            int rows = 0;
            // With a null usageUri only TYPE is matched, so every row of that type is overwritten.
            if (usageUri != null) {
                String whereString = MediaUsageTable.TYPE + " = ? "
                    + " AND " + MediaUsageTable.USAGE_URI + " = ? ";
                String[] stringArgs = { String.valueOf(type), usageUri };
                rows = context.getContentResolver().update(MediaUsageTable.getInstance().getContentUri(), values, whereString, stringArgs);
            } else {
                String whereString = MediaUsageTable.TYPE + " = ? ";
                String[] stringArgs = { String.valueOf(type) };
                rows = context.getContentResolver().update(MediaUsageTable.getInstance().getContentUri(), values, whereString, stringArgs);
            }

            // nothing to update, so add a new row
            if (rows < 1) {
                context.getContentResolver().insert(MediaUsageTable.getInstance().getContentUri(), values);
            }
        }
    }

    public static Uri getMediaUriForDefaultRingtone(Context context) {
        String[] columns = { MEDIA_URI };
        String whereString = TYPE + " = ? ";
        String [] stringArgs = { String.valueOf(TYPE_DEFAULT_RINGTONE)};
        // Only the first matching row is read. The result is null when the provider returns no
        // cursor or no row matches.
        Cursor cursor = context.getContentResolver().query(mInstance.getContentUri(), columns, whereString, stringArgs, null);
        Uri mediaUri = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mediaUri = Uri.parse(cursor.getString(cursor.getColumnIndex(MEDIA_URI)));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        return mediaUri;
    }

    /**
     * Deletes by the same keys that putUsage updates by; a null usageUri deletes every row of that
     * type.
     */
    public static void removeUsage(Context context, int type, String usageUri) {
        if (usageUri != null) {
            String whereString = TYPE + " = ? "
                + " AND " + USAGE_URI + " = ?";
            String[] stringArgs = { String.valueOf(type), usageUri };
            context.getContentResolver().delete(mInstance.getContentUri(), whereString, stringArgs);
        } else {
            String whereString = TYPE + " = ? ";
            String[] stringArgs = { String.valueOf(type) };
            context.getContentResolver().delete(mInstance.getContentUri(), whereString, stringArgs);
        }
    }

}
