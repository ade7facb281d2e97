package com.telsarel.mscsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.openhapp.android.R;
import com.telsarel.mscsecure.activity.GlobalSettingsActivity;
import com.telsarel.mscsecure.service.GcmInstanceIdListener;
import com.telsarel.mscsecure.service.GcmRegistrationService;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Job 16: push (token refresh, push message, XG registration at login and in the settings screen). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set in setUp for every test; used for broadcasts, shadow lookups and string resources.
     */
    private Application app;

    @Before
    public void setUp() {
        StandIns.start();
        AppState.primaryStore.mode = ConnectionMode.NONE;
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void loginRegistersXgTokenRefreshSendsTokenAndPushShowsNotification() throws Exception {
        final String email = "pushJob@t.test";
        StandIns.server.addUser(email, "Secret123", "Pat", "Push");
        // The plan type is set before login; the XG token must exist after it, so the login path
        // is what registers with XG.
        StandIns.server.setPlanType(email, 2);
        StandIns.logIn(email, "Secret123");
        final String xgToken = XGPushConfig.getToken(app);
        assertNotNull(xgToken);

        // settings screen: the push button sends the XG token
        GlobalSettingsActivity settings = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // A dialog is open once the settings screen is set up; the push button is pressed only
        // after it stops showing.
        StandIns.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        settings.findViewById(R.id.push_not_button).performClick();
        StandIns.waitFor(() -> xgToken.equals(StandIns.server.getDeliveryID(email)));
        assertEquals("droidPush", StandIns.server.getDeliveryType(email));

        // token refresh: a new token stored and sent
        assertEquals("", AppState.settings.getGcmRegistrationID());
        Map<String, String> sent = refresh();
        String token = AppState.settings.getGcmRegistrationID();
        assertTrue(token.length() > 0);
        assertEquals("set", sent.get("action"));
        assertEquals("droidPush", StandIns.server.getDeliveryType(email));
        assertEquals(token, StandIns.server.getDeliveryID(email));

        // push message
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", "Motion at the door"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Motion at the door", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon, shown.get(0).getSmallIcon().getResId());
        // FLAG_AUTO_CANCEL makes a tap on the notification remove it.
        assertTrue((shown.get(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void refreshKeepsAFreshCachedTokenAndFetchesAnewWhenStaleOrAppChanged() throws Exception {
        String email = "pushCache@t.test";
        StandIns.server.addUser(email, "Secret123", "Cy", "Cache");
        StandIns.logIn(email, "Secret123");
        refresh();
        String first = AppState.settings.getGcmRegistrationID();
        assertEquals(first, StandIns.server.getDeliveryID(email));

        // a token cached less than a week ago for this app version is sent again
        refresh();
        assertEquals(first, AppState.settings.getGcmRegistrationID());
        assertEquals(first, StandIns.server.getDeliveryID(email));

        // another app version: a new token
        String sender = app.getString(R.string.google_app_id);
        // Rewrites the cached entry with the same token but an app version with 0 appended, so it
        // no longer matches InstanceID.appVersion and the refresh must fetch a new token.
        InstanceID.store.setToken(InstanceID.getInstance(app).subtype, sender, "GCM", first, InstanceID.appVersion + "0");
        refresh();
        String second = AppState.settings.getGcmRegistrationID();
        assertNotEquals(first, second);
        assertEquals(second, StandIns.server.getDeliveryID(email));

        // cached more than a week ago: a new token
        Field prefs = InstanceID.Store.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        ((SharedPreferences) prefs.get(InstanceID.store)).edit()
                .putString("lastToken", Long.toString(System.currentTimeMillis() / 1000 - 8 * 24 * 3600)).commit();
        refresh();
        String third = AppState.settings.getGcmRegistrationID();
        assertNotEquals(second, third);
        assertEquals(third, StandIns.server.getDeliveryID(email));
    }

    @Test
    public void pushWithoutDefaultTextShowsNothing() throws Exception {
        // An empty default extra and a missing one must both leave the notification list empty.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("default", ""));
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void refreshBeforeAnyLoginKeepsTheTokenAndEndsTheService() throws Exception {
        // No account is logged in, so the /useralert count must stay the same while the token is
        // still stored locally.
        int before = count("GET /useralert");
        Robolectric.buildService(GcmInstanceIdListener.class).create().startCommand(0, 1);
        GcmRegistrationService service = Robolectric.buildService(GcmRegistrationService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        StandIns.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertTrue(AppState.settings.getGcmRegistrationID().length() > 0);
        assertEquals(before, count("GET /useralert"));
    }

    /** A token refresh as the push service signals it; returns what the server was sent. */
    private Map<String, String> refresh() throws Exception {
        // Reads and drops every queued service start, so the next one read is the start made by
        // the listener below.
        while (shadowOf(app).getNextStartedService() != null) {
            // earlier starts (the network state service) are not part of this
        }
        final int before = count("GET /useralert");
        Robolectric.buildService(GcmInstanceIdListener.class).create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmRegistrationService.class, started).create().startCommand(0, 1);
        // Ends once a new /useralert request has arrived and its deliveryID equals the stored id,
        // so the returned request is the one carrying this refresh's token.
        StandIns.waitFor(() -> count("GET /useralert") > before && AppState.settings.getGcmRegistrationID()
                .equals(StandIns.server.lastRequest("/useralert").get("deliveryID")));
        return StandIns.server.lastRequest("/useralert");
    }

    private static int count(String request) {
        int n = 0;
        for (String r : StandIns.server.requestLog()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }
}
