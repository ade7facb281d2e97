/*
 * Gives every activity that extends it a base context wrapped by the Calligraphy library's context
 * wrapper, so their layouts inflate through that wrapper.
 */
package com.telsarel.mscsecure.activity;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Base activity that wraps its base context
 */
public class StyledActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper.wrap(newBase));
    }
}
