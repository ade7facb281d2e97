package com.telsarel.mscsecure.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telsarel.mscsecure.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The network modes the app reads from the phone's network. */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Switches the phone's network (type -1: none) and returns what updateNetworkState saw. */
    private boolean network(int type, String ssid) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        return NetworkUtils.updateNetworkState(app);
    }

    @Test
    public void modesFollowTheNetworkAndASwitchKeepsThePreviousOne() {
        network(-1, "");
        assertEquals(ConnectionMode.NONE, AppState.primaryStore.connectionMode);
        assertEquals("None", AppState.primaryStore.networkType);

        assertTrue(network(ConnectivityManager.TYPE_WIFI, "HomeNet"));
        assertEquals(ConnectionMode.LOCAL, AppState.primaryStore.mode);
        assertEquals("HomeNet", AppState.primaryStore.name);
        assertEquals("WiFi", AppState.primaryStore.networkType);
        assertEquals(ConnectionMode.NONE, AppState.secondaryStore.mode);
        assertTrue(NetworkUtils.isLocal());
        assertFalse(network(ConnectivityManager.TYPE_WIFI, "HomeNet"));
        assertFalse(NetworkUtils.hasNetworkChanged());

        // A device's access point, another Wi-Fi, then mobile data
        assertTrue(network(ConnectivityManager.TYPE_WIFI, "Msc-00AB"));
        assertEquals(ConnectionMode.CAMERA, AppState.primaryStore.mode);
        assertTrue(network(ConnectivityManager.TYPE_WIFI, "Cafe"));
        assertEquals(ConnectionMode.LOCAL, AppState.primaryStore.mode);
        assertEquals("Msc-00AB", AppState.secondaryStore.name);
        assertTrue(network(ConnectivityManager.TYPE_MOBILE, ""));
        assertEquals(ConnectionMode.REMOTE, AppState.primaryStore.connectionMode);
        assertEquals("Cell", AppState.primaryStore.networkType);
        assertTrue(NetworkUtils.isRemote());
        assertFalse(NetworkUtils.isLocal());
        assertEquals("Cafe", AppState.secondaryStore.name);
    }
}
