/*
 * Builds its view once in onCreate from the public fields and the item list passed to the
 * constructor. Each tap's position is looked up in that same list and the item's device id goes to
 * selectListener. Title and padding are set only once; row text and row colour are set on every
 * bind.
 */
package com.telsarel.mscsecure.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.openhapp.android.R;

import java.util.List;

/**
 * Lists cameras by name under a title. Tapping one calls selectListener with its device id; the
 * dialog stays open until the listener closes it. title, accentColor and the side padding are
 * read when the dialog is created, so set them before show.
 */
public class CameraPickerDialog extends Dialog {

    /**
     * name is what the row shows; deviceId is what a tap reports.
     */
    public static class CameraPickerItem {
        public final String name;
        public final String deviceId;

        public CameraPickerItem(String name, String deviceId) {
            this.name = name;
            this.deviceId = deviceId;
        }
    }

    public interface CameraSelectListener {
        void onCameraSelected(String deviceId);
    }

    public String title;
    /**
     * A colour of 0 leaves the title and rows in their layout colours.
     */
    public int accentColor;
    /**
     * Read at tap time, so it can be set or swapped after show; while it is null, taps do nothing.
     */
    public CameraSelectListener selectListener;
    private int sidePadding;
    /**
     * Backs both the adapter and the tap lookup, so a tapped position indexes the same item that
     * was shown.
     */
    private final List<CameraPickerItem> items;

    public CameraPickerDialog(Context context, List<CameraPickerItem> items) {
        super(context);
        this.items = items;
    }

    /**
     * Padding in pixels on the left and right of the dialog's content.
     */
    public final CameraPickerDialog setSidePadding(int sidePadding) {
        this.sidePadding = sidePadding;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.camera_picker_dialog);

        LinearLayout root = (LinearLayout) findViewById(R.id.camera_picker_root);
        // Only the left and right padding change; the layout's own top and bottom padding stay.
        root.setPadding(sidePadding, root.getPaddingTop(), sidePadding, root.getPaddingBottom());

        TextView titleView = (TextView) findViewById(R.id.camera_picker_title);
        titleView.setText(title);
        if (accentColor != 0) {
            titleView.setTextColor(accentColor);
        }

        ListView list = (ListView) findViewById(R.id.camera_picker_list);
        list.setAdapter(new ArrayAdapter<CameraPickerItem>(getContext(), R.layout.camera_picker_item,
                R.id.camera_picker_item_name, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ArrayAdapter fills the name view with the item's toString, which
                // CameraPickerItem does not override, so the name is set again below.
                View row = super.getView(position, convertView, parent);
                TextView name = (TextView) row.findViewById(R.id.camera_picker_item_name);
                name.setText(getItem(position).name);
                // accentColor is read on every bind, so rows drawn after a change pick up the new
                // colour, unlike the title.
                if (accentColor != 0) {
                    name.setTextColor(accentColor);
                }
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectListener != null) {
                    selectListener.onCameraSelected(items.get(position).deviceId);
                }
            }
        });
    }
}
