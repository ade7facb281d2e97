package com.telsarel.mscsecure.activity;

import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SplashActivity$$ViewInjector<T extends SplashActivity>  implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.loading_container, "field \'loadingContainer\'");
        target.loadingContainer = (LinearLayout) finder.castView(view, R.id.loading_container, "field \'loadingContainer\'");
        view = (View) finder.findRequiredView(source, R.id.login_email_field, "field \'emailField\'");
        target.emailField = (EditText) finder.castView(view, R.id.login_email_field, "field \'emailField\'");
        view = (View) finder.findRequiredView(source, R.id.login_password_field, "field \'passwordField\'");
        target.passwordField = (EditText) finder.castView(view, R.id.login_password_field, "field \'passwordField\'");
        view = (View) finder.findRequiredView(source, R.id.remember_me_switch, "field \'rememberMeSwitch\'");
        target.rememberMeSwitch = (SwitchCompat) finder.castView(view, R.id.remember_me_switch, "field \'rememberMeSwitch\'");
        view = (View) finder.findRequiredView(source, R.id.sign_in_button, "field \'loginButton\'");
        target.loginButton = (CardView) finder.castView(view, R.id.sign_in_button, "field \'loginButton\'");
        view = (View) finder.findRequiredView(source, R.id.forgot_password_link, "field \'forgotPasswordButton\'");
        target.forgotPasswordButton = (CardView) finder.castView(view, R.id.forgot_password_link, "field \'forgotPasswordButton\'");
        view = (View) finder.findRequiredView(source, R.id.create_account, "field \'createAccountButton\'");
        target.createAccountButton = (CardView) finder.castView(view, R.id.create_account, "field \'createAccountButton\'");
        view = (View) finder.findRequiredView(source, R.id.login_fields_wrapper, "field \'loginFieldsWrapper\'");
        target.loginFieldsWrapper = (LinearLayout) finder.castView(view, R.id.login_fields_wrapper, "field \'loginFieldsWrapper\'");
    }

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
