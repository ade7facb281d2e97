/*
 * Binds the five view fields of an AlertsPickerActivity to the views with matching resource ids,
 * and clears them again. inject looks up each view through the given ButterKnife finder, which
 * fails with the quoted field description if a view is missing, and castView converts it to the
 * field's declared type. reset sets every field back to null so the target no longer holds its
 * views.
 */
package com.telsarel.mscsecure.activity;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class AlertsPickerActivity$$ViewInjector<T extends AlertsPickerActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.noiseButton = finder.castView(finder.findRequiredView(source, R.id.button_noise_alerts, "field 'noiseButton'"), R.id.button_noise_alerts, "field 'noiseButton'");
    target.viewerButton = finder.castView(finder.findRequiredView(source, R.id.button_viewer_alerts, "field 'viewerButton'"), R.id.button_viewer_alerts, "field 'viewerButton'");
    target.motionButton = finder.castView(finder.findRequiredView(source, R.id.button_motion_alerts, "field 'motionButton'"), R.id.button_motion_alerts, "field 'motionButton'");
    target.timeZoneButton = finder.castView(finder.findRequiredView(source, R.id.button_set_timezone, "field 'timeZoneButton'"), R.id.button_set_timezone, "field 'timeZoneButton'");
    target.mscToolbar = finder.castView(finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'"), R.id.msc_toolbar, "field 'mscToolbar'");
  }

  @Override public void reset(T target) {
    target.noiseButton = null;
    target.viewerButton = null;
    target.motionButton = null;
    target.timeZoneButton = null;
    target.mscToolbar = null;
  }
}
