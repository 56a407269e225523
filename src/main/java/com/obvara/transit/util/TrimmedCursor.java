/*
 * Wraps a cursor to report a caller-chosen row count; only getCount changes, and movement still
 * goes to the wrapped cursor.
 */
package com.obvara.transit.util;

import android.database.Cursor;
import android.database.CursorWrapper;

public class TrimmedCursor extends CursorWrapper {
    private int count = 0;

    @Override
    public int getCount() {
        return count;
    }

    public TrimmedCursor(Cursor cursor, int count) {
        super(cursor);
        this.count = count;
    }
}
