// Stand-in for the crash-reporting framework's native-crash kit (does nothing here).
package com.crashlytics.android.ndk;

import a.a.a.a.i;

public class b_2 extends i {
}
