/*
 * Supplies the about screen's list rows from the items FlavourUtil returns for the context, one
 * inflated row per item with the title in text1 and the description in text2. When an item has a
 * non-empty link, getView puts the link on a new line after the description and turns web
 * addresses in that text into tappable links.
 */
package com.obvara.transit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obvara.transit.R;
import com.obvara.transit.util.FlavourUtil;

/**
 * Rows of the about screen; an item with a link shows the link below its description.
 */
public class AboutAdapter extends ArrayAdapter<AboutAdapter.AboutItem> {

    public AboutAdapter(Context context) {
        // The items are fetched once, here, and then held as the ArrayAdapter's data for every
        // later getView call.
        super(context, R.layout.list_item_about, FlavourUtil.getAboutItems(context));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is filled again rather than inflated anew, so each row must have text1
        // and text2 views.
        View view = convertView != null ? convertView
                : View.inflate(getContext(), R.layout.list_item_about, null);
        AboutItem item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
        TextView description = view.findViewById(android.R.id.text2);
        // A null or empty link skips the Linkify step.
        if (TextUtils.isEmpty(item.link)) {
            description.setText(item.description);
        } else {
            // Linkify makes the link open in a browser when tapped
            description.setText(item.description + "\n" + item.link);
            Linkify.addLinks(description, Linkify.WEB_URLS);
        }
        return view;
    }

    /**
     * Holds one row's texts; the enclosing adapter reads the private fields directly.
     */
    public static class AboutItem {
        private final String title;
        private final String description;
        private final String link;

        public AboutItem(String title, String description, String link) {
            this.title = title;
            this.description = description;
            this.link = link;
        }
    }
}
