package com.telsarel.mscsecure.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class RoundedDrawableFactory
{
    public static Drawable createRoundedDrawable(int color, float[] corners)
    {
        GradientDrawable shameHack = new GradientDrawable();
        shameHack.setCornerRadii(corners);
        shameHack.setColor(color);
        return shameHack;
    }
}
