/*
 * Binds the six view fields of a CamerasSettingsActivity to views by resource id, and nulls them
 * again on reset. The button, list and text fields go through castView to reach their declared
 * types. The three separator fields are declared as plain View and take the found view as it is. A
 * missing view makes findRequiredView fail with the quoted field description.
 */
package com.telsarel.mscsecure.activity;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class CamerasSettingsActivity$$ViewInjector<T extends CamerasSettingsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    target.addBridgeButton = finder.castView(finder.findRequiredView(source, R.id.button_system_addbridge, "field 'addBridgeButton'"), R.id.button_system_addbridge, "field 'addBridgeButton'");
    target.cameraScrollView = finder.castView(finder.findRequiredView(source, R.id.available_cam_list, "field 'cameraScrollView'"), R.id.available_cam_list, "field 'cameraScrollView'");
    target.addBridgeHrBottom = finder.findRequiredView(source, R.id.addBridgeHrBottom, "field 'addBridgeHrBottom'");
    target.addBridgeHrTop = finder.findRequiredView(source, R.id.addBridgeHrTop, "field 'addBridgeHrTop'");
    target.noCamerasFoundTv = finder.castView(finder.findRequiredView(source, R.id.noCamerasFoundTv, "field 'noCamerasFoundTv'"), R.id.noCamerasFoundTv, "field 'noCamerasFoundTv'");
    target.lineLastHr = finder.findRequiredView(source, R.id.line_last_hr, "field 'lineLastHr'");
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
