/*
 * Sets up crash reporting, the default font and shared app data when the process starts. onCreate
 * builds a Crashlytics kit around an enabled core, adds an NDK kit and starts Fabric with both. It
 * then sets Calligraphy's default font and finally loads AppState with the application context.
 */
package com.telsarel.mscsecure;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.beta.Beta;
import com.crashlytics.android.core.CrashlyticsCore;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.openhapp.android.R;

public class MscSecureApplication extends Application {

  private static Context appContext;

  @Override
  public void onCreate() {

    super.onCreate();

    CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();

    coreBuilder.disabled = false;

    CrashlyticsCore core = coreBuilder.build();

    // Two slots: the Crashlytics kit and the NDK crash kit.
    Kit[] kits = new Kit[2];
    Crashlytics.Builder kitBuilder = new Crashlytics.Builder();
    // These steps assemble the kit by hand. The prebuilt enabled core is used, and any part the
    // builder still lacks is created with a default.
    if (kitBuilder.core != null) {
      throw new IllegalStateException("CrashlyticsCore Kit already set.");
    }
    kitBuilder.core = core;
    if (kitBuilder.coreBuilder != null) {
      if (kitBuilder.core != null) {
        throw new IllegalStateException("Must not use Deprecated methods delay(), disabled(), listener(), pinningInfoProvider() with core()");
      }
      kitBuilder.core = kitBuilder.coreBuilder.build();
    }
    if (kitBuilder.answers == null) {
      kitBuilder.answers = new Answers();
    }
    if (kitBuilder.beta == null) {
      kitBuilder.beta = new Beta();
    }
    if (kitBuilder.core == null) {
      kitBuilder.core = new CrashlyticsCore();
    }
    kits[0] = new Crashlytics(kitBuilder.answers, kitBuilder.beta, kitBuilder.core);
    kits[1] = new CrashlyticsNdk();

    // Fabric has to start the kits before Crashlytics.setString can record values.
    Fabric.with(this, kits);

    Crashlytics.setString("git_sha", "");

    uk.co.chrisjenx.calligraphy.CalligraphyConfig.initDefault(new uk.co.chrisjenx.calligraphy.CalligraphyConfig.Builder().setDefaultFontPath("fonts/trebucbd.ttf").setFontAttrId(R.attr.fontPath).build());

    // The application context is kept here, so the static reference does not hold an activity.
    appContext = getApplicationContext();

    AppState.initialize(appContext);
  }
}
