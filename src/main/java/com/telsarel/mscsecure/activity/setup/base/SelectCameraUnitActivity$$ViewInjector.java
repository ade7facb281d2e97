/*
 * Binds the toolbar, the camera tile container and the back and cancel buttons of
 * SelectCameraUnitActivity, and clears them again. The tile container is a FlowLayout from
 * org.apmem.tools.layouts.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

import org.apmem.tools.layouts.FlowLayout;

public class SelectCameraUnitActivity$$ViewInjector<T extends SelectCameraUnitActivity> implements ButterKnife.Injector<T> {
  /**
   * Each view is required: a missing id throws with the quoted field description, and castView
   * casts to the field's declared type.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.camerasGridContainer, "field 'unitList'");
    target.unitList = finder.castView(view, R.id.camerasGridContainer, "field 'unitList'");
    view = finder.findRequiredView(source, R.id.camera_back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.camera_back_button, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.camera_cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.camera_cancel_button, "field 'cancelButton'");
  }

  /**
   * Sets all four bound fields back to null, so the activity stops referencing its views.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.unitList = null;
    target.backButton = null;
    target.cancelButton = null;
  }
}
