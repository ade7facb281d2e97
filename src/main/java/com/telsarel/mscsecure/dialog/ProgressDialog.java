/*
 * Shows a spinner dialog that the user cannot dismiss. onCreate fills PopupDialog's public fields
 * with a purple background, a 200 by 200 size, a transparent window and a tinted indeterminate
 * progress bar as customView, then lets the base class build the layout.
 */
package com.telsarel.mscsecure.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import com.openhapp.android.R;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

public final class ProgressDialog extends PopupDialog {

    private Activity activity;

    public ProgressDialog(Activity act) {
        super(act);
        activity = act;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        background = activity.getResources().getDrawable(R.drawable.popup_back_prpl);
        // Pixel size applied by PopupDialog.show, still limited to 90% of screen width.
        width = 200;
        height = 200;
        setCanceledOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(R.color.transparent);

        ProgressBar pBar;
        ContextThemeWrapper ctw;

        ctw = new ContextThemeWrapper(activity, R.style.Widget_MaterialProgressBar_ProgressBar_Large);
        pBar = new ProgressBar(ctw);
        pBar.setIndeterminate(true);
        IndeterminateProgressDrawable drawable = new IndeterminateProgressDrawable(activity);
        drawable.setTint(activity.getResources().getColor(R.color.msc_primary));
        pBar.setIndeterminateDrawable(drawable);

        customView = pBar;

        // With outside touches also off, only a dismiss call from code closes this dialog.
        setCancelable(false);

        // Because customView is set, the base class builds no buttons anyway; the empty array also
        // avoids the default dismiss button.
        buttons = new DialogButton[]{};

        super.onCreate(savedInstanceState);
    }
}
