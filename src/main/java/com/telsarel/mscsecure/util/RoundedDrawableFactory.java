/*
 * Creates a solid-color GradientDrawable with a radius for each corner. GradientDrawable expects
 * eight values in corners: an x and a y radius for each corner, starting at top-left and going
 * clockwise.
 */
package com.telsarel.mscsecure.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class RoundedDrawableFactory
{
    public static Drawable createRoundedDrawable(int color, float[] corners)
    {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadii(corners);
        drawable.setColor(color);
        return drawable;
    }
}
