// Stand-in for the crash-reporting kit under its shortened name (the same kit as Crashlytics):
// made from its three parts, with a key setter and a builder.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.c.f;

public class a_2 extends Crashlytics {
    public final com.crashlytics.android.a.a_2 answers;
    public final com.crashlytics.android.b.c_2 beta;
    public final f core;

    public a_2(com.crashlytics.android.a.a_2 answers, com.crashlytics.android.b.c_2 beta, f core) {
        this.answers = answers;
        this.beta = beta;
        this.core = core;
    }

    // Sets a key sent with crash reports.
    public static void a(String key, String value) {
        Log.i("Crashlytics", key + "=" + value);
    }

    public static class a_3 {
        public com.crashlytics.android.a.a_2 a;
        public com.crashlytics.android.b.c_2 b;
        public f c;
        public f.a_2 d;
    }
}
