// Stand-in for the crash-reporting framework's native-crash kit (does nothing here).
package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
}
