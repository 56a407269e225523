/*
 * Presents a cursor's rows ordered by the string in one column without copying data: the
 * constructor sorts a list of row indices, and each move maps the wrapper's position to an
 * underlying row.
 */
package com.obvara.transit.util;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortedCursorWrapper extends CursorWrapper {
    public SortedCursorWrapper(Cursor cursor, int column) {
        super(cursor);
        stringColumnIndex = column;
        // Indices start in cursor order; rows "b","a","c" sort to order [1,0,2].
        order = new ArrayList<>(cursor.getCount());
        for (int i = 0; i < cursor.getCount(); i++) {
            order.add(i);
        }
        // The comparator moves the wrapped cursor, so after sorting it rests on whichever row was
        // compared last.
        Collections.sort(order, new StringColumnComparator(cursor));
    }

    @Override
    public boolean moveToPosition(int position) {
        // Outside the rows the wrapper stands before the first or after the last, as a cursor does.
        if (position < 0 || position >= order.size()) {
            this.position = position < 0 ? -1 : order.size();
            return super.moveToPosition(this.position);
        }
        this.position = position;
        // With order [1,0,2], position 0 lands on underlying row 1.
        return super.moveToPosition(order.get(position));
    }

    @Override
    public int getPosition() {
        // Reports the sorted position, not the wrapped cursor's row.
        return position;
    }

    @Override
    public boolean move(int offset) {
        // Offsets count from the sorted position, so moveToNext walks rows in sorted order.
        return this.moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(order.size() - 1);
    }

    @Override
    public boolean moveToNext() {
        return move(1);
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    private List<Integer> order;
    private int stringColumnIndex;
    private int position = -1;

    private class StringColumnComparator implements Comparator<Integer> {
        private Cursor cursor;

        public StringColumnComparator(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int compare(Integer object1, Integer object2) {
            cursor.moveToPosition(object1);
            String item1 = cursor.getString(stringColumnIndex);
            cursor.moveToPosition(object2);
            String item2 = cursor.getString(stringColumnIndex);
            return item1.compareTo(item2);
        }
    }
}
