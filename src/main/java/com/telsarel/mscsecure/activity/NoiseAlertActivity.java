package com.telsarel.mscsecure.activity;

import android.view.View;

import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.openhapp.android.R;

import java.text.ParseException;
import java.util.Date;

/**
 * Activity listing noise event alerts grouped by date, with individual events under each date.
 * The video player is hidden.
 */
public class NoiseAlertActivity extends AlertNativeEventActivity {
    @Override
    protected final void loadData() {
        // Title for this alert type
        title = getString(R.string.alerts_picker_noise_title_text);
        // Event type
        eventType = "noise";

        // Noise alerts have no video, so the player stays hidden for the whole screen.
        mPlayer.setVisibility(View.GONE);
    }

    @Override
    protected final void onAlertsLoaded(AlertNativeEventResponse response) {
        // Clear current items
        alerts.clear();

        // Starts as null, so the first parsed alert always opens a date header.
        String currentDate = null;
        for (AlertNativeEventResponse.AlertsItem item : response.alerts) {
            try {
                // An alert whose alertDate fails to parse is skipped and the loop moves on to the
                // next one.
                Date dtDate = dateFormat.parse(item.alertDate);

                String combinedString = timeFormat.format(dtDate);

                //split the combined string dateStr&timeStr
                String dateStr = combinedString.split("&")[0]; //After split dateStr
                // timeFormat must produce "date&time" with one '&'; with no '&', index 1 throws
                // outside the ParseException catch.
                String timeStr = combinedString.split("&")[1]; //After split timeStr

                // Only consecutive alerts that share a date are grouped under one header.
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
        // With the player hidden there is nothing to view, so the button is hidden and also
        // disabled.
        holder.viewButton.setVisibility(View.GONE);
        holder.viewButton.setClickable(false);
        holder.viewButton.setEnabled(false);

        holder.viewerName.setVisibility(View.GONE); // not shown for noise alerts
    }

}
