/*
 * Binds the single WebView of a WebViewActivity by id through ButterKnife and clears it on reset.
 * inject fails with the quoted field name if the layout has no webview id.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class WebViewActivity$$ViewInjector<T extends WebViewActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webview, "field 'myWebView'");
    target.myWebView = finder.castView(view, R.id.webview, "field 'myWebView'");
  }

  @Override public void reset(T target) {
    target.myWebView = null;
  }
}
