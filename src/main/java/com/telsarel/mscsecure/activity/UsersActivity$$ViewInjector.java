/*
 * Binds the email and password rows of a UsersActivity by id for ButterKnife and nulls them on
 * reset. A layout lacking either id makes inject fail with the quoted field name.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class UsersActivity$$ViewInjector<T extends UsersActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.button_profile_email, "field 'buttonProfileEmail'");
    target.buttonProfileEmail = finder.castView(view, R.id.button_profile_email, "field 'buttonProfileEmail'");
    view = finder.findRequiredView(source, R.id.button_profile_password, "field 'buttonProfilePassword'");
    target.buttonProfilePassword = finder.castView(view, R.id.button_profile_password, "field 'buttonProfilePassword'");
  }

  /**
   * reset must clear exactly the fields inject set, so a newly bound view needs a line in both
   * methods.
   */
  @Override public void reset(T target) {
    target.buttonProfileEmail = null;
    target.buttonProfilePassword = null;
  }
}
