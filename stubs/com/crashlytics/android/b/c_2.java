// Stand-in for the crash-reporting framework's beta-distribution kit (does nothing here).
package com.crashlytics.android.b;

import a.a.a.a.i;

public class c_2 extends i {
}
