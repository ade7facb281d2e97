/*
 * Binds the fourteen views of DeviceActivatedActivity's layout to its package-private fields, and
 * clears them again, through ButterKnife's injector contract. inject looks up each view id in the
 * given source through the Finder and casts it to the field's declared type. reset sets the same
 * fields back to null. Both methods cover the same fields in the same order. A view added to one
 * must also be added to the other and to the @InjectView fields in the activity.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.view.View;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class DeviceActivatedActivity$$ViewInjector<T extends DeviceActivatedActivity> implements ButterKnife.Injector<T> {

    /**
     * Every view here is required. findRequiredView fails with the quoted field description when
     * an id is missing from source, so the layout must hold all fourteen ids before
     * ButterKnife.inject runs in onCreate. The id and description are passed again to castView, so
     * a view of the wrong type is reported against the same id and field name.
     */
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        target.mscToolbar = finder.castView((View) finder.findRequiredView(source, R.id.msc_toolbar, "field 'mscToolbar'"), R.id.msc_toolbar,
                "field 'mscToolbar'");
        target.setupProgress = finder.castView((View) finder.findRequiredView(source, R.id.setup_progress, "field 'setupProgress'"),
                R.id.setup_progress, "field 'setupProgress'");
        target.progressContents = finder.castView((View) finder.findRequiredView(source, R.id.progress_contents, "field 'progressContents'"),
                R.id.progress_contents, "field 'progressContents'");
        target.congratsButton = finder.castView((View) finder.findRequiredView(source, R.id.congrats_button, "field 'congratsButton'"),
                R.id.congrats_button, "field 'congratsButton'");
        target.congratsButtonText = finder.castView((View) finder.findRequiredView(source, R.id.congrats_button_text, "field 'congratsButtonText'"),
                R.id.congrats_button_text, "field 'congratsButtonText'");
        target.congratsContents = finder.castView((View) finder.findRequiredView(source, R.id.congrats_contents, "field 'congratsContents'"),
                R.id.congrats_contents, "field 'congratsContents'");
        target.setupStatusRv = finder.castView((View) finder.findRequiredView(source, R.id.setup_status_rv, "field 'setupStatusRv'"),
                R.id.setup_status_rv, "field 'setupStatusRv'");
        target.congratsExplanation = finder.castView((View) finder.findRequiredView(source, R.id.congrats_explanation, "field 'congratsExplanation'"),
                R.id.congrats_explanation, "field 'congratsExplanation'");
        target.mscToolbarConfirm = finder.castView((View) finder.findRequiredView(source, R.id.msc_toolbar_confirm, "field 'mscToolbarConfirm'"),
                R.id.msc_toolbar_confirm, "field 'mscToolbarConfirm'");
        target.confirmCamConnectionContainer = finder.castView((View) finder.findRequiredView(source, R.id.confirm_cam_connection_container,
                "field 'confirmCamConnectionContainer'"), R.id.confirm_cam_connection_container, "field 'confirmCamConnectionContainer'");
        target.confirmMessageTitle = finder
                .castView((View) finder.findRequiredView(source, R.id.confirmMessageTitle, "field 'confirmMessageTitle'"), R.id.confirmMessageTitle,
                        "field 'confirmMessageTitle'");
        target.confirmMessageBody = finder
                .castView((View) finder.findRequiredView(source, R.id.confirmMessageBody, "field 'confirmMessageBody'"), R.id.confirmMessageBody,
                        "field 'confirmMessageBody'");
        target.confirmNoButton = finder.castView((View) finder.findRequiredView(source, R.id.confirm_no_button, "field 'confirmNoButton'"),
                R.id.confirm_no_button, "field 'confirmNoButton'");
        target.confirmYesButton = finder.castView((View) finder.findRequiredView(source, R.id.confirm_yes_button, "field 'confirmYesButton'"),
                R.id.confirm_yes_button, "field 'confirmYesButton'");
    }

    /**
     * Nulls every injected field so the activity no longer keeps references to its views. Any code
     * that touches these fields afterwards needs inject to run again first.
     */
    @Override public void reset(T target) {
        target.mscToolbar = null;
        target.setupProgress = null;
        target.progressContents = null;
        target.congratsButton = null;
        target.congratsButtonText = null;
        target.congratsContents = null;
        target.setupStatusRv = null;
        target.congratsExplanation = null;
        target.mscToolbarConfirm = null;
        target.confirmCamConnectionContainer = null;
        target.confirmMessageTitle = null;
        target.confirmMessageBody = null;
        target.confirmNoButton = null;
        target.confirmYesButton = null;
    }
}
