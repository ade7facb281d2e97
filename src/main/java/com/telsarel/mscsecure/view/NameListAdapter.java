/*
 * Hands out one row view per position from rows, inflating it on first request and reusing it
 * afterwards. convertView is ignored, and the name text is set again on every call.
 */
package com.telsarel.mscsecure.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.openhapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of names, each row with a check box (location_list_item_check) that starts hidden; the
 * caller shows it on the selected row. Each position keeps its own row view, which the list does
 * not recycle, so a check box shown on a row stays with that row, on screen or not.
 */
public class NameListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> names;
    private final List<View> rows = new ArrayList<View>();

    public NameListAdapter(Context context, List<String> names) {
        this.inflater = LayoutInflater.from(context);
        this.names = names;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public Object getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE keeps the ListView from recycling these rows, which the
        // per-position cache depends on.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Pads rows with nulls up to position: a first call for position 3 on an empty cache adds
        // four entries, 0 to 3.
        while (rows.size() <= position) {
            rows.add(null);
        }
        View row = rows.get(position);
        if (row == null) {
            row = inflater.inflate(R.layout.name_list_item, parent, false);
            rows.set(position, row);
        }
        TextView name = (TextView) row.findViewById(R.id.name_list_item_text);
        // Set on every call, so a changed name at this position still shows even though the row is
        // cached.
        name.setText(names.get(position));
        return row;
    }
}
