/*
 * Stops the app's running services, then closes at once without setting any content view.
 * BaseActivity's stored service intent is stopped only when one exists, and the audio service only
 * while its isRunning flag is set.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.telsarel.mscsecure.service.BackgroundAudioService;

public class KillApp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stop the running services before closing
        if (BaseActivity.serviceIntent != null) {
            stopService(BaseActivity.serviceIntent);
        }

        if (BackgroundAudioService.isRunning) {
            Intent serviceIntent = new Intent(this, BackgroundAudioService.class);
            stopService(serviceIntent);
        }

        finish();
    }
}
