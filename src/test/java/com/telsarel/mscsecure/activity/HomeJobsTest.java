/*
 * Tests Home: a tile for each camera, the status poll that dims cameras that do not answer and
 * warns about them on a later run, the navigation drawer, leaving through KillApp, and logout.
 * Each test starts from a fresh StandIns setup, with the device unit set to StandIns.MAC and KEY,
 * home Wi-Fi on and the restart flag cleared. LocalBroadcastManager's singleton is dropped before
 * and after each test. Robolectric does not run the status service itself, so runStatusService
 * finds Home's last CameraStatusService intent, runs it by hand and idles the main looper so
 * results reach the views.
 */
package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.service.CameraStatusService;
import com.telsarel.mscsecure.service.NetworkStateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 6: Home. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * MAC of a second camera that no device answers for, so the status poll finds it offline.
     */
    private static final String GARAGE = "0A0B0C0D0E0F";

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        StandIns.start();
        // A fresh app gets a fresh LocalBroadcastManager: screens of earlier tests stay registered in the old one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StandIns.device.setUnit(StandIns.MAC, StandIns.KEY);
        // other screens (camera settings, settings) leave a Home restart pending
        HomeActivity.restartPending = false;
        StandIns.onHomeWifi();
    }

    /**
     * Adds Porch on StandIns.MAC, which the device answers, plus one Garage camera for each extra
     * MAC with its own key and address, then logs in.
     */
    private static HomeActivity logIn(String email, int plan, String... cameras) throws Exception {
        StandIns.server.addUser(email, "pw123456", "Home", "User");
        StandIns.server.setPlanType(email, plan);
        StandIns.server.addDevice(email, StandIns.MAC, StandIns.KEY, "Porch", 1, 5, "127.0.0.1", true);
        for (String mac : cameras) {
            StandIns.server.addDevice(email, mac, "K" + mac, "Garage", 1, 5, "127.0.0.2", true);
        }
        return StandIns.next(StandIns.logIn(email, "pw123456"), HomeActivity.class);
    }

    /** Runs the status service Home started last, as the system would. */
    private static void runStatusService(HomeActivity home) {
        Intent intent;
        // Skips the other services Home started; if no CameraStatusService intent is left,
        // getNextStartedService returns null and the test fails in the loop condition.
        do {
            intent = shadowOf(home).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(CameraStatusService.class.getName()));
        // handleIntent runs the service's work on the test thread, so the poll is complete before
        // the looper is idled.
        Robolectric.buildIntentService(CameraStatusService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer's slide run its frames. */
    private static void settle(View view) {
        // Thirty 20 ms steps give the drawer 600 ms of animation, and the root view is drawn at
        // each step so the slide keeps advancing.
        android.graphics.Canvas canvas = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            view.getRootView().draw(canvas);
        }
    }

    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when there is no dialog, when the latest one is no longer showing, or when its
        // text lacks the string.
        return dialog != null && dialog.isShowing() && StandIns.text(dialog.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void homeShowsTheCamerasTheirStateTheDrawerAndLeaves() throws Exception {
        // The service keeps hasRun and lastPopupTime in static fields across tests; clearing them
        // makes this poll a first run, which dims offline cameras without showing the popup.
        ReflectionHelpers.setStaticField(CameraStatusService.class, "hasRun", false);
        ReflectionHelpers.setStaticField(CameraStatusService.class, "lastPopupTime", 0L);
        HomeActivity home = logIn("home@t.test", 2, GARAGE);
        // Tiles read Home, each camera by name, Alerts, then Split screen because there are two
        // cameras; the other test shows one camera gets no Split screen tile.
        assertEquals("Home\nPorch\nGarage\nAlerts\nSplit screen\n", StandIns.text(home.getWindow().getDecorView()));
        View porch = home.iconList.getChildAt(0), garage = home.iconList.getChildAt(1);
        // Before any poll every tile is clickable; after the poll the Garage tile loses its
        // listener and dims to 0.3 alpha while Porch stays at 1.
        assertTrue(garage.hasOnClickListeners());

        // The first poll: the device answers discovery, the Garage camera does not and is greyed
        runStatusService(home);
        assertTrue(porch.hasOnClickListeners());
        assertEquals(1f, porch.findViewById(R.id.thingTypeIcon).getAlpha(), 0f);
        assertFalse(garage.hasOnClickListeners());
        assertEquals(0.3f, garage.findViewById(R.id.thingTypeIcon).getAlpha(), 0f);
        String offline = Message.findByCode(109).getBody();
        assertFalse(dialogShows(offline));
        // 60 s later the next poll tells of the camera that is offline
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        runStatusService(home);
        assertTrue(dialogShows(offline));
        ShadowDialog.getLatestDialog().dismiss();

        // The drawer opens from the toolbar and Back closes it; Back again leaves through KillApp
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        shadowOf(home).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        home.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // With the drawer closed, Back starts KillApp in a new cleared task; KillApp is finishing
        // right after create and has stopped NetworkStateService.
        home.onBackPressed();
        Intent kill = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, kill.getFlags());
        KillApp killApp = Robolectric.buildActivity(KillApp.class, kill).create().get();
        assertTrue(killApp.isFinishing());
        assertEquals(NetworkStateService.class.getName(),
                shadowOf(killApp).getNextStoppedService().getComponent().getClassName());

        // Logout in the drawer goes back to the login screen in a new task
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        // Logout starts SplashActivity in a new cleared task and finishes Home.
        Intent logout = shadowOf(home).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), logout.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, logout.getFlags());
        assertTrue(home.isFinishing());
    }

    @Test
    public void oneCameraHasNoSplitScreenTile() throws Exception {
        HomeActivity home = logIn("homeonecamera@t.test", 2);
        assertEquals("Home\nPorch\nAlerts\n", StandIns.text(home.getWindow().getDecorView()));
    }
}
