/*
 * Binds four views of a SetupQrInfoActivity to its fields by resource id, and clears them again.
 * inject finds each required view in the source and casts it to the field's type, naming the field
 * if a lookup fails. reset sets the same four fields to null.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SetupQrInfoActivity$$ViewInjector<T extends SetupQrInfoActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // scanButton is bound to the next_button id, so the layout's next button is the one the
        // activity uses to open QR capture.
        target.scanButton = finder.castView((View) finder.findRequiredView(source, R.id.next_button, "field 'scanButton'"), R.id.next_button, "field 'scanButton'");
        target.mscToolbar = finder.castView((View) finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'"), R.id.msc_toolbar, "field 'mscToolbar'");
        target.setupQrInfoGraphic = finder.castView((View) finder.findRequiredView(source, R.id.setup_qr_info_image, "field 'setupQrInfoGraphic'"), R.id.setup_qr_info_image, "field 'setupQrInfoGraphic'");
        target.backButton = finder.castView((View) finder.findRequiredView(source, R.id.back_button, "field 'backButton'"), R.id.back_button, "field 'backButton'");
    }

    @Override
    public void reset(T target) {
        target.scanButton = null;
        target.mscToolbar = null;
        target.setupQrInfoGraphic = null;
        target.backButton = null;
    }
}
