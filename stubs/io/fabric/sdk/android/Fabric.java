// Stand-in for the crash-reporting framework's entry point: keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Context context;
    private static Kit[] kits;

    public static void with(Context context, Kit... kits) {
        Fabric.context = context.getApplicationContext();
        // The kits are only stored and never started, unlike Fabric, which initializes each kit it
        // is given.
        Fabric.kits = kits;
    }
}
