// Stand-in for the crash-reporting framework's entry point: keeps the kits it is started with.
package a.a.a.a;

import android.content.Context;

public class c_2 {
    private static Context context;
    private static i[] kits;

    public static void a(Context context, i[] kits) {
        c_2.context = context.getApplicationContext();
        c_2.kits = kits;
    }
}
