// Stand-in for the crash-reporting framework's usage-events kit (does nothing here).
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
