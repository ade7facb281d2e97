/*
 * Binds the WebView and toolbar of a WebViewWithBackButtonActivity by id for ButterKnife and nulls
 * both on reset. The layout must contain both ids, or inject fails with the quoted field name.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class WebViewWithBackButtonActivity$$ViewInjector<T extends WebViewWithBackButtonActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'myWebView'");
    target.myWebView = finder.castView(view, R.id.webview, "field 'myWebView'");
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
  }

  @Override public void reset(T target) {
    target.myWebView = null;
    target.mscToolbar = null;
  }
}
