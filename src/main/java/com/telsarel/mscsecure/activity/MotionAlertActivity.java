package com.telsarel.mscsecure.activity;

import android.view.View;

import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.openhapp.android.R;

import java.text.ParseException;
import java.util.Date;

/**
 * Activity listing motion event alerts grouped by date, with individual events under each date.
 * The video player is shown above the list.
 */

public class MotionAlertActivity extends AlertNativeEventActivity {

    @Override
    protected final void loadData() {
        // Title for this alert type
        title = getString(R.string.alerts_picker_motion_title_text);
        // Event type
        eventType = "motion";

        // Show the player and keep the screen on
        mPlayer.setVisibility(View.VISIBLE);
        mPlayer.setEnabled(true);
        // The screen stays on while the player surface is showing, so playback is not cut off by
        // the display timing out.
        mPlayer.getSurfaceView().setKeepScreenOn(true);
    }

    @Override
    protected final void onAlertsLoaded(AlertNativeEventResponse response) {
        // clear current items
        alerts.clear();
        // Starts as null, so the first parsed alert always opens a date header.
        String currentDate = null;

        for (AlertNativeEventResponse.AlertsItem item : response.alerts) {
            // An alert whose alertDate fails to parse is skipped and the loop moves on to the next
            // one.
            try {
                Date dtDate = dateFormat.parse(item.alertDate);
                String combinedString = timeFormat.format(dtDate);

                // Split combined string dateStr&timeStr
                String dateStr = combinedString.split("&")[0]; // After split dateStr
                // timeFormat must produce "date&time" with exactly one '&'; with no '&', split
                // returns one element and index 1 throws, which the ParseException catch does not
                // handle.
                String timeStr = combinedString.split("&")[1]; // After split timeStr

                // Grouping assumes the alerts arrive ordered by date. Three alerts on two dates
                // give five rows: header, time, time, header, time. A date that shows up again
                // later gets a second header.
                if (!dateStr.equals(currentDate)) {
                    // New date header (type 1)
                    AlertItem dateItem = new AlertItem(1, item, dateStr);
                    alerts.add(dateItem);

                    currentDate = dateStr;
                }

                // Add time item (type 0)
                AlertItem timeItem = new AlertItem(0, item, timeStr);
                alerts.add(timeItem);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Refresh the list
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void bindViewHolder(AlertAdapter.ViewHolder holder) {
        holder.viewButton.setVisibility(View.VISIBLE);
        holder.viewButton.setClickable(true);
        holder.viewButton.setEnabled(true);

        // Viewer name is not shown for motion alerts
        holder.viewerName.setVisibility(View.GONE);
    }

}
