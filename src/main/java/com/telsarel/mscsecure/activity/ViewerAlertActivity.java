/*
 * Fills the inherited alert list with viewer events. loadData sets the title and event type and
 * hides the player. onAlertsLoaded turns each alert into rows grouped under date headers, and
 * bindViewHolder hides the view button and shows the viewer name on each row.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.openhapp.android.R;

import java.text.ParseException;
import java.util.Date;

public class ViewerAlertActivity extends AlertNativeEventActivity {

    @Override
    protected final void loadData()
    {
        title = getString(R.string.alerts_picker_viewer_title_text);
        eventType = "viewer";
        mPlayer.setVisibility(View.GONE);
    }

    @Override
    protected final void onAlertsLoaded(AlertNativeEventResponse data)
    {
        // The list is rebuilt from scratch on every load, so rows never pile up across reloads.
        alerts.clear();
        String currentDate = null;
        for (AlertNativeEventResponse.AlertsItem a : data.alerts)
        {
            try {
                // first, parse the date time string into a real date time object
                Date d = dateFormat.parse(a.alertDate);
                    // recreate the date time as a local date string and a local time string,
                    // separated by "&"
                    String combinedString = timeFormat.format(d);
                    // timeFormat produces the local date and time joined by "&". The first half
                    // becomes the header text and the second half the row text.
                    String localDate = combinedString.split("&")[0];
                    String localTime = combinedString.split("&")[1];
                    // insert the date separator
                    if (!localDate.equals(currentDate))
                    {
                        AlertNativeEventActivity.AlertItem dateItem = new AlertNativeEventActivity.AlertItem(1, a, localDate);
                        alerts.add(dateItem);
                        currentDate = localDate;
                    }
                    // insert the viewer object
                    AlertNativeEventActivity.AlertItem timeItem = new AlertNativeEventActivity.AlertItem(0, a, localTime);
                    alerts.add(timeItem);
            }
            catch (ParseException e)
            {
                // A date that cannot be parsed skips only that alert. The loop goes on with the
                // rest, and currentDate keeps its previous value.
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final void bindViewHolder(AlertNativeEventActivity.AlertAdapter.ViewHolder holder)
    {
        // this will set viewer specific elements
        holder.viewButton.setVisibility(View.GONE);
        holder.viewButton.setClickable(true);
        holder.viewButton.setEnabled(true);
        holder.viewerName.setVisibility(View.VISIBLE);
    }
}
