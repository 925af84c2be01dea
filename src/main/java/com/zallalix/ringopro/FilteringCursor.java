/*
 * Wraps a cursor and exposes only the rows a CursorFilter accepts, numbered from 0. The first call
 * that needs the count scans every base row once, recording the base position of each accepted row
 * in mBaseIndexFromOurIndex. Movement methods translate the filtered position through that list
 * and move the base cursor there, while requery discards the scan so the next count rescans.
 */
package com.zallalix.ringopro;

import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.DataSetObserver;

import java.util.ArrayList;

public class FilteringCursor extends CursorWrapper {
    Cursor mCursor;
    CursorFilter mFilter;
	/**
	 * -2 means the filter has not run since construction or the last requery; otherwise it is the
	 * number of accepted rows.
	 */
	int mCount = -2;
	ArrayList<Integer> mBaseIndexFromOurIndex = new ArrayList<Integer>();
    /**
     * Position among the filtered rows: -1 before the first, mCount after the last.
     */
    int mPosition = -1;
	
	FilteringCursor(Cursor cursor, CursorFilter filter) {
		super(cursor);
		mCursor = cursor;
		mFilter = filter;
	}
	

	public String toString() {
		return "FilteringCursor (" + mFilter.toString() + ") on " + mCursor.toString();
	}
	
	private void initCount() {
		if (mCount == -2) {
			doCount();
		}
	}

	/**
	 * Example: base rows 0 to 4 with rows 1 and 3 accepted give the list [1, 3] and mCount 2. If
	 * the cursor or filter throws, the rows accepted so far become the count. The base cursor is
	 * left on its first row.
	 */
	private synchronized void doCount() {
		EPLog.i("FilteringCursor", "doCount() starting scan for " + toString());

		int itemCount = 0;
		int wantedCount = 0;
		try {
			mCount = 0;
			mBaseIndexFromOurIndex.clear();
			if (mCursor.moveToFirst()) {
				do {
					itemCount++;
					if (mFilter.isWanted(this.mCursor)) {
						wantedCount++;
						mBaseIndexFromOurIndex.add(this.mCursor.getPosition());
					}
				} while (this.mCursor.moveToNext());
			}
			mCursor.moveToFirst();
		} catch (Exception e) {
				EPLog.e("FilteringCursor", "Exception in doCount()", e);
		}
		mCount = wantedCount;
		EPLog.i("FilteringCursor", "doCount() finished scan for "+toString()+" - want " + mCount + " out of " + itemCount);
	}

	/**
	 * Observers are registered on the base cursor directly.
	 */
	public void registerDataSetObserver (DataSetObserver observer) {
		mCursor.registerDataSetObserver(observer);
	}


	public void registerContentObserver (ContentObserver observer) {
		mCursor.registerContentObserver(observer);
	}

	public boolean requery() { 
		EPLog.i("FilteringCursor", "requery()");
		boolean result = mCursor.requery();
		// Marks the scan stale so the next count or move rescans, and puts the position before the
		// first row.
		mCount = -2;
		mPosition = -1;
		// If we have a count of items that passed the filter already, abandon it.
		return result;
	}
	public int getCount() {
		initCount();
		return mCount;
	}
	public int getPosition() {
		return mPosition;
	}
	public boolean isFirst() {
		return mPosition == 0 && mCount != 0;
	}
	public boolean isLast() {
		initCount();
		return mPosition == mCount - 1 && mCount != 0;
	}
		
	public boolean move (int offset) {
		int newPosition = mPosition + offset;
		return moveToPosition(newPosition);
	}
	public boolean moveToFirst() { 
		return moveToPosition(0);
	}
	public boolean moveToLast() {
		initCount();
		return moveToPosition(mCount - 1);
	}
	public boolean moveToNext() {
		return moveToPosition(mPosition + 1);
	}
	public boolean moveToPosition(int newPosition) {
		initCount();
		boolean result = false;
		// Example: with the list [1, 3], position 1 moves the base cursor to row 3; out-of-range
		// positions set mPosition to -1 or mCount and return false.
		if (newPosition >= 0 && newPosition < mCount) {
			// we retrieved the base indices into the mBaseIndexFromOurIndex array as part of doCount().
			int index = 0;
			try {
				index = mBaseIndexFromOurIndex.get(newPosition);
			} catch (Exception e) {
				EPLog.e("FilteringCursor", "moveToPosition - count is " + mCount + 
										   ", array size is " + 
										   mBaseIndexFromOurIndex.size() + ", wanted " + newPosition, e);
				// make it fail
				return false;
			}
			mPosition = newPosition;
			result = mCursor.moveToPosition(index);
		} else {
			// off either end: before the first row or after the last
			mPosition = newPosition < 0 ? -1 : mCount;
		}
		return result;
	}
	public boolean moveToPrevious() {
		return moveToPosition(mPosition - 1);
	}
	
}
