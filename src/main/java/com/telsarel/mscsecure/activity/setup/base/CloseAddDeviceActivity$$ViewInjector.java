/*
 * Copies the toolbar, OK card and device image of CloseAddDeviceActivity's layout into its fields
 * by resource id, stopping with an error if any of the three is missing, while reset sets the same
 * three fields back to null.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class CloseAddDeviceActivity$$ViewInjector<T extends CloseAddDeviceActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.close_add_camera_button, "field 'okButton'");
    target.okButton = finder.castView(view, R.id.close_add_camera_button, "field 'okButton'");
    view = finder.findRequiredView(source, R.id.close_add_device_image, "field 'closeAddDeviceGraphic'");
    target.closeAddDeviceGraphic = finder.castView(view, R.id.close_add_device_image, "field 'closeAddDeviceGraphic'");
  }

  @Override
  public void reset(T target) {
    target.mscToolbar = null;
    target.okButton = null;
    target.closeAddDeviceGraphic = null;
  }
}
