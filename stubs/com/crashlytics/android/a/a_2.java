// Stand-in for the crash-reporting framework's usage-events kit (does nothing here).
package com.crashlytics.android.a;

import a.a.a.a.i;

public class a_2 extends i {
}
