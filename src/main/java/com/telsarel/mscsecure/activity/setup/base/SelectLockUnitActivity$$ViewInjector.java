/*
 * Binds the toolbar, unit grid and the two lock-specific cards of SelectLockUnitActivity's layout
 * into its fields, using the lock_ prefixed button ids. Every view is required, so an absent id
 * stops injection with an error instead of leaving a field null. reset sets all four fields back
 * to null.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SelectLockUnitActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.setup.base.SelectLockUnitActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.locksGridContainer, "field 'unitList'");
    target.unitList = finder.castView(view, R.id.locksGridContainer, "field 'unitList'");
    view = finder.findRequiredView(source, R.id.lock_back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.lock_back_button, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.lock_cancel_button, "field 'cancelButton'");
    target.cancelButton = finder.castView(view, R.id.lock_cancel_button, "field 'cancelButton'");
  }

  /**
   * The fields are nulled in the same set that inject filled, leaving the activity without usable
   * view references until the next inject.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.unitList = null;
    target.backButton = null;
    target.cancelButton = null;
  }
}
