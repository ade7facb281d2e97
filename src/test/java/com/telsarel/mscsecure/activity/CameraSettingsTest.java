/*
 * Drives the camera settings screens against the StandIns server: a user with one device logs in,
 * opens the camera list from Home's drawer, then the details screen, and every change made there
 * is checked both on screen and in what the server recorded. The tests rely on static state shared
 * across screens (AppState.cameras, HomeActivity.restartPending,
 * CamerasSettingsActivity.needsRefresh), so setUp resets it before each test. The helpers log in
 * on a chosen plan, open details for the first camera, slice the server's request log, and tell
 * whether the screen has put its switch listeners back after a save.
 */
package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Job 10: camera settings (drawer Cameras, details, rename, noise and motion alerts, delete). */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    /**
     * Password for every account these tests create, reused when the plan-one test logs the same
     * account in again.
     */
    private static final String PW = "secret12";

    @Before
    public void setUp() {
        // Runs first so each test starts on a fresh StandIns environment; the two flags cleared
        // after it could otherwise carry over from a test that marked Home or the camera list for
        // a refresh.
        StandIns.start();
        HomeActivity.restartPending = false;
        CamerasSettingsActivity.needsRefresh = false;
    }

    @Test
    public void drawerCamerasRenameAlertsAndDelete() throws Exception {
        String email = "camsettings@t.test", mac = "0A1B2C3D4E01";
        // Plan 2 gives the noise and motion section that plan 1 hides in the second test.
        HomeActivity home = logIn(email, mac, 2);
        Menu drawer = ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(drawer.findItem(R.id.drawer_cameras).isVisible());
        // Robolectric records the started intent instead of launching the screen, so the test
        // reads that intent and builds the activity from it.
        drawer.performIdentifierAction(R.id.drawer_cameras, 0);
        Intent camerasIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(CamerasSettingsActivity.class.getName(), camerasIntent.getComponent().getClassName());
        ActivityController<CamerasSettingsActivity> camerasCtl =
                Robolectric.buildActivity(CamerasSettingsActivity.class, camerasIntent).setup();
        final CamerasSettingsActivity cameras = camerasCtl.get();
        final ListView list = cameras.findViewById(R.id.available_cam_list);
        // The list fills asynchronously; exactly one row is expected, for the single device logIn
        // added.
        StandIns.waitFor(() -> list.getChildCount() == 1);
        assertTrue(StandIns.text(list).contains("Porch"));
        // Tapping the row's button starts CameraDetailsActivity; pausing and stopping the list
        // lets its restart be checked later.
        list.getChildAt(0).findViewById(R.id.button_thing_rl).performClick();
        camerasCtl.pause().stop();

        Intent detailsIntent = shadowOf(cameras).getNextStartedActivity();
        assertEquals(CameraDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        // The details screen finds its camera by the cameraID extra, which must match the id of
        // the first camera in AppState.
        assertEquals(AppState.cameras.get(0).getId(), detailsIntent.getExtras().get("cameraID"));
        final CameraDetailsActivity details = Robolectric.buildActivity(CameraDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("Porch", details.cameraNameValue.getText().toString());
        // A maximum of 95 on the noise bar is the sign that the screen has finished setting up its
        // level bars.
        StandIns.waitFor(() -> details.noiseAlertVolumeSeekbar.getMax() == 95);

        // rename
        details.cameraNameContainer.performClick();
        // Every popup here is a PopupDialog whose fields[0] is its text field and whose view with
        // id 1 is clicked to confirm.
        PopupDialog rename = (PopupDialog) ShadowDialog.getLatestDialog();
        rename.fields[0].setText("Front door");
        rename.findViewById(1).performClick();
        StandIns.waitFor(() -> details.cameraNameValue.getText().toString().equals("Front door"));
        // The new name has to reach both the server, through a /registerdevice2/ call with action
        // name, and the local Camera record loaded by device id.
        assertEquals("Front door", StandIns.server.getDeviceName(mac));
        assertEquals("name", StandIns.server.lastRequest("/registerdevice2/").get("action"));
        String deviceId = StandIns.server.getDeviceID(mac);
        assertEquals("Front door", new Camera(details, deviceId).getName());

        // motion alerts on (tapping the row) open the level bar; letting go of the bar sets the level
        assertEquals(View.GONE, details.motionLevelSeekbar.getVisibility());
        details.motionContainer.performClick();
        assertEquals(View.VISIBLE, details.motionLevelSeekbar.getVisibility());
        // Index 2 of getNoiseAndMotion is the motion switch. The tap waits until the server has it
        // on, the screen listens again, and the bar has a width, because a tap at a fraction of
        // zero width has no point to land on.
        StandIns.waitFor(() -> StandIns.server.getNoiseAndMotion(mac)[2] == 1 && listening(details)
                && details.motionLevelSeekbar.getWidth() > 0);
        // At 0.8 of the width a 95-step bar gives about 0.8 × 95 = 76, so the level is only
        // bounded between 50 and 95 rather than pinned.
        StandIns.tap(details.motionLevelSeekbar, 0.8f);
        final int level = details.motionLevelSeekbar.getProgress();
        assertTrue(String.valueOf(level), level > 50 && level <= 95);
        // Index 3 holds the motion level, which must equal the bar's progress once the /useralert
        // save is answered.
        StandIns.waitFor(() -> StandIns.server.getNoiseAndMotion(mac)[3] == level);
        assertEquals("setNoiseAndMotion", StandIns.server.lastRequest("/useralert").get("action"));

        // the list shows the new name once the details screen is left
        camerasCtl.restart().start().resume();
        assertTrue(cameras.isFinishing());
        CamerasSettingsActivity again = StandIns.next(cameras, CamerasSettingsActivity.class);
        final ListView list2 = again.findViewById(R.id.available_cam_list);
        StandIns.waitFor(() -> list2.getChildCount() == 1);
        assertTrue(StandIns.text(list2).contains("Front door"));

        // delete: offline only the network popup shows; then confirm, the deleted screen names the camera, back Home without it
        CamerasSettingsActivity.needsRefresh = false;
        ConnectivityManager cm = (ConnectivityManager) details.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the delete button shows only the popup with message 126. The
        // saved NetworkInfo is put back before the second click.
        shadowOf(cm).setActiveNetworkInfo(null);
        details.deleteCameraButton.performClick();
        assertTrue(StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Message.findByCode(126).getBody()));
        shadowOf(cm).setActiveNetworkInfo(network);
        details.deleteCameraButton.performClick();
        PopupDialog confirm = (PopupDialog) ShadowDialog.getLatestDialog();
        // The confirm popup names the camera by its current name, with its MAC in parentheses.
        assertTrue(StandIns.text(confirm.getWindow().getDecorView()).contains("Delete Front door (" + mac + ")"));
        confirm.findViewById(1).performClick();
        // After details finishes, the server holds no group for the MAC, the last
        // /registerdevice2/ call was a delete, and a Camera loaded by the old device id has no id,
        // so the local record is gone too.
        StandIns.waitFor(details::isFinishing);
        assertNull(StandIns.server.getDeviceGroup(mac));
        assertEquals("delete", StandIns.server.lastRequest("/registerdevice2/").get("action"));
        assertNull(new Camera(details, deviceId).getId());
        assertTrue(CamerasSettingsActivity.needsRefresh);
        CameraDeletedActivity deleted = StandIns.next(details, CameraDeletedActivity.class);
        assertTrue(StandIns.text(deleted.getWindow().getDecorView()).contains("Front door was removed"));
        // Back from the deleted screen passes through two Home instances; the second is the one
        // checked, and it must show the empty state without the camera.
        deleted.onBackPressed();
        HomeActivity restarting = StandIns.next(deleted, HomeActivity.class);
        HomeActivity back = StandIns.next(restarting, HomeActivity.class);
        String shown = StandIns.text(back.getWindow().getDecorView());
        assertTrue(shown, !shown.contains("Front door") && shown.contains("No cameras yet"));
    }

    @Test
    public void noiseAndMotionLevelsStayWithinFiveToNinetyFiveAndPlanOneHasNone() throws Exception {
        String email = "camlevels@t.test", mac = "0A1B2C3D4E02";
        logIn(email, mac, 2);
        // another phone left the levels at the ends of the server's range
        StandIns.call("/useralert?action=setNoiseAndMotion&userGroup=" + StandIns.server.getUserGroup(email) + "&deviceID="
                + StandIns.server.getDeviceID(mac) + "&enableNoise=1&noiseLevel=0&enableMotion=1&motionLevel=100");
        // The details screen loads the server's levels as it opens; the motion bar turning visible
        // shows that load has finished.
        final CameraDetailsActivity details = openDetails();
        StandIns.waitFor(() -> details.motionLevelSeekbar.getVisibility() == View.VISIBLE);
        assertTrue(details.enableNoiseCheckbox.isChecked());
        assertEquals(View.VISIBLE, details.noiseLevelLabel.getVisibility());
        // One save sends all four values, so unchecking noise also sends the loaded 0 and 100,
        // which must arrive clamped to 5 and 95.
        details.enableNoiseCheckbox.performClick();
        StandIns.waitFor(() -> StandIns.server.getNoiseAndMotion(mac)[0] == 0);
        Map<String, String> sent = StandIns.server.lastRequest("/useralert");
        assertEquals("5", sent.get("noiseLevel"));
        assertEquals("95", sent.get("motionLevel"));
        assertEquals(View.GONE, details.noiseLevelLabel.getVisibility());

        // a save that cannot reach the service puts the switch back, and the next one is sent
        StandIns.waitFor(() -> listening(details));
        // The click runs while the service cannot be reached. Once the error popup is dismissed,
        // the checkbox and the level label must be back in the unchecked state.
        StandIns.unreachable(() -> details.enableNoiseCheckbox.performClick());
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(details.enableNoiseCheckbox.isChecked());
        assertEquals(View.GONE, details.noiseLevelLabel.getVisibility());
        // Clicking the row after the failure must still send a save, which shows the screen kept
        // listening.
        details.noiseContainer.performClick();
        StandIns.waitFor(() -> StandIns.server.getNoiseAndMotion(mac)[0] == 1);

        // plan 1 (the same account logging in again): no noise and motion section, nothing asked of the server
        StandIns.server.setPlanType(email, 1);
        StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
        // Later checks look only at requests after this count, so only calls made by the plan-1
        // details screen are judged.
        int calls = StandIns.server.requestLog().size();
        final CameraDetailsActivity free = openDetails();
        assertEquals(View.GONE, free.noiseContainer.getVisibility());
        assertEquals(View.GONE, free.motionContainer.getVisibility());
        // Confirming the unchanged name still calls /registerdevice2, which gives a point to wait
        // for before checking that no /useralert call went out.
        free.cameraNameContainer.performClick();
        ((PopupDialog) ShadowDialog.getLatestDialog()).findViewById(1).performClick();
        StandIns.waitFor(() -> since(calls).contains("GET /registerdevice2"));
        assertFalse(since(calls).contains("GET /useralert"));
    }

    /**
     * Registers the user and one device named Porch at the given MAC, sets the plan, logs in and
     * returns the Home screen that opens next.
     */
    private static HomeActivity logIn(String email, String mac, int plan) throws Exception {
        StandIns.server.addUser(email, PW, "F", "L");
        StandIns.server.addDevice(email, mac, "KEY12345", "Porch", 1, 5, "127.0.0.1", true);
        StandIns.server.setPlanType(email, plan);
        return StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
    }

    /** The calls the server had after the first n. */
    private static List<String> since(int n) {
        // Entries are text such as GET /useralert; n must not exceed the log's size or subList
        // throws.
        List<String> log = StandIns.server.requestLog();
        return log.subList(n, log.size());
    }

    private static CameraDetailsActivity openDetails() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraDetailsActivity.class);
        // Always opens the first camera in AppState, sending its Integer id unboxed under
        // cameraID.
        intent.putExtra("cameraID", AppState.cameras.get(0).getId().intValue());
        return Robolectric.buildActivity(CameraDetailsActivity.class, intent).setup().get();
    }

    /** Whether the screen listens to its switches again (the reply to the last save has come). */
    private static boolean listening(CameraDetailsActivity details) {
        // Only the motion checkbox is read, through the framework's private
        // mOnCheckedChangeListener field, so the check holds only while that listener is removed
        // and restored together with the screen's other switches.
        return ReflectionHelpers.getField(details.enableMotionCheckbox, "mOnCheckedChangeListener") != null;
    }
}
