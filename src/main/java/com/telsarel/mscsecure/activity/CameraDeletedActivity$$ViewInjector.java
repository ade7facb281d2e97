/*
 * Binds the settingsButton field of a CameraDeletedActivity to its required view by resource id,
 * and sets it back to null on reset.
 */
package com.telsarel.mscsecure.activity;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class CameraDeletedActivity$$ViewInjector<T extends CameraDeletedActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.settingsButton = finder.castView(finder.findRequiredView(source, R.id.settings_button, "field 'settingsButton'"), R.id.settings_button, "field 'settingsButton'");
  }

  @Override public void reset(T target) {
    target.settingsButton = null;
  }
}
