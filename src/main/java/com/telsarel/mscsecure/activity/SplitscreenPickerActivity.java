/*
 * Lets the user choose two online cameras to open together in split screen. onCreate copies the
 * cameras whose getOnline is true from AppState.cameras, in order, and fills up to four buttons
 * from the first four of them; later cameras get no button. selectedCameraId holds the state
 * between taps: the first tap on a button stores that camera's device id and disables the button,
 * and a tap on another button then starts HomeActivity in a new task with both ids. Cancel closes
 * the screen without choosing.
 */
package com.telsarel.mscsecure.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Camera;
import com.openhapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class SplitscreenPickerActivity extends BaseActivity
{
    private Button                  cameraOneButton, cameraTwoButton, cameraThreeButton, cameraFourButton, cancelButton;

    /**
     * Kept only to read the display height in onCreate.
     */
    private DisplayMetrics          metrics;
    private Typeface                regularFont, boldFont;
    private Integer                 screenHeight;

    /**
     * Null until the first camera is picked; each button's click handler branches on it.
     */
    private String                  selectedCameraId;
    /**
     * Snapshot of the online cameras taken once in onCreate; button indices refer to this list,
     * not to AppState.cameras.
     */
    private List<Camera>            cameras = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);
        // Needs a support action bar to exist; getSupportActionBar returns null without one and
        // setTitle would then throw.
        getDelegate().getSupportActionBar().setTitle(R.string.home_splitscreen_label);

        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;

        // Offline cameras are skipped, so positions shift: with A offline and B and C online, B
        // sits at index 0 on the first button.
        for (Camera c : AppState.cameras)
        {
            if (c.getOnline())
                cameras.add(c);
        }

        final int count = cameras.size();

        regularFont = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");
        boldFont = Typeface.createFromAsset(getAssets(), "fonts/trebucbd.ttf");

        cameraOneButton = (Button) findViewById(R.id.button_camera_one);
        // Each button is made visible and wired only when the list is long enough: with three
        // online cameras, buttons one to three are set up and the fourth keeps whatever state the
        // layout gives it.
        if (count > 0)
        {
            cameraOneButton.setVisibility(View.VISIBLE);
            cameraOneButton.setText(cameras.get(0).getName());
            cameraOneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A first pick exists, so this button's camera becomes cameraId2 next to the
                    // earlier choice in cameraId1.
                    if (selectedCameraId != null)
                    {
                        Intent      intent = new Intent(SplitscreenPickerActivity.this, HomeActivity.class);
                        intent.putExtra("launchSplitscreen", true);
                        intent.putExtra("cameraId1", selectedCameraId);
                        intent.putExtra("cameraId2", cameras.get(0).getDeviceId());
                        // NEW_TASK with CLEAR_TASK clears the existing task, so HomeActivity
                        // becomes its root and this picker and the screens below it are gone
                        // without a finish call.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        // Disabling the first choice means the second tap must come from a
                        // different button, so cameraId1 and cameraId2 come from different list
                        // entries.
                        selectedCameraId = cameras.get(0).getDeviceId();
                        cameraOneButton.setClickable(false);
                        cameraOneButton.setEnabled(false);
                    }
                }
            });
        }

        // Same two-tap pattern for the second online camera, index 1.
        cameraTwoButton = (Button) findViewById(R.id.button_camera_two);
        if (count > 1)
        {
            cameraTwoButton.setVisibility(View.VISIBLE);
            cameraTwoButton.setText(cameras.get(1).getName());
            cameraTwoButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (selectedCameraId != null)
                    {
                        Intent      intent = new Intent(SplitscreenPickerActivity.this, HomeActivity.class);
                        intent.putExtra("launchSplitscreen", true);
                        intent.putExtra("cameraId1", selectedCameraId);
                        intent.putExtra("cameraId2", cameras.get(1).getDeviceId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        selectedCameraId = cameras.get(1).getDeviceId();
                        cameraTwoButton.setClickable(false);
                        cameraTwoButton.setEnabled(false);
                    }

                }
            });
        }

        // Same pattern for index 2.
        cameraThreeButton = (Button) findViewById(R.id.button_camera_three);
        if (count > 2)
        {
            cameraThreeButton.setVisibility(View.VISIBLE);
            cameraThreeButton.setText(cameras.get(2).getName());
            cameraThreeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (selectedCameraId != null)
                    {
                        Intent      intent = new Intent(SplitscreenPickerActivity.this, HomeActivity.class);
                        intent.putExtra("launchSplitscreen", true);
                        intent.putExtra("cameraId1", selectedCameraId);
                        intent.putExtra("cameraId2", cameras.get(2).getDeviceId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        selectedCameraId = cameras.get(2).getDeviceId();
                        cameraThreeButton.setClickable(false);
                        cameraThreeButton.setEnabled(false);
                    }
                }
            });
        }
        // Same pattern for index 3, the last camera that can get a button.
        cameraFourButton = (Button) findViewById(R.id.button_camera_four);

        if (count > 3)
        {
            cameraFourButton.setVisibility(View.VISIBLE);
            cameraFourButton.setText(cameras.get(3).getName());
            cameraFourButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (selectedCameraId != null)
                    {
                        Intent      intent = new Intent(SplitscreenPickerActivity.this, HomeActivity.class);
                        intent.putExtra("launchSplitscreen", true);
                        intent.putExtra("cameraId1", selectedCameraId);
                        intent.putExtra("cameraId2", cameras.get(3).getDeviceId());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                              | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                    else
                    {
                        selectedCameraId = cameras.get(3).getDeviceId();
                        cameraFourButton.setClickable(false);
                        cameraFourButton.setEnabled(false);
                    }
                }
            });
        }

        cancelButton = (Button) findViewById(R.id.button_camera_choose_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing returns to the previous screen; any first pick held in selectedCameraId
                // is discarded with the activity.
                finish();
            }
        });

        // The cast needs settings_container to be a LinearLayout; camera buttons inside it are
        // TextViews too and get the bold face and scaled size.
        applyFontsRecursively((LinearLayout)    findViewById(R.id.settings_container));
    }

    /**
     * Depth-first walk: nested ViewGroups are descended into rather than styled, and each other
     * TextView gets the bold face and a size scaled by screenHeight against 1200 px.
     */
    private void    applyFontsRecursively(ViewGroup parent)
    {
        int         count = parent.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            View    child = parent.getChildAt(i);

            if (child instanceof ViewGroup)
                applyFontsRecursively((ViewGroup)child);
            else if (child != null && child instanceof TextView)
            {
                TextView    t = (TextView)child;

                t.setTypeface(boldFont);
                // The unit is pixels, with integer division. A 30 px dimension on a 1920 px screen
                // gives 48 px.
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.settings_font_scalar) * screenHeight / 1200);
            }
        }
    }
}
