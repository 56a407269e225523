/*
 * Lists stop names from a cursor, one row each, and gives each row a dashed-line image so the
 * stops appear joined. getItem moves the cursor and reads the stop at that position.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.obvara.transit.R;
import com.obvara.transit.util.Util;

public class StopsAdapter extends CursorAdapter {

    private Context context;

    public StopsAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        this.context = context;
    }

    @Override
    public Object getItem(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        return Util.readStopFromCursor(cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return View.inflate(context, R.layout.list_item_trip, null);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tripStop = view.findViewById(R.id.tvStopListName);
        ImageView dashedLine = view.findViewById(R.id.dashed_line);

        tripStop.setText(Util.getString(cursor, "stop_name"));
        // The first row gets the bottom half of the line and the last row the top half. A single
        // row matches the first test, so it gets the bottom half.
        if (cursor.getPosition() == 0) {
            dashedLine.setImageResource(R.drawable.ic_dashed_line_bottom);
        } else if (cursor.getPosition() == cursor.getCount() - 1) {
            dashedLine.setImageResource(R.drawable.ic_dashed_line_top);
        } else {
            dashedLine.setImageResource(R.drawable.ic_dashed_line);
        }
    }
}
