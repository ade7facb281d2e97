package com.telsarel.mscsecure;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.openhapp.android.R;
import com.openhapp.stubs.CloudServer;
import com.openhapp.stubs.DeviceServer;
import com.telsarel.mscsecure.activity.SplashActivity;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.util.NetworkUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server and device once per test JVM, points the app's settings at them, and
 * drives the main looper while the app waits for them.
 */
public final class StandIns {
    public static final String MAC = "A1B2C3D4E5F6";
    public static final String KEY = "KEY12345";
    /**
     * The device is started on this SSID, and onHomeWifi gives the shadow Wi-Fi the same one, so
     * the app sees the phone on the device's network.
     */
    public static final String HOME_SSID = "HomeNet";

    /**
     * These fields are null until the first start(), and that null check is the once-per-JVM
     * guard. They are never reset, so later tests see data left by earlier tests.
     */
    public static CloudServer server;
    public static DeviceServer device;

    /** Also grants what the user allows when the app asks. */
    public static synchronized void start() {
        // Permissions are granted on every call, outside the guard, because Robolectric creates a
        // fresh application for each test, while the servers in the static fields persist.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (server == null) {
            server = CloudServer.start(0);
            device = DeviceServer.start(MAC, KEY, HOME_SSID);
            System.setProperty("openhapp.api.url", server.getUrl());
            System.setProperty("openhapp.device.url", device.getHttpUrl());
            System.setProperty("openhapp.apx.url", device.getHttpUrl());
            System.setProperty("openhapp.discovery.address", "127.0.0.1");
            System.setProperty("openhapp.camera.port", String.valueOf(device.getHttpPort()));
        }
    }

    /** The first-run set-up's result, for tests that start past the splash screen. */
    public static void useServer() {
        // start() comes first so that server is non-null before its URL, key and secret are
        // copied. updateServiceAdapterUrl must then run so that ApiManager uses the new service
        // URL.
        start();
        AppState.settings.setServiceURL(server.getUrl());
        AppState.credentials.setRegisterDeviceKey(server.getRegisterDeviceKey());
        AppState.credentials.setRegisterDeviceSecret(server.getRegisterDeviceSecret());
        ApiManager.updateServiceAdapterUrl();
    }

    /** Runs the main looper, its clock keeping pace with the real one, until the condition holds (30 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Each round moves the looper clock on by 20 ms and sleeps 20 ms of real time, so the
            // two clocks advance at about the same rate. For example, a 30 s timeout posted by the
            // app falls due after about 1500 rounds, near the end of the deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The condition is checked after each idle, so a condition that is already true still
            // costs one 20 ms step.
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Starts the app at its launcher, lets the first-run set-up finish and logs in as a user would;
     * returns the login screen, whose next started activity is where the login led.
     */
    public static SplashActivity logIn(String email, String password) throws Exception {
        start();
        // setup() takes the activity through create, start and resume. The first-run set-up then
        // continues on the looper, and the login fields become visible only once waitFor has
        // pumped it.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> splash.findViewById(R.id.login_fields_wrapper).getVisibility() == View.VISIBLE);
        ((EditText) splash.findViewById(R.id.login_email_field)).setText(email);
        ((EditText) splash.findViewById(R.id.login_password_field)).setText(password);
        splash.findViewById(R.id.sign_in_button).performClick();
        // Either outcome ends the wait: a started activity for a login that went through, or a
        // showing dialog for one that was refused. Callers tell which by checking
        // peekNextStartedActivity.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null
                || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return splash;
    }

    /** Starts the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so a second call on the same activity looks
        // at the activity started after that one. If nothing was started, the null intent fails
        // here with a readable message rather than inside buildActivity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        // The started intent is passed on, so the new activity receives the same extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Puts the phone on the home Wi-Fi and lets the app see it. */
    public static void onHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        // Both the active network and the Wi-Fi connection info are set before updateNetworkState
        // runs, so that when it runs it reads the home network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(HOME_SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        NetworkUtils.updateNetworkState(app);
    }

    /** A finger put down and lifted at a fraction of the view's width. */
    public static void tap(View view, float fraction) {
        // For example, a 200-pixel-wide view with fraction 0.75 is touched at x = 150, halfway
        // down. The width is 0 until the view has been laid out, which would put every tap at the
        // left edge.
        float x = view.getWidth() * fraction, y = view.getHeight() / 2f;
        // Both events share the down time t, and the up event comes 50 ms later in event time.
        // This keeps the pair well short of a long press.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A call another client makes to the stand-in server. */
    public static void call(String pathAndQuery) throws Exception {
        // Goes straight to the server over HTTP rather than through the app, so the server's state
        // changes without the app knowing.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + pathAndQuery).openConnection();
        if (c.getResponseCode() != 200) {
            throw new AssertionError("HTTP " + c.getResponseCode() + " for " + pathAndQuery);
        }
        // The body is not read; closing the stream releases the connection.
        c.getInputStream().close();
    }

    /** Does the action with the service out of reach and waits for the popup that says so (message 144). */
    public static void unreachable(Runnable action) throws Exception {
        // Points the service at port 1 on the local host, where nothing is expected to listen, so
        // the action's requests fail to connect.
        AppState.settings.setServiceURL("http://127.0.0.1:1");
        ApiManager.updateServiceAdapterUrl();
        try {
            action.run();
            // The wait matches the popup by the body of message 144, so it ends only on that popup
            // and not on some other dialog that happens to be showing.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() && text(
                    ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Message.findByCode(144).getBody()));
        } finally {
            useServer();
        }
    }

    /** The text a view tree shows, one visible TextView a line. */
    public static String text(View view) {
        // EditText and Button are TextViews, so field contents and button labels are collected
        // too.
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree. Text inside a GONE container is left
        // out even when the child's own visibility is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView adds no line. For example, a visible group holding "A", an empty label
        // and a hidden "B" yields "A\n".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth-first in child order, so lines come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
