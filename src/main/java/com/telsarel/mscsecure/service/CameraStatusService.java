/*
 * Worker-thread job that, only on a local network, refreshes camera online status, shows at most
 * one offline popup per hour, and broadcasts statusUpdated so screens can redraw. The static
 * fields last for the life of the process, so the first run after launch never shows a popup.
 */
package com.telsarel.mscsecure.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.util.CameraDiscovery;
import com.telsarel.mscsecure.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class CameraStatusService extends IntentService
{
    private static Boolean hasRun = false;
    private static long lastPopupTime = 0;

    /**
     * Cameras whose MAC addresses appear here trigger the popup when offline; this class only
     * reads the list.
     */
    public static List<String> offlineMacAddresses = new ArrayList<String>();
    
    public CameraStatusService()
    {
        super("CameraStatusService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(NetworkUtils.isLocal())
        {
            CameraDiscovery.updateCameraStatus();

            // Show popup if a camera is found offline, but only after the first run
            if(hasRun)
            {
                for(Camera c : AppState.cameras)
                {
                    if(!c.getOnline() && offlineMacAddresses.contains(c.getMacAddress()))
                    {
                        // One popup every hour
                        if(lastPopupTime == 0 || System.currentTimeMillis() - lastPopupTime > 3600000)
                        {
                            Intent showPopup = new Intent("infoPopup");
                            showPopup.putExtra("popup_code", 109);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(showPopup);

                            // Update time
                            lastPopupTime = System.currentTimeMillis();
                            // One popup covers every offline camera found in this pass.
                            break;
                        }
                    }
                }
            }

            // Trigger UI update broadcast
            Intent updateIntent = new Intent("statusUpdated");
            LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

            // Set hasRun to true
            if(!hasRun)
            {
                hasRun = true;
            }
        }
    }
}
