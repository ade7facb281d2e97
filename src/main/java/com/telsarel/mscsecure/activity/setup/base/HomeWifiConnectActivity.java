/*
 * Shows a screen with a single OK button whose text size scales with the screen height. Tapping it
 * starts KillApp as the only activity in a fresh task, which removes everything else in the task.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import com.telsarel.mscsecure.activity.KillApp;
import com.openhapp.android.R;

public class HomeWifiConnectActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_wifi_connect);

        // setup display metrics
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Integer pixelHeight = metrics.heightPixels;

        // setup trebuc font
        Typeface trebucFont = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");

        // setup ok button
        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setTypeface(trebucFont);
        int nextButtonPercent = getResources().getInteger(R.integer.signup_next_button);
        // The multiplication runs before the integer division, so less precision is lost. The
        // fraction is then truncated. For example, a 1920-pixel-tall screen with a resource value
        // of 50 gives 1920 * 50 / 1200 = 80 pixels.
        int okButtonFontSize = pixelHeight * nextButtonPercent / 1200;
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, okButtonFontSize);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeWifiConnectActivity.this, KillApp.class);
                // NEW_TASK together with CLEAR_TASK empties the existing task before KillApp
                // starts. This activity and any screens under it are gone, so Back cannot return
                // to them.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                HomeWifiConnectActivity.this.startActivity(intent);
            }
        });
    }
}
