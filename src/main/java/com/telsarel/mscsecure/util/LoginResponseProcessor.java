/*
 * Works in three passes over one snapshot of the stored cameras. The first deletes cameras missing
 * from the reply, the second adds or updates one camera per reply item, and the third reloads the
 * table. The returned CameraSyncResult lists the Camera objects that were added and removed;
 * updated cameras are not listed. Cameras are matched by exact deviceID string.
 */
package com.telsarel.mscsecure.util;

import android.content.ContentValues;
import android.content.Context;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.network.model.LoginResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the Camera table in line with the device list of a login reply, matched by deviceID:
 * devices new to the table are added, rows the reply no longer lists are deleted, and the rest
 * take the reply's name, online state, local IP and types. AppState.cameras is reloaded.
 */
public class LoginResponseProcessor {

    public static final class CameraSyncResult {
        public List<Camera> addedCameras = new ArrayList<Camera>();
        public List<Camera> removedCameras = new ArrayList<Camera>();
    }

    public CameraSyncResult processLoginResponse(Context context, LoginResponse loginResponse) {
        CameraSyncResult result = new CameraSyncResult();

        List<LoginResponse.JsonCamera> items = new ArrayList<LoginResponse.JsonCamera>();
        // A reply with no lists or no items counts as an empty device list, so every stored camera
        // is deleted.
        if (loginResponse.lists != null && loginResponse.lists.items != null) {
            items = loginResponse.lists.items;
        }

        // The table is loaded first so that the snapshot below shows what is stored now.
        Camera.loadAll(context);
        // The setters below reload AppState.cameras, so this list is a fixed copy.
        List<Camera> stored = AppState.cameras != null ? AppState.cameras : new ArrayList<Camera>();

        for (Camera camera : stored) {
            // A stored camera with a null deviceId matches no item and is always deleted.
            if (findItem(items, camera.getDeviceId()) == null) {
                camera.delete();
                result.removedCameras.add(camera);
            }
        }

        for (LoginResponse.JsonCamera item : items) {
            Camera camera = null;
            // There is no break, so when the table holds duplicate deviceIds, the last match is
            // the one updated.
            for (Camera candidate : stored) {
                // An item with a null deviceID never matches and is added as a new camera every
                // time.
                if (item.deviceID != null && item.deviceID.equals(candidate.getDeviceId())) {
                    camera = candidate;
                }
            }
            // Only the string "1" means online; null or any other value means offline.
            boolean online = "1".equals(item.online);

            if (camera == null) {
                // mac and key are written only here, for a new camera; later replies never change
                // them for an existing row.
                ContentValues values = new ContentValues();
                values.put("deviceID", item.deviceID);
                values.put("name", item.name);
                values.put("macAddress", item.mac);
                values.put("key", item.key);
                values.put("localIP", item.localIP);
                values.put("unitType", item.unitType);
                values.put("deviceType", item.deviceType);
                values.put("online", online);
                result.addedCameras.add(new Camera(context, values));
            } else {
                // Each field changes only when the reply has a non-null value that differs, so a
                // missing field keeps the stored value and an unchanged value causes no write.
                if (item.name != null && !item.name.equals(camera.getName())) {
                    camera.setName(item.name);
                }
                // online is always compared because it is never null here; a stored null differs
                // from both true and false and is overwritten.
                if (!Boolean.valueOf(online).equals(camera.getOnline())) {
                    camera.setOnline(online);
                }
                if (item.localIP != null && !item.localIP.equals(camera.getLocalIP())) {
                    camera.setLocalIP(item.localIP);
                }
                if (item.unitType != null && !item.unitType.equals(camera.getUnitType())) {
                    camera.setUnitType(item.unitType);
                }
                if (item.deviceType != null && !item.deviceType.equals(camera.getDeviceType())) {
                    camera.setDeviceType(item.deviceType);
                }
            }
        }

        // The reload makes AppState.cameras include the added cameras and drop the deleted ones.
        Camera.loadAll(context);
        return result;
    }

    /**
     * A linear search where the first match wins; a null deviceId finds nothing.
     */
    private static LoginResponse.JsonCamera findItem(List<LoginResponse.JsonCamera> items, String deviceId) {
        for (LoginResponse.JsonCamera item : items) {
            if (item.deviceID != null && item.deviceID.equals(deviceId)) {
                return item;
            }
        }
        return null;
    }
}
