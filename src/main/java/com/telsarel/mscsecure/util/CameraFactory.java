/*
 * Builds a Camera for the given context and name, then copies the connection response's fields
 * onto it. rtspPort becomes text, and panTilt becomes a boolean that is true only for 1.
 */
package com.telsarel.mscsecure.util;

import android.content.Context;

import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.network.model.ConnectResponse;

public final class CameraFactory
{
    public static void createCamera(ConnectResponse response, String cameraName , Context ctx)
    {
        Camera camera = new Camera(ctx, cameraName);
        camera.setMacAddress(response.macAddress);
        camera.setKey(response.key);
        camera.setVgRegistrar(response.vgRegistrar);
        camera.setAspectRatio(response.aspectRatio);
        camera.setRemoteAspectRatio(response.remoteAspectRatio);
        camera.setCellAspectRatio(response.cellAspectRatio);
        camera.setHttpUserName(response.httpUserName);
        camera.setRtspUserName(response.rtspUserName);
        camera.setRtspPort(response.rtspPort.toString());
        // Examples: a panTilt of 1 gives true, and 0 or 2 gives false. A null rtspPort or panTilt
        // throws NullPointerException.
        camera.setPanTilt(response.panTilt.intValue() == 1);
        camera.setLocalPath(response.localPath);
        camera.setRemotePath(response.remotePath);
        camera.setCellPath(response.cellPath);
        camera.setVgLogLevel(response.vgLogLevel);
    }
}
