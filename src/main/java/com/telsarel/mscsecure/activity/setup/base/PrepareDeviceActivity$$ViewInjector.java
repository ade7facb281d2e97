/*
 * Binds the agree button, the toolbar and the device image of PrepareDeviceActivity, and clears
 * them again. The agree button comes from the qr_next_button id.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class PrepareDeviceActivity$$ViewInjector<T extends PrepareDeviceActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup throws with its field description when the id is absent, so no field is left null
   * after injection.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.qr_next_button, "field 'agreeButton'");
    target.agreeButton = finder.castView(view, R.id.qr_next_button, "field 'agreeButton'");
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.prepare_device_image, "field 'prepareDeviceGraphic'");
    target.prepareDeviceGraphic = finder.castView(view, R.id.prepare_device_image, "field 'prepareDeviceGraphic'");
  }

  /**
   * Releases the three view references held by the activity.
   */
  @Override public void reset(T target) {
    target.agreeButton = null;
    target.mscToolbar = null;
    target.prepareDeviceGraphic = null;
  }
}
