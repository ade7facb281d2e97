// Stand-in for the crash-reporting framework's core kit, with its builder (a = disabled).
package com.crashlytics.android.c;

import a.a.a.a.i;

public class f extends i {
    public final boolean disabled;

    public f() {
        this(false);
    }

    f(boolean disabled) {
        this.disabled = disabled;
    }

    public static class a_2 {
        public boolean a;

        public f a() {
            return new f(a);
        }
    }
}
