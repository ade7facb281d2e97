/*
 * Backs a RecyclerView with a growing list of StatusItem lines. addItem appends and announces only
 * the new position, and each bind styles its row from the highlighted flag.
 */
package com.telsarel.mscsecure.view;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.openhapp.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the set-up status list, one line each, in the order they were added.
 */
public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {

    /**
     * A highlighted row is shown bold in the accent colour.
     */
    public static class StatusItem {
        public final String text;
        public final boolean highlighted;

        public StatusItem(String text, boolean highlighted) {
            this.text = text;
            this.highlighted = highlighted;
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.status_item_text);
        }
    }

    /**
     * Public, but items added here directly are not announced to the RecyclerView; addItem does
     * that.
     */
    public List<StatusItem> items = new ArrayList<StatusItem>();

    public final void addItem(StatusItem item) {
        items.add(item);
        // The new row's index is the last one: the third item added gives position 2.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent to get its layout params but not attached, since RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.status_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StatusItem item = items.get(position);
        holder.text.setText(item.text);
        // Both branches set the typeface and colour because holders are reused; a holder last
        // bound to a highlighted row would otherwise stay bold in the accent colour.
        if (item.highlighted) {
            holder.text.setTypeface(null, Typeface.BOLD);
            holder.text.setTextColor(holder.text.getResources().getColor(R.color.msc_accent));
        } else {
            holder.text.setTypeface(null, Typeface.NORMAL);
            holder.text.setTextColor(holder.text.getResources().getColor(R.color.medium_grey));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
