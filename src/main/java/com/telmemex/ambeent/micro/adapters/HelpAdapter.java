/*
 * Feeds HelpItem rows to a ListView, reusing any recycled row and filling in its number, question
 * and answer views.
 */
package com.telmemex.ambeent.micro.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telmemex.ambeent.micro.R;

/**
 * Shows each help item (number, question, answer) in an item_help row.
 */
public class HelpAdapter extends ArrayAdapter<HelpItem> {

    public HelpAdapter(Context context, HelpItem[] items) {
        super(context, R.layout.item_help, items);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Inflating with the parent but without attaching gives the row the parent's layout
        // parameters; the ListView attaches the row itself.
        final View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.item_help, parent, false);
        final HelpItem item = getItem(position);
        // The number goes through String.valueOf because setText with an int would treat it as a
        // string resource id.
        if (item != null) {
            ((TextView) view.findViewById(R.id.help_number)).setText(String.valueOf(item.getNumber()));
            ((TextView) view.findViewById(R.id.help_question)).setText(item.getQuestion());
            ((TextView) view.findViewById(R.id.help_answer)).setText(item.getAnswer());
        }
        return view;
    }
}
