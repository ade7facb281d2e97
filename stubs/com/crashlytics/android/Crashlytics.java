// Stand-in for the crash-reporting kit: log lines, caught exceptions and keys go to the device log
// (no network).
package com.crashlytics.android;

import android.util.Log;

import a.a.a.a.i;

public class Crashlytics extends i {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }
}
