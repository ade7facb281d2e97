/*
 * Binds the three contact form views of ContactFormActivity by resource id and clears them again;
 * ButterKnife.inject calls inject when the activity sets up its layout.
 */
package com.telsarel.mscsecure.activity;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class ContactFormActivity$$ViewInjector<T extends ContactFormActivity> implements ButterKnife.Injector<T> {
  /**
   * Each view is looked up as required, so a layout missing any of these ids fails with the quoted
   * field description instead of leaving the field null.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.contact_form_field, "field 'contactFormField'");
    target.contactFormField = finder.castView(view, R.id.contact_form_field, "field 'contactFormField'");
    view = finder.findRequiredView(source, R.id.contact_hours_text, "field 'hoursText'");
    target.hoursText = finder.castView(view, R.id.contact_hours_text, "field 'hoursText'");
    view = finder.findRequiredView(source, R.id.contact_form_send_button, "field 'sendButton'");
    target.sendButton = finder.castView(view, R.id.contact_form_send_button, "field 'sendButton'");
  }

  /**
   * Nulls the same three fields that inject fills, dropping the activity's view references.
   */
  @Override public void reset(T target) {
    target.contactFormField = null;
    target.hoursText = null;
    target.sendButton = null;
  }
}
