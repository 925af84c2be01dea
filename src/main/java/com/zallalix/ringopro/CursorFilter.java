/*
 * Callers use isWanted to decide whether to keep the cursor's current row.
 */
package com.zallalix.ringopro;

import android.database.Cursor;

interface CursorFilter {
	boolean isWanted( Cursor c );
}
