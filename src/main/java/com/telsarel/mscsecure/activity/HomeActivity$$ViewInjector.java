/*
 * Binds HomeActivity's message text view, tile FlowLayout and property spinner to their layout
 * ids. Each lookup goes through findRequiredView, so inject fails with the quoted field
 * description when a view is missing. reset sets all three fields back to null.
 */
package com.telsarel.mscsecure.activity;

import butterknife.ButterKnife;

import com.openhapp.android.R;

public class HomeActivity$$ViewInjector<T extends HomeActivity> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        target.messageTextView = finder.castView(finder.findRequiredView(source, R.id.noThingsMessage, "field 'messageTextView'"), R.id.noThingsMessage, "field 'messageTextView'");
        target.iconList = finder.castView(finder.findRequiredView(source, R.id.thingsGridContainer, "field 'iconList'"), R.id.thingsGridContainer, "field 'iconList'");
        target.propertySpinner = finder.castView(finder.findRequiredView(source, R.id.propertySelector, "field 'propertySpinner'"), R.id.propertySelector, "field 'propertySpinner'");
    }

    @Override
    public void reset(T target) {
        target.messageTextView = null;
        target.iconList = null;
        target.propertySpinner = null;
    }

}
