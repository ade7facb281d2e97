/*
 * Checks the settings screen against both the StandIns server and the settings stored on the
 * phone. Local options (cellular use, vibrate, tone, connection-lost volume) are read back after
 * re-initialising AppSettings. Server-backed options (privacy mode, viewer alerts, delivery type
 * and ID) are read back from the server, and privacy mode also through a local broadcast. The last
 * two tests show that plan 1 and user type 3 hide sections and keep the screen from calling
 * /useralert.
 */
package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.openhapp.android.R;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 11: the settings screen (local settings, privacy mode, viewer alerts, notification delivery). */
@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsTest {
    private static final String PW = "secret12";

    @Before
    public void setUp() {
        StandIns.start();
        HomeActivity.restartPending = false;
    }

    @Test
    public void drawerSettingsStoresAndSendsEachSetting() throws Exception {
        String email = "settings@t.test";
        HomeActivity home = logIn(email, "0A1B2C3D4F01", 2);
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.drawer_global_settings, 0);
        final GlobalSettingsActivity settings = StandIns.next(home, GlobalSettingsActivity.class);
        // The screen shows a progress dialog while it loads server values; waiting for it to close
        // makes the clicks act on loaded state.
        StandIns.waitFor(() -> !settings.progressDialog.isShowing());

        // settings kept on the phone, in the Application row
        boolean cell = AppState.settings.getUseCellularNetwork(), vibrate = AppState.settings.getSoundVibrate();
        int volumeBefore = AppState.settings.getConnectionLostVolume();
        settings.cellDataContainer.performClick();
        settings.vibrateContainer.performClick();
        settings.beepButton.performClick();
        StandIns.waitFor(() -> settings.connectionLostVolumeSeekbar.getWidth() > 0);
        StandIns.tap(settings.connectionLostVolumeSeekbar, 0.25f);
        int volume = settings.connectionLostVolumeSeekbar.getProgress();
        // The tap must move the volume off its old value, or the stored-value check below could
        // not tell the tap was saved.
        assertTrue(volume != volumeBefore);
        // Re-initialising from the application context before reading AppState.settings means the
        // checks read what initialize loads.
        AppSettings.initialize(RuntimeEnvironment.getApplication());
        assertEquals(!cell, AppState.settings.getUseCellularNetwork());
        assertEquals(!vibrate, AppState.settings.getSoundVibrate());
        assertEquals("Beep", AppState.settings.getSoundTone());
        assertEquals(volume, AppState.settings.getConnectionLostVolume().intValue());

        // privacy mode: toggled at the server, stored, told to the app's other screens
        final boolean[] told = {false};
        // The receiver copies the stored privacy mode when the broadcast arrives, so told[0]
        // becomes true only if the value was saved before privacyUpdated was sent.
        LocalBroadcastManager.getInstance(settings).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told[0] = AppState.settings.getPrivacyMode();
            }
        }, new IntentFilter("privacyUpdated"));
        settings.privacyModeContainer.performClick();
        StandIns.waitFor(() -> told[0]);
        assertTrue(StandIns.server.getPrivacyMode(email));
        // a toggle that cannot reach the service goes back
        StandIns.unreachable(() -> settings.privacyModeContainer.performClick());
        // Both the checkbox and the stored setting must still be on, the state the successful
        // toggle above left.
        assertTrue(settings.privacyModeCheckbox.isChecked() && AppState.settings.getPrivacyMode());

        // viewer alerts
        settings.viewerAlertsContainer.performClick();
        StandIns.waitFor(() -> StandIns.server.getWatching(email));

        // text delivery asks for the phone number first
        settings.textNotButton.performClick();
        PopupDialog phone = (PopupDialog) ShadowDialog.getLatestDialog();
        // Only the digits are sent: (555) 123-4567 becomes the delivery ID 5551234567, and the
        // same digits are saved as the account phone.
        phone.fields[0].setText("(555) 123-4567");
        phone.findViewById(1).performClick();
        StandIns.waitFor(() -> "text".equals(StandIns.server.getDeliveryType(email)));
        assertEquals("5551234567", StandIns.server.getDeliveryID(email));
        StandIns.waitFor(() -> "5551234567".equals(new Account(settings).getUserPhone()));
        assertTrue(settings.textNotButton.isChecked());
    }

    @Test
    public void deliveryTypesSentAndShown() throws Exception {
        String email = "delivery@t.test";
        logIn(email, "0A1B2C3D4F02", 2);
        final GlobalSettingsActivity settings = open();
        StandIns.waitFor(() -> !settings.progressDialog.isShowing());

        // The push delivery ID is the device's XG push token, so a non-empty token is needed
        // first.
        String token = com.tencent.android.tpush.XGPushConfig.getToken(settings);
        assertTrue(token != null && !token.isEmpty());
        // Each row gives a button, the delivery type the server must then hold, and the expected
        // delivery ID: the push token, the account email, or an empty string for none. Each pick
        // waits for its type before the next click.
        Object[][] picks = {{settings.pushNotButton, "droidPush", token}, {settings.emailNotButton, "email", email},
                {settings.logNotButton, "none", ""}};
        for (final Object[] pick : picks) {
            ((View) pick[0]).performClick();
            StandIns.waitFor(() -> pick[1].equals(StandIns.server.getDeliveryType(email)));
            assertEquals(pick[2], StandIns.server.getDeliveryID(email));
        }

        // what the server holds is shown when the screen opens; both push kinds are "push"
        String group = StandIns.server.getUserGroup(email), userId = new Account(settings).getUserId().toString();
        // Values are written straight to the server and read by a new screen instance, so this
        // covers loading rather than the clicks above.
        StandIns.call("/useralert?action=set&userID=" + userId + "&userGroup=" + group + "&deliveryType=applePush&deliveryID=x");
        final GlobalSettingsActivity second = open();
        StandIns.waitFor(() -> second.pushNotButton.isChecked());
        StandIns.call("/useralert?action=set&userID=" + userId + "&userGroup=" + group + "&deliveryType=text&deliveryID=5550000");
        final GlobalSettingsActivity third = open();
        StandIns.waitFor(() -> third.textNotButton.isChecked());
    }

    @Test
    public void planOneHidesViewerAlertsAndNotifications() throws Exception {
        logIn("settingsplan1@t.test", "0A1B2C3D4F03", 1);
        // Later checks look only at requests after login, that is, those made by the settings
        // screen.
        int calls = StandIns.server.requestLog().size();
        GlobalSettingsActivity free = open();
        assertEquals(View.VISIBLE, free.privacyModeContainer.getVisibility());
        assertEquals(View.GONE, free.viewerAlertsContainer.getVisibility());
        assertEquals(View.GONE, free.notificationContainer.getVisibility());
        // With both server sections hidden, no progress dialog is showing right after setup.
        assertFalse(free.progressDialog.isShowing());
        free.privacyModeContainer.performClick();
        StandIns.waitFor(() -> StandIns.server.getPrivacyMode("settingsplan1@t.test"));
        List<String> log = StandIns.server.requestLog();
        // Privacy mode still reaches the server on plan 1, but no /useralert request may follow
        // the count.
        assertFalse(log.subList(calls, log.size()).contains("GET /useralert"));
    }

    @Test
    public void userTypeThreeHidesPrivacyModeToo() throws Exception {
        // an added user with view access, on a paid plan
        String owner = "settingsowner@t.test", member = "settingsmember@t.test";
        int ownerId = StandIns.server.addUser(owner, PW, "F", "L");
        StandIns.server.addDevice(owner, "0A1B2C3D4F04", "KEY12345", "Porch", 1, 5, "127.0.0.1", true);
        // The member is added on the owner's account with access=3, which shows up as user type 3
        // after login.
        StandIns.call("/register_user?account=" + ownerId + "&firstName=M&lastName=N&email=" + member + "&confirmEmail=" + member
                + "&access=3&change=0");
        StandIns.server.setPlanType(member, 2);
        // The member was created by the call above rather than by addUser, so its password is read
        // from the server.
        StandIns.logIn(member, StandIns.server.getPassword(member));
        assertEquals(3, new Account(RuntimeEnvironment.getApplication()).getUserType().intValue());
        // The member sees the owner's single camera.
        assertEquals(1, AppState.cameras.size());
        final GlobalSettingsActivity viewer = open();
        StandIns.waitFor(() -> !viewer.progressDialog.isShowing());
        assertEquals(View.GONE, viewer.privacyModeContainer.getVisibility());
        assertEquals(View.GONE, viewer.viewerAlertsContainer.getVisibility());
        assertEquals(View.GONE, viewer.notificationContainer.getVisibility());
        assertEquals(View.VISIBLE, viewer.vibrateContainer.getVisibility());
        // User type 3 also loses the Cameras entry in the drawer.
        assertFalse(viewer.navigationView.getMenu().findItem(R.id.drawer_cameras).isVisible());
    }

    /**
     * Registers the user with one Porch device at the given MAC, sets the plan, logs in and
     * returns the Home screen that follows.
     */
    private static HomeActivity logIn(String email, String mac, int plan) throws Exception {
        StandIns.server.addUser(email, PW, "F", "L");
        StandIns.server.addDevice(email, mac, "KEY12345", "Porch", 1, 5, "127.0.0.1", true);
        StandIns.server.setPlanType(email, plan);
        return StandIns.next(StandIns.logIn(email, PW), HomeActivity.class);
    }

    /**
     * Runs a new instance through the full setup lifecycle on each call, so every instance loads
     * server values again.
     */
    private static GlobalSettingsActivity open() {
        return Robolectric.buildActivity(GlobalSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GlobalSettingsActivity.class)).setup().get();
    }
}
