/*
 * Copies the eight views of CaptureActivity's layout into that activity's fields, and clears them
 * again. inject looks up each required view by resource id through the Finder, casts it to the
 * field's declared type and stores it; reset sets the same eight fields back to null.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class CaptureActivity$$ViewInjector<T extends CaptureActivity> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup is required, so a layout without one of these ids stops inject with an error,
    // and the quoted text names the field in that error.
    view = finder.findRequiredView(source, R.id.qr_scanner_explanation, "field 'qrScannerDescription'");
    target.qrScannerDescription = finder.castView(view, R.id.qr_scanner_explanation, "field 'qrScannerDescription'");
    view = finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'");
    target.mscToolbar = finder.castView(view, R.id.msc_toolbar, "field 'mscToolbar'");
    view = finder.findRequiredView(source, R.id.scanner_view, "field 'scanner'");
    target.scanner = finder.castView(view, R.id.scanner_view, "field 'scanner'");
    view = finder.findRequiredView(source, R.id.afterScanContainer, "field 'afterScanContainer'");
    target.afterScanContainer = finder.castView(view, R.id.afterScanContainer, "field 'afterScanContainer'");
    view = finder.findRequiredView(source, R.id.macField, "field 'macField'");
    target.macField = finder.castView(view, R.id.macField, "field 'macField'");
    view = finder.findRequiredView(source, R.id.keyField, "field 'keyField'");
    target.keyField = finder.castView(view, R.id.keyField, "field 'keyField'");
    view = finder.findRequiredView(source, R.id.scanner_frame, "field 'scannerFrame'");
    target.scannerFrame = finder.castView(view, R.id.scanner_frame, "field 'scannerFrame'");
    view = finder.findRequiredView(source, R.id.scan_back_button, "field 'backButton'");
    target.backButton = finder.castView(view, R.id.scan_back_button, "field 'backButton'");
  }

  @Override
  public void reset(T target) {
    // Clears exactly the fields inject filled, so the activity keeps no view references
    // afterwards.
    target.qrScannerDescription = null;
    target.mscToolbar = null;
    target.scanner = null;
    target.afterScanContainer = null;
    target.macField = null;
    target.keyField = null;
    target.scannerFrame = null;
    target.backButton = null;
  }
}
