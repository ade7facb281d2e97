package com.telsarel.mscsecure;

import a.a.a.a.i;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.c.f;
import com.openhapp.android.R;

public class MscSecureApplication extends Application {

  private static Context appContext;

  @Override
  public void onCreate() {

    super.onCreate();

    f.a_2 fBuilder = new f.a_2();

    fBuilder.a = false;

    f crashlytics = fBuilder.a();

    // Two kits are registered together: the core-backed kit built below and the NDK kit.
    i[] kits = new i[2];
    com.crashlytics.android.a_2.a_3 kitBuilder = new com.crashlytics.android.a_2.a_3();
    if (kitBuilder.c != null) {
      throw new IllegalStateException("CrashlyticsCore Kit already set.");
    }
    kitBuilder.c = crashlytics;
    if (kitBuilder.d != null) {
      if (kitBuilder.c != null) {
        throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
      }
      kitBuilder.c = kitBuilder.d.a();
    }
    if (kitBuilder.a == null) {
      kitBuilder.a = new com.crashlytics.android.a.a_2();
    }
    if (kitBuilder.b == null) {
      kitBuilder.b = new com.crashlytics.android.b.c_2();
    }
    // These fallbacks only fill slots that are still null, so the core built above is the one
    // kits[0] receives.
    if (kitBuilder.c == null) {
      kitBuilder.c = new f();
    }
    kits[0] = new com.crashlytics.android.a_2(kitBuilder.a, kitBuilder.b, kitBuilder.c);
    kits[1] = new com.crashlytics.android.ndk.b_2();

    a.a.a.a.c_2.a(this, kits);

    com.crashlytics.android.a_2.a("git_sha", "");

    uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder().setDefaultFontPath("fonts/trebucbd.ttf").setFontAttrId(R.attr.fontPath).build());

    appContext = getApplicationContext();

    // Application.onCreate runs once per process before any activity starts, so everything loaded
    // here is in memory when the first screen opens.
    AppState.initialize(appContext);
  }
}
