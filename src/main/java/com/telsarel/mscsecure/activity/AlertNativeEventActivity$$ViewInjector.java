/*
 * Binds five views of AlertNativeEventActivity's layout to its fields, and clears them again.
 * inject looks up each id in source, fails if the view is missing, and casts it to the field's
 * type. reset undoes that binding.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class AlertNativeEventActivity$$ViewInjector<T extends AlertNativeEventActivity> implements ButterKnife.Injector<T> {
  /**
   * Each description string names the target field, so the error for a missing view tells which
   * field it was meant for.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.playerView, "field 'mPlayer'");
    target.mPlayer = finder.castView(view, R.id.playerView, "field 'mPlayer'");
    view = finder.findRequiredView(source, R.id.motion_listView, "field 'mListView'");
    target.mListView = finder.castView(view, R.id.motion_listView, "field 'mListView'");
    view = finder.findRequiredView(source, R.id.choose_camera_button, "field 'mChooseButton'");
    target.mChooseButton = finder.castView(view, R.id.choose_camera_button, "field 'mChooseButton'");
    view = finder.findRequiredView(source, R.id.choose_camera_name, "field 'mChooseCameraName'");
    target.mChooseCameraName = finder.castView(view, R.id.choose_camera_name, "field 'mChooseCameraName'");
  }

  /**
   * Nulls the same five fields that inject set, so the activity holds no further references to
   * those views.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.mPlayer = null;
    target.mListView = null;
    target.mChooseButton = null;
    target.mChooseCameraName = null;
  }
}
