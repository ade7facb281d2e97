/*
 * Builds one row per time zone id, in the order TimeZone.getAvailableIDs returns them, so a row
 * position and an index into timeZoneIds name the same zone. onCreate asks the server for the zone
 * of the account's user group, and GetTimeZoneCallback checks that row and scrolls to it. A tap on
 * another row sends that zone. Only SetTimeZoneCallback moves the check, shows message 1021 and
 * closes the screen once the dialog is dismissed. selectedIndex is the state that the tap listener
 * and both callbacks share.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.TimeZoneResponse;
import com.telsarel.mscsecure.view.NameListAdapter;
import com.openhapp.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists the time zones by id with their offset from GMT. The account's zone, read from the server,
 * is checked; tapping another sends it to the server, and the screen closes once it is set.
 */
public class TimezoneListActivity extends BaseActivity {

    ListView timezoneList;
    private NameListAdapter adapter;
    /**
     * A fixed-size list from Arrays.asList; its indexes match the adapter's rows because names is
     * built from it in the same order.
     */
    private List<String> timeZoneIds;
    /**
     * -1 while no row is checked.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_timezone_list);

        timezoneList = (ListView) findViewById(R.id.timezone_list);

        title = getString(R.string.timezone_title);

        timeZoneIds = Arrays.asList(TimeZone.getAvailableIDs());
        List<String> names = new ArrayList<String>();
        for (String id : timeZoneIds) {
            // A row reads like "Asia/Kolkata (GMT+05:30)"; the offset is taken for the current
            // instant, so it includes daylight time where that is in force.
            names.add(id + " (" + gmtOffset(TimeZone.getTimeZone(id)) + ")");
        }
        adapter = new NameListAdapter(this, names);
        timezoneList.setAdapter(adapter);

        timezoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on the row already checked sends nothing. selectedIndex is not changed
                // here, because the check moves only when the server confirms.
                if (position != selectedIndex) {
                    ApiManager.getTimeZoneService().setTimeZone("set", account.getUserGroup(),
                            timeZoneIds.get(position), new SetTimeZoneCallback(TimezoneListActivity.this, position));
                }
            }
        });

        // The list can be used while this request runs; if the request fails, onSuccess never
        // runs, no row is checked and selectedIndex stays -1.
        ApiManager.getTimeZoneService().getTimeZone("get", account.getUserGroup(), new GetTimeZoneCallback(this));
    }

    /**
     * For example GMT+05:30 or GMT-03:00, at the current date.
     */
    private static String gmtOffset(TimeZone timeZone) {
        // The offset in milliseconds at this instant, cut to whole minutes: for Asia/Kolkata,
        // 19800000 ms gives 330.
        int minutes = timeZone.getOffset(System.currentTimeMillis()) / 60000;
        char sign = minutes < 0 ? '-' : '+';
        // The sign is taken before the absolute value, so hours and minutes format without a
        // minus: -180 gives '-' and then 03:00.
        minutes = Math.abs(minutes);
        return String.format(Locale.US, "GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
    }

    /**
     * The adapter keeps one row view per position, so the check box is set on that row whether
     * or not it is on screen.
     */
    private void selectRow(int position) {
        // The old row's check is hidden first; while selectedIndex is -1 there is none to hide.
        if (selectedIndex != -1) {
            adapter.getView(selectedIndex, null, timezoneList)
                    .findViewById(R.id.location_list_item_check).setVisibility(View.INVISIBLE);
        }
        adapter.getView(position, null, timezoneList)
                .findViewById(R.id.location_list_item_check).setVisibility(View.VISIBLE);
        selectedIndex = position;
    }

    private final class GetTimeZoneCallback extends BaseCallback<TimeZoneResponse> {

        public GetTimeZoneCallback(Activity activity) {
            super(activity);
        }

        @Override
        public final void onSuccess(TimeZoneResponse timeZoneResponse) {
            // indexOf gives -1 when the server's zone is null or is not among this device's ids,
            // and then nothing is checked.
            int index = timeZoneIds.indexOf(timeZoneResponse.timeZone);
            if (index != -1) {
                selectRow(index);
                // setSelection scrolls the list so that the checked row is in view.
                timezoneList.setSelection(index);
            }
        }

        @Override
        public final void onAllFailures() {

        }
    }

    /**
     * The tapped row is checked only once the server has taken its zone.
     */
    private final class SetTimeZoneCallback extends BaseCallback<TimeZoneResponse> {
        /**
         * The tapped row, kept because the reply arrives after the tap has been handled.
         */
        private final int position;

        public SetTimeZoneCallback(Activity activity, int position) {
            super(activity);
            this.position = position;
        }

        @Override
        public final void onSuccess(TimeZoneResponse timeZoneResponse) {
            final TimezoneListActivity activity = TimezoneListActivity.this;
            // The row is checked before the dialog opens, so the new check already shows behind
            // the message.
            selectRow(position);

            Message message = Message.findByCode(1021);
            final PopupDialog messageDialog = new PopupDialog(activity, message);
            messageDialog.setCanceledOnTouchOutside(false);

            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // This runs on every dismissal of the dialog, so the screen stays open until
                    // the user closes the message.
                    activity.finish();
                }
            });
            messageDialog.show();
        }

        @Override
        public final void onAllFailures() {

        }
    }
}
