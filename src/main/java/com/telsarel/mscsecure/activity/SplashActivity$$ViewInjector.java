/*
 * Binds the views of SplashActivity's login layout into its fields and clears them again. inject
 * looks up each view by resource id in the given source and casts it to the field's declared type.
 * reset nulls the same eight fields, so the two lists must stay in step whenever a view field is
 * added or removed.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SplashActivity$$ViewInjector<T extends SplashActivity>  implements ButterKnife.Injector<T> {
    /**
     * Every lookup is required: findRequiredView throws when the id is missing from the source,
     * and the quoted field description goes into its message. The layout must therefore contain
     * all eight ids.
     */
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.loading_container, "field 'loadingContainer'");
        target.loadingContainer = finder.castView(view, R.id.loading_container, "field 'loadingContainer'");
        view = finder.findRequiredView(source, R.id.login_email_field, "field 'emailField'");
        target.emailField = finder.castView(view, R.id.login_email_field, "field 'emailField'");
        view = finder.findRequiredView(source, R.id.login_password_field, "field 'passwordField'");
        target.passwordField = finder.castView(view, R.id.login_password_field, "field 'passwordField'");
        view = finder.findRequiredView(source, R.id.remember_me_switch, "field 'rememberMeSwitch'");
        target.rememberMeSwitch = finder.castView(view, R.id.remember_me_switch, "field 'rememberMeSwitch'");
        view = finder.findRequiredView(source, R.id.sign_in_button, "field 'loginButton'");
        target.loginButton = finder.castView(view, R.id.sign_in_button, "field 'loginButton'");
        view = finder.findRequiredView(source, R.id.forgot_password_link, "field 'forgotPasswordButton'");
        target.forgotPasswordButton = finder.castView(view, R.id.forgot_password_link, "field 'forgotPasswordButton'");
        view = finder.findRequiredView(source, R.id.create_account, "field 'createAccountButton'");
        target.createAccountButton = finder.castView(view, R.id.create_account, "field 'createAccountButton'");
        view = finder.findRequiredView(source, R.id.login_fields_wrapper, "field 'loginFieldsWrapper'");
        target.loginFieldsWrapper = finder.castView(view, R.id.login_fields_wrapper, "field 'loginFieldsWrapper'");
    }

    /**
     * Drops every view reference set by inject, so the target holds no views after it is torn
     * down.
     */
    @Override
    public void reset(T target) {
        target.loadingContainer = null;
        target.emailField = null;
        target.passwordField = null;
        target.rememberMeSwitch = null;
        target.loginButton = null;
        target.forgotPasswordButton = null;
        target.createAccountButton = null;
        target.loginFieldsWrapper = null;
    }
}
