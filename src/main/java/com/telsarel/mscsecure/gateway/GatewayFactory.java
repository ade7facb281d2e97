/*
 * The two obtain methods share fits and differ only in the static slot they fill.
 */
package com.telsarel.mscsecure.gateway;

import android.content.Context;

import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;

/**
 * Holds the gateway of the single view (primary) and the second one of the split screen
 * (secondary). A gateway that is READY for the same camera and the same kind of connection is
 * handed back as it is; otherwise a new one takes its place.
 */
public final class GatewayFactory {
    public static Gateway primary;
    public static Gateway secondary;

    public static Gateway obtainPrimary(Context context, Camera camera, Account account, Boolean reachable) {
        // A gateway that is FAILED, STOPPED or still PREPARING is always replaced; this method
        // does not stop the gateway it replaces.
        if (!fits(primary, camera, reachable)) {
            primary = new Gateway(context, camera, account, reachable);
        }
        return primary;
    }

    public static Gateway obtainSecondary(Context context, Camera camera, Account account, Boolean reachable) {
        if (!fits(secondary, camera, reachable)) {
            secondary = new Gateway(context, camera, account, reachable);
        }
        return secondary;
    }

    /**
     * Example: a READY REMOTE primary for device X, asked for X again with reachable true, is
     * replaced by a new LOCAL gateway. A camera with a null device id never matches. reachable is
     * unboxed, so null throws.
     */
    private static boolean fits(Gateway gateway, Camera camera, Boolean reachable) {
        return gateway != null
                && gateway.state == Gateway.State.READY
                && gateway.getCamera().getDeviceId() != null
                && gateway.getCamera().getDeviceId().equals(camera.getDeviceId())
                && gateway.type == (reachable ? Gateway.Type.LOCAL : Gateway.Type.REMOTE);
    }
}
