package com.telsarel.mscsecure.activity;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.openhapp.android.R;

// Generated code from Butter Knife. Do not modify!
public class AboutActivity$$ViewInjector<T extends AboutActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws if the layout lacks either id, and the quoted field names appear in
   * that error.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.copyright_text, "field 'copyrightText'");
    target.copyrightText = finder.castView(view, R.id.copyright_text, "field 'copyrightText'");
    view = finder.findRequiredView(source, R.id.legal_link, "field 'legalLink'");
    target.legalLink = finder.castView(view, R.id.legal_link, "field 'legalLink'");
  }

  /**
   * Clears the view references so the activity no longer holds them after reset.
   */
  @Override public void reset(T target) {
    target.copyrightText = null;
    target.legalLink = null;
  }
}
