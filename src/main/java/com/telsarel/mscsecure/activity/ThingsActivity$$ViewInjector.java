/*
 * Binds six views of the things screen onto a ThingsActivity. inject finds each id in the source
 * and throws if one is absent. The button, list and text view are cast to their field types, while
 * the three divider views are assigned as plain Views. reset sets all six fields back to null.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class ThingsActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.ThingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_system_addbridge, "field 'addBridgeButton'");
    target.addBridgeButton = finder.castView(view, R.id.button_system_addbridge, "field 'addBridgeButton'");
    view = finder.findRequiredView(source, R.id.available_cam_list, "field 'cameraScrollView'");
    target.cameraScrollView = finder.castView(view, R.id.available_cam_list, "field 'cameraScrollView'");
    view = finder.findRequiredView(source, R.id.addBridgeHrBottom, "field 'addBridgeHrBottom'");
    // The field is declared as View, so the found view is assigned without a cast.
    target.addBridgeHrBottom = view;
    view = finder.findRequiredView(source, R.id.addBridgeHrTop, "field 'addBridgeHrTop'");
    target.addBridgeHrTop = view;
    view = finder.findRequiredView(source, R.id.noCamerasFoundTv, "field 'noCamerasFoundTv'");
    target.noCamerasFoundTv = finder.castView(view, R.id.noCamerasFoundTv, "field 'noCamerasFoundTv'");
    view = finder.findRequiredView(source, R.id.line_last_hr, "field 'lineLastHr'");
    target.lineLastHr = view;
  }

  @Override public void reset(T target) {
    target.addBridgeButton = null;
    target.cameraScrollView = null;
    target.addBridgeHrBottom = null;
    target.addBridgeHrTop = null;
    target.noCamerasFoundTv = null;
    target.lineLastHr = null;
  }
}
