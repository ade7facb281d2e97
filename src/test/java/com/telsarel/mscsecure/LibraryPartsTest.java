/*
 * Unit-tests three helpers from the app under Robolectric, each in its own test with no state
 * shared between them. The helpers are the session id store on the application context, the Wi-Fi
 * configuration helpers run against the shadow WifiManager, and the factory for rounded
 * GradientDrawables. The session test depends on the order of its saves: once a 40-character id
 * has been kept, later saves no longer change what is read back.
 */
package com.telsarel.mscsecure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.telsarel.mscsecure.util.RoundedDrawableFactory;
import com.telsarel.mscsecure.util.WifiConfigs;
import com.tencent.android.tpush.stat.session.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Job 19, the library parts that run on the phone: SessionManager, WifiConfigs, RoundedDrawableFactory. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    /**
     * Both ids are exactly 40 characters; ID_A.substring(1) gives 39, which counts as another
     * length.
     */
    private static final String ID_A = "0123456789abcdef0123456789abcdef01234567";
    private static final String ID_B = "fedcba9876543210fedcba9876543210fedcba98";

    @Test
    public void sessionIdOf40CharactersIsSavedReadBackAndKept() {
        Application app = RuntimeEnvironment.getApplication();
        // nothing stored: the record's default, not a valid id
        assertEquals("0", SessionManager.getSessionId(app));
        // an id of another length is stored but not kept: it is read from the store every time
        SessionManager.saveSession(app, "short-id");
        assertEquals("short-id", SessionManager.getSessionId(app));
        SessionManager.saveSession(app, ID_A.substring(1));
        assertEquals(ID_A.substring(1), SessionManager.getSessionId(app));
        // a 40-character id is kept; a later save reaches only the store
        SessionManager.saveSession(app, ID_A);
        assertEquals(ID_A, SessionManager.getSessionId(app));
        SessionManager.saveSession(app, ID_B);
        assertEquals(ID_A, SessionManager.getSessionId(app));

        // Surrounding spaces do not make an id invalid, while one extra character (41 in all)
        // does; null is refused rather than throwing.
        assertTrue(SessionManager.isValidId(" " + ID_A + " "));
        assertFalse(SessionManager.isValidId(ID_A + "8"));
        assertFalse(SessionManager.isValidId(null));
    }

    @Test
    public void wifiConfigsFindsMatchesAndReordersPriorities() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // SSIDs carry double quotes, the form the platform stores for configured networks;
        // priorities 5, 2 and 9 make 9 the maximum.
        wifi.addNetwork(network("\"Home\"", "aa:aa:aa:aa:aa:01", 5));
        wifi.addNetwork(network("\"Office\"", null, 2));
        wifi.addNetwork(network("\"Cafe\"", "aa:aa:aa:aa:aa:03", 9));
        assertEquals(9, WifiConfigs.getMaxPriority(wifi));

        // same SSID and either side without a BSSID, or the same BSSID
        assertEquals("\"Home\"", WifiConfigs.findMatchingNetwork(wifi, network("\"Home\"", null, 0)).SSID);
        assertEquals("\"Home\"", WifiConfigs.findMatchingNetwork(wifi, network("\"Home\"", "aa:aa:aa:aa:aa:01", 0)).SSID);
        // Office was added with no BSSID, so any BSSID on the candidate still matches it.
        assertEquals("\"Office\"", WifiConfigs.findMatchingNetwork(wifi, network("\"Office\"", "bb:bb:bb:bb:bb:bb", 0)).SSID);
        // Both sides have a BSSID and they differ, so the same SSID is not enough.
        assertNull(WifiConfigs.findMatchingNetwork(wifi, network("\"Home\"", "bb:bb:bb:bb:bb:bb", 0)));
        assertNull(WifiConfigs.findMatchingNetwork(wifi, network("\"Other\"", null, 0)));
        assertNull(WifiConfigs.findMatchingNetwork(wifi, network("", null, 0)));
        assertNull(WifiConfigs.findMatchingNetwork(null, network("\"Home\"", null, 0)));

        // priorities become 0..n-1 in their old order
        assertEquals(3, WifiConfigs.reorderPriorities(wifi));
        Map<String, Integer> priorities = new HashMap<String, Integer>();
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            priorities.put(config.SSID, config.priority);
        }
        assertEquals(Integer.valueOf(0), priorities.get("\"Office\""));
        assertEquals(Integer.valueOf(1), priorities.get("\"Home\""));
        assertEquals(Integer.valueOf(2), priorities.get("\"Cafe\""));
        assertEquals(2, WifiConfigs.getMaxPriority(wifi));
    }

    @Test
    public void roundedDrawableHasTheColorAndCorners() {
        // GradientDrawable reads the array as x and y radius pairs for top-left, top-right,
        // bottom-right and bottom-left, so only the two top corners are rounded by 8.
        float[] corners = {8, 8, 8, 8, 0, 0, 0, 0};
        GradientDrawable drawable = (GradientDrawable) RoundedDrawableFactory.createRoundedDrawable(Color.RED, corners);
        assertArrayEquals(corners, drawable.getCornerRadii(), 0f);
        // The colour is read back through the drawable's ColorStateList default, so a plain colour
        // must have been set on it.
        assertEquals(Color.RED, drawable.getColor().getDefaultColor());
        assertEquals(GradientDrawable.RECTANGLE, drawable.getShape());
    }

    /**
     * Builds a configuration that is not yet added; a null bssid stays null, which the matching
     * checks treat as having no BSSID.
     */
    private static WifiConfiguration network(String ssid, String bssid, int priority) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.BSSID = bssid;
        config.priority = priority;
        return config;
    }
}
