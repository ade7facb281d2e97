package com.telsarel.mscsecure.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Gateway states, their broadcasts and the error reasons Home shows. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<String>();

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.device.setUnit(StandIns.MAC, StandIns.KEY);
        // other screens (camera settings, settings) leave a Home restart pending
        HomeActivity.restartPending = false;
        // A fresh app gets a fresh LocalBroadcastManager: screens of earlier tests stay registered in the old one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        StandIns.onHomeWifi();
        GatewayFactory.primary = null;
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("gatewayStateChange"));
    }

    private List<String> states() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> seen = new ArrayList<String>(states);
        states.clear();
        return seen;
    }

    private static List<String> list(String... names) {
        return java.util.Arrays.asList(names);
    }

    @Test
    public void localGatewayIsReadyAtOnceIsReusedAndStops() throws Exception {
        ContentValues values = new ContentValues();
        values.put("deviceID", "9001");
        values.put("name", "Porch");
        values.put("macAddress", StandIns.MAC);
        values.put("key", StandIns.KEY);
        values.put("localIP", "127.0.0.1");
        values.put("rtspUserName", NativeEncryptionHooks.nativeEncrypt("admin"));
        values.put("rtspPort", NativeEncryptionHooks.nativeEncrypt(String.valueOf(StandIns.device.getRtspPort())));
        values.put("localPath", "/live/main");
        Camera camera = new Camera(app, values);
        Account account = new Account(app);

        Gateway gateway = GatewayFactory.obtainPrimary(app, camera, account, true);
        gateway.start();
        assertEquals(list("PREPARING", "READY"), states());
        // The stream's URL names the gateway's relay, which reaches the camera's RTSP port
        int relayPort = URI.create(gateway.streamUrl).getPort();
        assertEquals("rtsp://admin:" + StandIns.KEY + "@127.0.0.1:" + relayPort + "/live/main", gateway.streamUrl);
        assertNotEquals(StandIns.device.getRtspPort(), relayPort);
        Socket player = new Socket("127.0.0.1", relayPort);
        player.setSoTimeout(5000);
        player.getOutputStream().write("OPTIONS rtsp://127.0.0.1/live/main RTSP/1.0\r\nCSeq: 7\r\n\r\n".getBytes("ISO-8859-1"));
        assertEquals("RTSP/1.0 200 OK", new BufferedReader(new InputStreamReader(player.getInputStream())).readLine());
        assertEquals("127.0.0.1:" + StandIns.device.getHttpPort(), gateway.getHttpAddress());
        try {
            gateway.getErrorReason();
            fail();
        } catch (GatewayException expected) {
        }
        // A READY gateway for the same camera and kind is handed back and only says READY again
        assertSame(gateway, GatewayFactory.obtainPrimary(app, camera, account, true));
        gateway.start();
        assertEquals(list("READY"), states());
        assertNotSame(gateway, GatewayFactory.obtainPrimary(app, camera, account, false));
        GatewayFactory.primary = gateway;

        // Background audio ends the stream quietly; a stopped gateway has no address and stops once
        gateway.stopAudioStream();
        assertEquals(Gateway.State.STOPPED, gateway.state);
        assertEquals(list(), states());
        // ... and the relay closed the player's connection
        while (player.getInputStream().read() >= 0) {
        }
        try {
            gateway.getHttpAddress();
            fail();
        } catch (GatewayException expected) {
        }
        gateway.start();
        gateway.stop();
        gateway.stop();
        assertEquals(list("PREPARING", "READY", "STOPPING", "STOPPED"), states());
        try {
            gateway.stopAudioStream();
            fail();
        } catch (GatewayException expected) {
        }
    }

    @Test
    public void aRemoteGatewayThatFailsShowsItsReasonOnHome() throws Exception {
        String email = "gatewayfail@t.test", yard = "0A0B0C0D0E20";
        StandIns.server.addUser(email, "pw123456", "Gate", "Way");
        StandIns.server.addDevice(email, yard, StandIns.KEY, "Yard", 1, 6, "127.0.0.2", true);
        HomeActivity home = StandIns.next(StandIns.logIn(email, "pw123456"), HomeActivity.class);

        // The camera went offline
        StandIns.server.deviceOffline(yard);
        tapAndExpect(home, Message.findByCode(1011).getBody());
        assertEquals(Integer.valueOf(1011), GatewayFactory.primary.errorCode);
        assertEquals("codedError", GatewayFactory.primary.getErrorReason());
        // Online, but privacy mode is on
        StandIns.server.deviceOnline(yard, "127.0.0.2", StandIns.device.getRtspPort(), StandIns.device.getHttpPort());
        InputStream toggle = new URL(StandIns.server.getUrl() + "/privacy?action=update&userGroup="
                + StandIns.server.getUserGroup(email)).openStream();
        toggle.close();
        tapAndExpect(home, Message.findByCode(1005).getBody());
        // The service cannot be reached
        AppState.settings.setServiceURL("http://127.0.0.1:1");
        com.telsarel.mscsecure.network.ApiManager.updateServiceAdapterUrl();
        try {
            tapAndExpect(home, Message.findByCode(144).getBody());
            assertEquals("noInternet", GatewayFactory.primary.getErrorReason());
        } finally {
            StandIns.useServer();
        }
    }

    private void tapAndExpect(HomeActivity home, String text) throws Exception {
        ((android.view.ViewGroup) home.findViewById(com.openhapp.android.R.id.thingsGridContainer)).getChildAt(0).performClick();
        StandIns.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && StandIns.text(dialog.getWindow().getDecorView()).contains(text);
        });
        assertEquals(list("PREPARING", "FAILED"), states());
        assertEquals(Gateway.Type.REMOTE, GatewayFactory.primary.type);
        ShadowDialog.getLatestDialog().dismiss();
    }
}
