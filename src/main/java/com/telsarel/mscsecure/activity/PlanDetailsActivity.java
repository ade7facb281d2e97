/*
 * Shows the plan details screen: a title bar whose left button closes it, a settings container and
 * a footer bar. onCreate reads the display height and loads a regular and a bold typeface from
 * assets before it walks the settings container, because that walk uses both screenHeight and
 * boldFont for every TextView it reaches. The title text gets the regular face directly.
 */
package com.telsarel.mscsecure.activity;

import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.openhapp.android.R;

public class PlanDetailsActivity extends BaseActivity
{
    private Typeface                regularFont, boldFont;
    private ImageView               leftButton, logoutButton, stickyFooter;
    private TextView                titleView;

    private BitmapDrawable          footerDrawable;
    private Integer                 screenHeight;

    @Override
    public void     onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_details);

        final DisplayMetrics    metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Height in physical pixels of the default display; applyFontsRecursively scales text by
        // it against a 1200 px reference.
        screenHeight = metrics.heightPixels;

        regularFont = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/trebucbd.ttf");

        leftButton = (ImageView)    findViewById(R.id.title_left_button_background);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Finishing removes this screen and returns to the activity below it in the back
                // stack.
                finish();
            }
        });
        logoutButton = (ImageView) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            }
        });
        titleView = (TextView) findViewById(R.id.title_bar_text);
        titleView.setText(getString(R.string.plan_details_title));
        titleView.setTypeface(regularFont);

        // The cast needs the settings_container view to be a LinearLayout; any other type throws
        // ClassCastException here.
        applyFontsRecursively((LinearLayout)    findViewById(R.id.settings_container));

        stickyFooter = (ImageView)      findViewById(R.id.sticky_footer);
        // The cast holds only while bottom_color_bar resolves to a bitmap drawable; a shape or
        // vector resource would throw ClassCastException.
        footerDrawable = (BitmapDrawable)  getResources().getDrawable(R.drawable.bottom_color_bar);
        stickyFooter.setBackgroundDrawable(footerDrawable);
    }

    /**
     * Walks the tree depth first: a child that is a ViewGroup is descended into and never styled
     * itself, while every other TextView, Buttons included since they extend TextView, gets the
     * bold face and a height-scaled pixel size.
     */
    private void    applyFontsRecursively(ViewGroup parent)
    {
        int count = parent.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            View child = parent.getChildAt(i);

            if (child instanceof ViewGroup)
                applyFontsRecursively((ViewGroup)child);
            else if (child != null && child instanceof TextView)
            {
                TextView    t = (TextView)child;

                t.setTypeface(boldFont);
                // The int cast applies only to the dimension, and the division
                // is integer division. A 30 px dimension on a 1920 px tall screen gives 30 * 1920
                // / 1200 = 48 px. A 1200 px screen keeps the dimension unchanged.
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.settings_font_scalar) * screenHeight / 1200);
            }
        }
    }
}
