package com.telsarel.mscsecure.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.service.CameraStatusService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** UDP discovery: the device stand-in answers with its MAC in upper case. */
@RunWith(RobolectricTestRunner.class)
public class CameraDiscoveryTest {
    @Before
    public void setUp() {
        StandIns.start();
        StandIns.device.setUnit(StandIns.MAC, StandIns.KEY);
    }

    private static void camera(String deviceId, String mac, String localIP) {
        ContentValues values = new ContentValues();
        values.put("deviceID", deviceId);
        values.put("name", deviceId);
        values.put("macAddress", mac);
        values.put("localIP", localIP);
        values.put("online", true);
        new Camera(RuntimeEnvironment.getApplication(), values);
    }

    @Test
    public void statusMatchesEveryCameraByMacInAnyCase() {
        // The device is the second camera, its MAC stored in lower case, last seen elsewhere
        camera("1", "0A0B0C0D0E30", "127.0.0.5");
        camera("2", StandIns.MAC.toLowerCase(), "10.0.0.9");
        AppState.cameras.get(1).saveOnline(false, true);

        CameraDiscovery.updateCameraStatus();
        assertFalse(AppState.cameras.get(0).getOnline());
        assertTrue(AppState.cameras.get(1).getOnline());
        assertEquals("127.0.0.1", AppState.cameras.get(1).getLocalIP());
        assertEquals(Collections.singletonList("0A0B0C0D0E30"), CameraStatusService.offlineMacAddresses);

        assertEquals("127.0.0.1", CameraDiscovery.findIpByMac(StandIns.MAC.toLowerCase()));
        assertEquals("NOT_FOUND", CameraDiscovery.findIpByMac("0A0B0C0D0E30"));
    }
}
