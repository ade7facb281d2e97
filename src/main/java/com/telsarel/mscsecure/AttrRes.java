/*
 * Passes on a styleable attribute array from the R class of another package, so the app's views
 * read it from this one.
 */
package com.telsarel.mscsecure;

import com.openhapp.android.R;

/**
 * Attribute arrays read by index in the app's own views.
 */
public final class AttrRes {

    public static final class Styleable {
        /**
         * Declared in res/values/attrs_signup.xml: 0 size, 1 label, 2 hint, 3 inputType.
         */
        public static final int[] SignupEditTextView = R.styleable.SignupEditTextView;
    }
}
