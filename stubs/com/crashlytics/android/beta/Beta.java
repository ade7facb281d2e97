// Stand-in for the crash-reporting framework's beta-distribution kit (does nothing here).
package com.crashlytics.android.beta;

import io.fabric.sdk.android.Kit;

public class Beta extends Kit {
}
