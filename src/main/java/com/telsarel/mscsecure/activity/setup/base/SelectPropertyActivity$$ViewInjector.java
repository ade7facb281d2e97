/*
 * Binds five views of SelectPropertyActivity's layout into its fields: the toolbar, the header
 * text above the list, the property ListView and the back and next cards. Every lookup is a
 * required view whose cast is checked against the field type, so a missing or mistyped view fails
 * at injection time. reset clears the same five fields to null.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SelectPropertyActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.setup.base.SelectPropertyActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.location_list_header, "field 'locationListHeader'");
    target.locationListHeader = finder.castView(view, R.id.location_list_header, "field 'locationListHeader'");
    view = finder.findRequiredView(source, R.id.location_list, "field 'locationList'");
    target.locationList = finder.castView(view, R.id.location_list, "field 'locationList'");
    view = finder.findRequiredView(source, R.id.location_back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.location_back_button, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.location_next_button, "field 'nextButton'");
    target.nextButton = finder.castView(view, R.id.location_next_button, "field 'nextButton'");
  }

  /**
   * Once reset runs, the activity's listeners must not touch these fields, since every one is null
   * until inject runs again.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.locationListHeader = null;
    target.locationList = null;
    target.backButton = null;
    target.nextButton = null;
  }
}
