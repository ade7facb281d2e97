/*
 * Binds the nine annotated SignUpActivity fields to views in its inflated layout and unbinds them
 * again. inject finds each id through the finder and casts the view to the field's declared type,
 * so the layout must hold all nine ids with matching view classes or injection fails with the
 * quoted field name; reset nulls the same fields.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SignUpActivity$$ViewInjector<T extends SignUpActivity> implements ButterKnife.Injector<T> {

  /**
   * Reached through ButterKnife.inject(this) in SignUpActivity.onCreate after setContentView, so
   * source is the activity whose content view holds these ids.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for each lookup; only the cast result is kept on the target.
    View view;
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.firstName, "field 'firstNameEt'");
    target.firstNameEt = finder.castView(view, R.id.firstName, "field 'firstNameEt'");
    view = finder.findRequiredView(source, R.id.lastName, "field 'lastNameEt'");
    target.lastNameEt = finder.castView(view, R.id.lastName, "field 'lastNameEt'");
    view = finder.findRequiredView(source, R.id.email, "field 'emailEt'");
    target.emailEt = finder.castView(view, R.id.email, "field 'emailEt'");
    view = finder.findRequiredView(source, R.id.confirmEmail, "field 'confirmEmailEt'");
    target.confirmEmailEt = finder.castView(view, R.id.confirmEmail, "field 'confirmEmailEt'");
    view = finder.findRequiredView(source, R.id.password, "field 'passwordEt'");
    target.passwordEt = finder.castView(view, R.id.password, "field 'passwordEt'");
    view = finder.findRequiredView(source, R.id.confirmPassword, "field 'confirmPasswordEt'");
    target.confirmPasswordEt = finder.castView(view, R.id.confirmPassword, "field 'confirmPasswordEt'");
    view = finder.findRequiredView(source, R.id.next_button, "field 'nextButton'");
    target.nextButton = finder.castView(view, R.id.next_button, "field 'nextButton'");
    view = finder.findRequiredView(source, R.id.back_to_login_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.back_to_login_button, "field 'backButton'");
  }

  /**
   * Dropping the references lets the views be collected once the layout is gone; any of these
   * fields read afterwards is null.
   */
  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.firstNameEt = null;
    target.lastNameEt = null;
    target.emailEt = null;
    target.confirmEmailEt = null;
    target.passwordEt = null;
    target.confirmPasswordEt = null;
    target.nextButton = null;
    target.backButton = null;
  }
}
