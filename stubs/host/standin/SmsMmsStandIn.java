// Stands in for the platform's SMS and MMS stores (authorities sms and mms): inbox messages, their read
// flag, conversation threads by address, and an MMS's addresses (the sender has type 137).
package standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SmsMmsStandIn extends ContentProvider {
	private static final int SMS_INBOX = 1, SMS_ID = 2, MMS_INBOX = 3, MMS_ID = 4, MMS_ADDR = 5;
	private static final String[] TABLES = { null, "sms", "sms", "pdu", "pdu", "addr" };
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI("sms", "inbox", SMS_INBOX);
		sMatcher.addURI("sms", "#", SMS_ID);
		sMatcher.addURI("mms", "inbox", MMS_INBOX);
		sMatcher.addURI("mms", "#", MMS_ID);
		sMatcher.addURI("mms", "#/addr", MMS_ADDR);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// A database held only in memory, so seeded messages last only as long as this provider
		// instance, unlike the platform's stored messages.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT UNIQUE)");
		mDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
		mDb.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, sub TEXT,"
				+ " sub_cs INTEGER, read INTEGER DEFAULT 0, msg_box INTEGER)");
		mDb.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
				+ " address TEXT, type INTEGER, charset INTEGER)");
		return true;
	}

	private static int match(Uri uri) {
		int match = sMatcher.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return match;
	}

	// the rows the uri names: an inbox (SMS type 1, MMS box 1), a message, or a message's addresses
	private static String where(Uri uri, int match) {
		switch (match) {
		case SMS_INBOX:
			return "type = 1";
		case MMS_INBOX:
			return "msg_box = 1";
		case MMS_ADDR:
			return "msg_id = " + uri.getPathSegments().get(0);
		default:
			return "_id = " + ContentUris.parseId(uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLES[match]);
		qb.appendWhere(where(uri, match));
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		values = new ContentValues(values);
		String table = TABLES[match];
		if (match == MMS_ADDR) {
			long msgId = Long.parseLong(uri.getPathSegments().get(0));
			values.put("msg_id", msgId);
			// an MMS joins the conversation of its sender
			if (values.getAsInteger("type") == 137)
				mDb.execSQL("UPDATE pdu SET thread_id = " + thread(values.getAsString("address")) + " WHERE _id = " + msgId + " AND thread_id IS NULL");
			long id = mDb.insertOrThrow(table, null, values);
			tell(told(ContentUris.withAppendedId(uri, id), "pdu", "_id = " + msgId, null));
			return ContentUris.withAppendedId(uri, id);
		}
		if (match != SMS_INBOX && match != MMS_INBOX)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		boolean sms = match == SMS_INBOX;
		values.put(sms ? "type" : "msg_box", 1);
		if (sms && !values.containsKey("thread_id"))
			values.put("thread_id", thread(values.getAsString("address")));
		if (!values.containsKey("date")) {
			// now (MMS in seconds), and after every earlier message, so the newest is always the last one in
			long now = sms ? System.currentTimeMillis() : System.currentTimeMillis() / 1000;
			values.put("date", Math.max(now, DatabaseUtils.longForQuery(mDb, "SELECT IFNULL(MAX(date), 0) + 1 FROM " + table, null)));
		}
		long id = mDb.insertOrThrow(table, null, values);
		Uri row = ContentUris.withAppendedId(Uri.parse("content://" + uri.getAuthority()), id);
		tell(told(row, table, "_id = " + id, null));
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		if (match == MMS_ADDR)
			throw new IllegalArgumentException("Cannot update " + uri);
		String where = where(uri, match) + (selection == null ? "" : " AND (" + selection + ")");
		List<Uri> told = told(uri, TABLES[match], where, selectionArgs);
		int count = mDb.update(TABLES[match], values, where, selectionArgs);
		tell(told);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Always throws, whereas the platform SMS and MMS stores let rows be deleted.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private long thread(String address) {
		mDb.execSQL("INSERT INTO threads (address) SELECT ? WHERE NOT EXISTS (SELECT 1 FROM threads WHERE address = ?)",
				new Object[] { address, address });
		return DatabaseUtils.longForQuery(mDb, "SELECT _id FROM threads WHERE address = ?", new String[] { address });
	}

	// A change is told on the uri and on the conversations of the messages it touches (the platform tells
	// all of mms-sms, which Robolectric passes on only to observers of that very uri).
	private List<Uri> told(Uri uri, String table, String where, String[] args) {
		List<Uri> uris = new ArrayList<Uri>();
		uris.add(uri);
		Cursor c = mDb.rawQuery("SELECT DISTINCT thread_id FROM " + table + " WHERE (" + where + ") AND thread_id IS NOT NULL", args);
		while (c.moveToNext())
			uris.add(Uri.parse("content://mms-sms/conversations/" + c.getLong(0)));
		c.close();
		return uris;
	}

	private void tell(List<Uri> uris) {
		ContentResolver resolver = getContext().getContentResolver();
		for (Uri uri : uris)
			resolver.notifyChange(uri, null);
	}

	// Seeding: a message arrives in the inbox

	public static Uri addSms(Context context, String address, String body, boolean read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("read", read ? 1 : 0);
		return context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
	}

	public static Uri addMms(Context context, String fromAddress, String subject, boolean read) {
		ContentValues values = new ContentValues();
		values.put("sub", subject);
		values.put("sub_cs", 106);
		values.put("read", read ? 1 : 0);
		Uri mms = context.getContentResolver().insert(Uri.parse("content://mms/inbox"), values);
		values = new ContentValues();
		values.put("address", fromAddress);
		values.put("type", 137);
		values.put("charset", 106);
		context.getContentResolver().insert(Uri.withAppendedPath(mms, "addr"), values);
		return mms;
	}
}
