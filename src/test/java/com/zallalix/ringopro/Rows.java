package com.zallalix.ringopro;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

// what the tests read back through a provider
class Rows {
	// the columns of each row the uri gives, space separated, the rows comma separated
	static String of(Context context, Uri uri, String... columns) {
		// With no sort order, rows come in the provider's order, which the expected strings depend
		// on.
		Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			for (int i = 0; i < columns.length; i++)
				rows.append(i > 0 ? " " : rows.length() > 0 ? ", " : "").append(c.getString(i));
		}
		c.close();
		return rows.toString();
	}
}
