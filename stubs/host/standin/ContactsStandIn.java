// Stands in for the platform's contacts provider (ContactsContract, authority com.android.contacts):
// raw contacts with their data rows, each raw contact its own contact until it is joined with another
// (an aggregation exception keep-together), which gives the two one new contact id.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

public class ContactsStandIn extends ContentProvider {
	private static final int CONTACTS = 1, CONTACT = 2, CONTACT_PHOTO = 3, LOOKUP = 4, PHONE_LOOKUP = 5, DATA = 6,
			PHONES = 7, EMAILS = 8, EMAIL_LOOKUP = 9, GROUPS = 10, RAW_CONTACTS = 11, AGGREGATION_EXCEPTIONS = 12;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		String a = ContactsContract.AUTHORITY;
		sMatcher.addURI(a, "contacts", CONTACTS);
		sMatcher.addURI(a, "contacts/#", CONTACT);
		sMatcher.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		sMatcher.addURI(a, "contacts/lookup/*", LOOKUP);
		sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		sMatcher.addURI(a, "data", DATA);
		sMatcher.addURI(a, "data/phones", PHONES);
		sMatcher.addURI(a, "data/emails", EMAILS);
		sMatcher.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
		sMatcher.addURI(a, "groups", GROUPS);
		sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
		sMatcher.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		// The database lives in memory only, so the contacts vanish with this provider instance,
		// unlike the platform's provider, which keeps them in a file.
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, custom_ringtone TEXT,"
				+ " send_to_voicemail INTEGER DEFAULT 0, starred INTEGER DEFAULT 0)");
		StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " raw_contact_id INTEGER, mimetype TEXT, is_super_primary INTEGER DEFAULT 0");
		for (int i = 1; i <= 14; i++)
			data.append(", data").append(i).append(" TEXT");
		mDb.execSQL(data.append(", data15 BLOB)").toString());
		mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, system_id TEXT,"
				+ " account_name TEXT, account_type TEXT)");
		// a contact shows its first raw contact's settings, and the name row, phone rows and best photo row of its raw contacts
		mDb.execSQL("CREATE VIEW view_contacts AS SELECT contact_id AS _id, custom_ringtone, send_to_voicemail, starred, "
				+ kind("data1", StructuredName.CONTENT_ITEM_TYPE, "") + " AS display_name, EXISTS "
				+ kind("_id", Phone.CONTENT_ITEM_TYPE, "") + " AS has_phone_number, "
				+ kind("_id", Photo.CONTENT_ITEM_TYPE, " ORDER BY is_super_primary DESC, _id LIMIT 1") + " AS photo_id,"
				+ " '0r' || contact_id AS lookup FROM raw_contacts r WHERE r._id = (SELECT MIN(_id) FROM raw_contacts WHERE contact_id = r.contact_id)");
		mDb.execSQL("CREATE VIEW view_raw_contacts AS SELECT * FROM raw_contacts");
		mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, display_name, c.custom_ringtone, c.send_to_voicemail,"
				+ " c.starred, has_phone_number, photo_id, lookup FROM data d JOIN raw_contacts r ON r._id = raw_contact_id JOIN view_contacts c ON c._id = r.contact_id");
		mDb.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, display_name, custom_ringtone, send_to_voicemail,"
				+ " starred, lookup, data1 AS number, _id AS data_id FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	private static String kind(String column, String mimetype, String tail) {
		return "(SELECT " + column + " FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = r.contact_id)"
				+ " AND mimetype = '" + mimetype + "'" + tail + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = sMatcher.match(uri);
		String segment = uri.getLastPathSegment();
		switch (match) {
		case CONTACTS:
		case CONTACT:
		case LOOKUP:
			qb.setTables("view_contacts");
			if (match == CONTACT)
				qb.appendWhere("_id = " + ContentUris.parseId(uri));
			if (match == LOOKUP) {
				qb.appendWhere("lookup = ");
				qb.appendWhereEscapeString(segment);
			}
			break;
		case CONTACT_PHOTO:
			qb.setTables("view_data");
			qb.appendWhere("_id = (SELECT photo_id FROM view_contacts WHERE _id = " + uri.getPathSegments().get(1) + ")");
			break;
		case PHONE_LOOKUP:
			// numbers match as the platform compares them, by their digits, not their formatting
			StringBuilder ids = new StringBuilder("data_id IN (0");
			Cursor phones = mDb.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", new String[] { Phone.CONTENT_ITEM_TYPE });
			while (phones.moveToNext()) {
				if (PhoneNumberUtils.compare(segment, phones.getString(1)))
					ids.append(", ").append(phones.getLong(0));
			}
			phones.close();
			qb.setTables("view_phone_lookup");
			qb.appendWhere(ids.append(")"));
			break;
		case DATA:
		case PHONES:
		case EMAILS:
		case EMAIL_LOOKUP:
			qb.setTables("view_data");
			if (match != DATA)
				qb.appendWhere("mimetype = '" + (match == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE) + "'");
			if (match == EMAIL_LOOKUP) {
				qb.appendWhere(" AND UPPER(data1) = UPPER(");
				qb.appendWhereEscapeString(segment);
				qb.appendWhere(")");
			}
			break;
		case GROUPS:
			qb.setTables("groups");
			break;
		case RAW_CONTACTS:
			qb.setTables("view_raw_contacts");
			break;
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
		Cursor c = qb.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = sMatcher.match(uri);
		if (match != RAW_CONTACTS && match != DATA && match != GROUPS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		String table = uri.getLastPathSegment();
		long id = mDb.insertOrThrow(table, "_id", values);
		if (match == RAW_CONTACTS)
			mDb.execSQL("UPDATE raw_contacts SET contact_id = (SELECT IFNULL(MAX(contact_id), 0) + 1 FROM raw_contacts) WHERE _id = " + id);
		changed();
		return ContentUris.withAppendedId(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table;
		String where;
		switch (sMatcher.match(uri)) {
		case CONTACT:
			// a contact's settings are kept on its raw contacts
			table = "raw_contacts";
			where = "contact_id = " + ContentUris.parseId(uri) + (selection == null ? "" : " AND contact_id IN (SELECT _id FROM view_contacts WHERE " + selection + ")");
			break;
		case AGGREGATION_EXCEPTIONS:
			// Only keep-together is accepted here; the platform's provider also accepts
			// keep-separate and automatic exceptions, which this stub rejects with an exception.
			if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
				throw new IllegalArgumentException("Only keep-together is kept");
			table = "raw_contacts";
			where = "contact_id IN (SELECT contact_id FROM raw_contacts WHERE _id IN (?, ?))";
			selectionArgs = new String[] { values.getAsString(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1),
					values.getAsString(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2) };
			values = new ContentValues();
			values.put("contact_id", DatabaseUtils.longForQuery(mDb, "SELECT MAX(contact_id) + 1 FROM raw_contacts", null));
			break;
		case DATA:
			table = "data";
			where = selection == null ? null : "_id IN (SELECT _id FROM view_data WHERE " + selection + ")";
			break;
		default:
			// Updates to raw contacts or groups throw in this stub, while the platform's provider
			// accepts them.
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		int count = mDb.update(table, values, where, selectionArgs);
		changed();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Only data rows can be deleted here; the platform's provider also deletes contacts, raw
		// contacts and groups.
		if (sMatcher.match(uri) != DATA)
			throw new IllegalArgumentException("Cannot delete " + uri);
		int count = mDb.delete("data", selection == null ? null : "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
		changed();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// This gives null for every uri, unlike the platform's provider, which returns the MIME
		// type of the contacts, data or groups that the uri names.
		return null;
	}

	// The platform tells the whole authority of any change; Robolectric passes a change on only to observers
	// of that uri or of its ancestors, so the contacts uri (the one the app observes) is told.
	private void changed() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	// Seeding, through the provider as a contacts app would write

	public static long addContact(Context context, String name, String... phoneNumbers) {
		long id = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		addData(context, id, StructuredName.CONTENT_ITEM_TYPE, name);
		for (String number : phoneNumbers)
			addData(context, id, Phone.CONTENT_ITEM_TYPE, number);
		return id;
	}

	public static void addEmail(Context context, long rawContactId, String email) {
		addData(context, rawContactId, Email.CONTENT_ITEM_TYPE, email);
	}

	public static long addGroup(Context context, String title, String systemId) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, title);
		values.put(ContactsContract.Groups.SYSTEM_ID, systemId);
		return ContentUris.parseId(context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, values));
	}

	public static void addToGroup(Context context, long rawContactId, long groupId) {
		addData(context, rawContactId, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId));
	}

	public static void star(Context context, long contactId) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Contacts.STARRED, 1);
		context.getContentResolver().update(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), values, null, null);
	}

	// the contacts app joins two raw contacts into one contact
	public static void join(Context context, long rawContactId1, long rawContactId2) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
		values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, rawContactId1);
		values.put(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, rawContactId2);
		context.getContentResolver().update(ContactsContract.AggregationExceptions.CONTENT_URI, values, null, null);
	}

	private static void addData(Context context, long rawContactId, String mimetype, String data1) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		values.put(ContactsContract.Data.MIMETYPE, mimetype);
		values.put(ContactsContract.Data.DATA1, data1);
		context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
	}
}
