/*
 * Binds the four views that SelectDeviceActivity needs from its layout into that activity's
 * annotated fields, and later clears them. Each lookup goes through ButterKnife's finder as a
 * required view, so a missing id fails during injection rather than leaving a null field. The cast
 * is checked against the field's declared type. reset nulls the same four fields.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SelectDeviceActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.setup.base.SelectDeviceActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.thingsGridContainer, "field 'iconList'");
    target.iconList = finder.castView(view, R.id.thingsGridContainer, "field 'iconList'");
    view = finder.findRequiredView(source, R.id.back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.back_button, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.cancel_button, "field 'cancelButton'");
  }

  /**
   * After reset, the target's toolbar, grid and both buttons are null, so nothing may touch them
   * until inject runs again.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.iconList = null;
    target.backButton = null;
    target.cancelButton = null;
  }
}
