/*
 * Binds the three views of the terms screen onto a TermsActivity. inject looks up each id in the
 * source, casts the view to the field's declared type and assigns it. reset sets the same three
 * fields back to null so the activity no longer holds the views.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class TermsActivity$$ViewInjector<T extends com.telsarel.mscsecure.activity.TermsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the layout, and the description string
    // names the field in that error.
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.terms_webview, "field 'termsWebView'");
    target.termsWebView = finder.castView(view, R.id.terms_webview, "field 'termsWebView'");
    view = finder.findRequiredView(source, R.id.agree_button, "field 'agreeButton'");
    target.agreeButton = finder.castView(view, R.id.agree_button, "field 'agreeButton'");
  }

  @Override public void reset(T target) {
    target.mscToolbar = null;
    target.termsWebView = null;
    target.agreeButton = null;
  }
}
