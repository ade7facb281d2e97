package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.telsarel.mscsecure.view.CameraPickerDialog;
import com.telsarel.mscsecure.view.PinnedSectionListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TimeZone;

/** Job 12: alerts (Home tile, picker, event lists by camera under date headers, clips, time zone). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * One password for every user these tests create.
     */
    private static final String PW = "secret12";

    @Before
    public void setUp() {
        StandIns.start();
        // restartPending is static, so it is cleared before each test rather than carried over
        // from another.
        HomeActivity.restartPending = false;
    }

    @Test
    public void alertsTileMotionListPlaysAClip() throws Exception {
        String mac = "0A1B2C3D4D01";
        HomeActivity home = logIn("alerts@t.test", mac, 2);
        String clip = StandIns.server.getUrl() + "/clips/1.mp4";
        int closed;
        // Opening a server socket on port 0 and closing it at once yields a local port that
        // nothing listens on. The clip below uses it so that it cannot be fetched.
        try (ServerSocket nobody = new ServerSocket(0)) {
            closed = nobody.getLocalPort();
        }
        StandIns.server.addAlertEvent(mac, "motion", "2026-12-01 10:00:00", clip, "");
        StandIns.server.addAlertEvent(mac, "motion", "2026-12-01 11:30:00", "http://127.0.0.1:" + closed + "/clips/2.mp4", "");
        StandIns.server.addAlertEvent(mac, "motion", "2026-12-02 09:15:00", clip, "");
        // A noise event with no clip must not appear in the motion list, which holds five entries:
        // two headers and three motion rows.
        StandIns.server.addAlertEvent(mac, "noise", "2026-12-03 09:15:00", null, "");

        tile(home, "Alerts").performClick();
        AlertsPickerActivity picker = StandIns.next(home, AlertsPickerActivity.class);
        picker.motionButton.performClick();
        final MotionAlertActivity motion = StandIns.next(picker, MotionAlertActivity.class);
        pickCamera(motion, 0);
        StandIns.waitFor(() -> motion.adapter.getCount() > 0);
        assertEquals("Porch", motion.mChooseCameraName.getText().toString());
        // The request names the alert type and the camera that was picked.
        assertEquals("motion", StandIns.server.lastRequest("/nativeEvents").get("alertType"));
        assertEquals(mac, StandIns.server.lastRequest("/nativeEvents").get("mac"));
        // newest first: 2 December (09:15), 1 December (11:30, 10:00)
        assertEquals("[1, 0, 1, 0, 0]", types(motion));
        // Headers carry the day of the month and rows carry the time; index 1 is the first row
        // under the first header.
        assertTrue(motion.alerts.get(0).text.contains("02") && motion.alerts.get(1).text.startsWith("09:15"));
        assertTrue(motion.alerts.get(2).text.contains("01") && motion.alerts.get(4).text.startsWith("10:00"));
        // Header rows use the pinned view type of the PinnedSectionListView, and event rows do
        // not.
        assertTrue(motion.mListView instanceof PinnedSectionListView);
        assertTrue(motion.adapter.isPinnedViewType(motion.adapter.getItemViewType(0)));
        assertFalse(motion.adapter.isPinnedViewType(motion.adapter.getItemViewType(1)));

        // the clip of an event plays in the player
        final ListView list = motion.mListView;
        // Rows exist only after the ListView has laid them out on the looper, so the wait comes
        // before child 1, the first event row, is read.
        StandIns.waitFor(() -> list.getChildCount() >= 2);
        View play = list.getChildAt(1).findViewById(R.id.view_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(motion.progressDialog.isShowing());
        StandIns.waitFor(() -> !motion.progressDialog.isShowing());
        assertNotNull(motion.mPlayer.getVideoShot(-1, -1));

        // a clip that does not answer: the spinner stays (the playing clip's close doesn't end it)
        // until, 30 s on, the player gives up and says so
        motion.adapter.getView(3, null, list).findViewById(R.id.view_button).performClick();
        // Row 3 is the event whose clip points at the closed port. idleFor moves only looper time,
        // so 29 s pass at once, and just short of 30 s the spinner is still up with no video shot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertTrue(motion.progressDialog.isShowing());
        assertNull(motion.mPlayer.getVideoShot(-1, -1));
        // The extra second makes 29 + 1 = 30 s, the point at which the player gives up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(motion.progressDialog.isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertTrue(StandIns.text(popup.getWindow().getDecorView()).contains(motion.getString(R.string.no_network_popup_body)));
    }

    @Test
    public void listsGroupEventsUnderDateHeadersByType() throws Exception {
        String mac = "0A1B2C3D4D02";
        logIn("alertlists@t.test", mac, 2);
        // The viewer event carries the account that did the viewing, which the row shows in its
        // account-name field.
        StandIns.server.addAlertEvent(mac, "viewer", "2026-12-01 10:00:00", null, "grandma@t.test");
        StandIns.server.addAlertEvent(mac, "noise", "2026-12-01 23:59:59", null, "");
        StandIns.server.addAlertEvent(mac, "noise", "2026-12-02 00:00:00", null, "");

        final ViewerAlertActivity viewer = open(ViewerAlertActivity.class);
        // The viewer list's player is GONE before any camera is picked.
        assertEquals(View.GONE, viewer.mPlayer.getVisibility());
        pickCamera(viewer, 0);
        // A count of 2 is one header and one viewer row; the noise events are not in this list.
        StandIns.waitFor(() -> viewer.adapter.getCount() == 2);
        View row = viewer.adapter.getView(1, null, viewer.mListView);
        assertEquals("grandma@t.test", ((android.widget.TextView) row.findViewById(R.id.viewer_account_name)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.view_button).getVisibility());

        // one second apart across midnight: two dates, two headers; no clip to play for noise
        final NoiseAlertActivity noise = open(NoiseAlertActivity.class);
        pickCamera(noise, 0);
        // A count of 4 is two headers plus two noise rows.
        StandIns.waitFor(() -> noise.adapter.getCount() == 4);
        assertEquals("[1, 0, 1, 0]", types(noise));
        assertEquals(View.GONE, noise.adapter.getView(1, null, noise.mListView).findViewById(R.id.view_button).getVisibility());

        // events not in date order get a header each time the date changes; an unreadable date is left out
        AlertNativeEventResponse reply = new AlertNativeEventResponse();
        // The reply is built by hand and passed straight to onAlertsLoaded without the server, so
        // the events arrive exactly in the order listed.
        reply.alerts = new ArrayList<AlertNativeEventResponse.AlertsItem>();
        for (String date : new String[]{"2026-12-01 08:00:00", "2026-12-01 07:00:00", "yesterday",
                "2026-11-30 08:00:00", "2026-12-01 06:00:00"}) {
            AlertNativeEventResponse.AlertsItem item = new AlertNativeEventResponse.AlertsItem();
            item.alertDate = date;
            reply.alerts.add(item);
        }
        noise.onAlertsLoaded(reply);
        // Trace: the first two dates share a day (header, row, row); the unreadable one adds
        // nothing; the next is an earlier day (header, row); the last returns to the first day and
        // so gets a header again (header, row). That makes seven entries.
        assertEquals("[1, 0, 0, 1, 0, 1, 0]", types(noise));
    }

    @Test
    public void timeZoneCardReadsAndSetsTheZone() throws Exception {
        String email = "alerttz@t.test";
        logIn(email, "0A1B2C3D4D03", 2);
        AlertsPickerActivity picker = open(AlertsPickerActivity.class);
        picker.timeZoneButton.performClick();
        final TimezoneListActivity zones = StandIns.next(picker, TimezoneListActivity.class);
        // Row positions are taken from the order of TimeZone.getAvailableIDs(), which the list
        // must follow for these indexes to hit the right rows.
        final int utc = java.util.Arrays.asList(TimeZone.getAvailableIDs()).indexOf("UTC");
        // Waits until the UTC row shows its check, the zone marked as current before any change is
        // made.
        StandIns.waitFor(() -> zones.timezoneList.getAdapter().getView(utc, null, zones.timezoneList)
                .findViewById(R.id.location_list_item_check).getVisibility() == View.VISIBLE);
        int paris = java.util.Arrays.asList(TimeZone.getAvailableIDs()).indexOf("Europe/Paris");
        // Tapping the Paris row sends that zone to the server. The wait ends on the confirmation
        // popup, and dismissing it finishes the list screen.
        zones.timezoneList.performItemClick(null, paris, paris);
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Europe/Paris", StandIns.server.getTimeZone(email));
        assertTrue(StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Your changes were saved"));
        ShadowDialog.getLatestDialog().dismiss();
        StandIns.waitFor(zones::isFinishing);
    }

    @Test
    public void planGatesTheAlertsTile() throws Exception {
        // plan 1: the camera tiles and no alerts tile
        String email = "alertplan@t.test";
        HomeActivity unpaid = logIn(email, "0A1B2C3D4D04", 1);
        assertNotNull(tile(unpaid, "Porch"));
        assertNull(tile(unpaid, "Alerts"));

        // plan 0 (the same account logging in again): the tile opens the plan offer page
        StandIns.server.setPlanType(email, 0);
        // The server's plan is changed before the new login, so the login picks up plan 0.
        HomeActivity offered = StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
        tile(offered, "Alerts").performClick();
        Intent offer = shadowOf(offered).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), offer.getComponent().getClassName());
        // The offer opens in the WebView screen at the server's plans path with the droid device
        // parameter, titled with the plan-details string.
        assertEquals(StandIns.server.getUrl() + "/plans?device=droid", offer.getStringExtra("url"));
        assertEquals(offered.getString(R.string.plan_details_title), offer.getStringExtra("title"));

        // plan 3: the tile opens the alerts
        StandIns.server.setPlanType(email, 3);
        HomeActivity paid = StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
        tile(paid, "Alerts").performClick();
        assertEquals(AlertsPickerActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Registers the user with one camera named Porch at the given plan, logs in and returns the
     * Home screen the login opened.
     */
    private static HomeActivity logIn(String email, String mac, int plan) throws Exception {
        StandIns.server.addUser(email, PW, "F", "L");
        StandIns.server.addDevice(email, mac, "KEY12345", "Porch", 1, 5, "127.0.0.1", true);
        StandIns.server.setPlanType(email, plan);
        return StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
    }

    private static <T extends android.app.Activity> T open(Class<T> type) {
        // Builds the screen from an explicit intent with no extras instead of tapping through
        // Home.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** The Home tile whose label is the given text, or null. */
    private static View tile(HomeActivity home, String label) {
        ViewGroup grid = home.findViewById(R.id.thingsGridContainer);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // A tile matches only when all its visible text, trimmed, equals the label, so a tile
            // that shows anything else as well does not match.
            if (StandIns.text(grid.getChildAt(i)).trim().equals(label)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the camera picker and taps the camera at the given row. */
    private static void pickCamera(AlertNativeEventActivity screen, int row) throws Exception {
        screen.mChooseButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker must be a CameraPickerDialog. Its list fills on the looper, so the wait for
        // enough rows comes before the click, and picking a camera must close the dialog.
        assertTrue(dialog instanceof CameraPickerDialog);
        final ListView cameras = dialog.findViewById(R.id.camera_picker_list);
        StandIns.waitFor(() -> cameras.getChildCount() > row);
        cameras.performItemClick(cameras.getChildAt(row), row, row);
        assertFalse(dialog.isShowing());
    }

    private static String types(AlertNativeEventActivity screen) {
        StringBuilder out = new StringBuilder();
        for (AlertNativeEventActivity.AlertItem item : screen.alerts) {
            // Joins the viewTypes as "[a, b]"; an empty list gives "[]".
            out.append(out.length() == 0 ? "" : ", ").append(item.viewType);
        }
        return "[" + out + "]";
    }
}
