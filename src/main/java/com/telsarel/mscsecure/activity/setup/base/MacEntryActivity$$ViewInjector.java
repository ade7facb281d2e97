/*
 * Binds the views of MacEntryActivity's layout to its annotated fields and clears them again.
 * inject looks up each view by id and casts it to the field's type. reset sets every one of the
 * six fields back to null. The fields are package-private, which lets this class in the same
 * package assign them directly.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class MacEntryActivity$$ViewInjector<T extends MacEntryActivity> implements ButterKnife.Injector<T> {
  /**
   * findRequiredView throws with the quoted field description if the id is missing from the
   * source. So a layout without any one of these six views fails here rather than leaving a null
   * field. castView then casts to the declared field type, such as EditText or CardView.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.macField, "field 'macTv'");
    target.macTv = finder.castView(view, R.id.macField, "field 'macTv'");
    view = finder.findRequiredView(source, R.id.keyField, "field 'keyTv'");
    target.keyTv = finder.castView(view, R.id.keyField, "field 'keyTv'");
    view = finder.findRequiredView(source, R.id.keyField_label_text, "field 'keyLabel'");
    target.keyLabel = finder.castView(view, R.id.keyField_label_text, "field 'keyLabel'");
    view = finder.findRequiredView(source, R.id.mac_entry_back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.mac_entry_back_button, "field 'backButton'");
    view = finder.findRequiredView(source, R.id.mac_entry_next_button, "field 'qrNextButton'");
    target.qrNextButton = finder.castView(view, R.id.mac_entry_next_button, "field 'qrNextButton'");
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
  }

  /**
   * Drops every view reference set by inject, so the activity no longer holds its views after it
   * is reset.
   */
  @Override public void reset(T target) {
    target.macTv = null;
    target.keyTv = null;
    target.keyLabel = null;
    target.backButton = null;
    target.qrNextButton = null;
    target.mscToolbar = null;
  }
}
