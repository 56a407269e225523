/*
 * One pager page per cursor row, where the row's route_type picks both the fragment's type and its
 * title string. Page fragments are managed with saved state by FragmentStatePagerAdapter. A null
 * cursor yields zero pages, and swapCursor replaces the data and notifies the pager.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.database.Cursor;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.obvara.transit.R;
import com.obvara.transit.data.NamedObject;
import com.obvara.transit.fragment.ScheduleFragment;
import com.obvara.transit.util.Util;

public class SchedulePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Prefix of a string resource name: route type 3 is looked up as "type3".
     */
    public static final String TYPE_STRING_IDENTIFIER_BEGINNING = "type";
    private Context context;
    private Cursor cursor;

    public SchedulePagerAdapter(Context context, FragmentManager fm, Cursor cursor) {
        super(fm);
        this.context = context;
        this.cursor = cursor;
    }

    /**
     * The comparison is by identity, so passing the same cursor object again does not refresh the
     * pages even if its contents changed.
     */
    public void swapCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            return;
        }
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /**
     * Moves the shared cursor to the page's row; the null branch is not reached by the pager,
     * because getCount is 0 then.
     */
    @Override
    public Fragment getItem(int position) {
        if (cursor == null) {
            return null;
        }
        cursor.moveToPosition(position);
        int type = Util.getInt(cursor, "route_type");
        return ScheduleFragment.newInstance(getTypeString(type), type);
    }

    @Override
    public int getCount() {
        if (cursor == null) {
            return 0;
        }
        return cursor.getCount();
    }

    /**
     * Builds a new fragment just to read its name, and falls back to the app name for fragments
     * that are not NamedObject.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        Fragment fragment = getItem(position);
        return fragment instanceof NamedObject ?
                ((NamedObject) fragment).getName() : context.getString(R.string.app_name);
    }

    /**
     * A string resource named type<N> must exist for every route type in the cursor. getIdentifier
     * returns 0 when it is missing, and getString(0) then throws Resources.NotFoundException.
     */
    private String getTypeString(int type) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(TYPE_STRING_IDENTIFIER_BEGINNING + type,
                "string", packageName);
        return context.getString(resId);
    }
}
