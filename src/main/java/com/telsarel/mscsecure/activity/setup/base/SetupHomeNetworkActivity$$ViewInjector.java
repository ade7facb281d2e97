/*
 * Binds six views of a SetupHomeNetworkActivity to its fields by resource id, and clears them
 * again. inject finds each required view in the given source with findRequiredView and converts it
 * to the field's declared type with castView. The quoted field name is passed to both calls, so a
 * missing or wrongly typed view can be reported by field. reset sets the same six fields to null,
 * so the activity keeps no references to those views.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class SetupHomeNetworkActivity$$ViewInjector<T extends SetupHomeNetworkActivity> implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        // Each line here matches one @InjectView field in the activity; keep this list and the
        // list in reset in step when fields change.
        target.mscToolbar = finder.castView((View) finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'"), R.id.msc_toolbar, "field 'mscToolbar'");
        target.ssidTv = finder.castView((View) finder.findRequiredView(source, R.id.home_network_line2, "field 'ssidTv'"), R.id.home_network_line2, "field 'ssidTv'");
        target.noButton = finder.castView((View) finder.findRequiredView(source, R.id.no_button, "field 'noButton'"), R.id.no_button, "field 'noButton'");
        target.yesButton = finder.castView((View) finder.findRequiredView(source, R.id.yes_button, "field 'yesButton'"), R.id.yes_button, "field 'yesButton'");
        target.networkGhzMessageTitle = finder.castView((View) finder.findRequiredView(source, R.id.network_ghz_message_title, "field 'networkGhzMessageTitle'"), R.id.network_ghz_message_title, "field 'networkGhzMessageTitle'");
        target.networkGhzMessageBody = finder.castView((View) finder.findRequiredView(source, R.id.network_ghz_message_body, "field 'networkGhzMessageBody'"), R.id.network_ghz_message_body, "field 'networkGhzMessageBody'");
    }

    @Override
    public void reset(T target) {
        target.mscToolbar = null;
        target.ssidTv = null;
        target.noButton = null;
        target.yesButton = null;
        target.networkGhzMessageTitle = null;
        target.networkGhzMessageBody = null;
    }
}
