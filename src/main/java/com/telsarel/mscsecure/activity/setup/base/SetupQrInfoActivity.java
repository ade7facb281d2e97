/*
 * Shows a QR-code guide for the device type chosen earlier in setup, then lets the user go on to
 * CaptureActivity or back to the matching unit-selection screen once coarse location permission is
 * granted. onCreate picks the graphic from setupData. onResume checks the permission each time the
 * screen comes forward: it either wires both buttons or shows message 203, which closes the screen
 * when dismissed.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.openhapp.android.R;

public class SetupQrInfoActivity extends SetupActivity {

    @InjectView(R.id.next_button)
    CardView scanButton;
    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;
    @InjectView(R.id.setup_qr_info_image)
    ImageView setupQrInfoGraphic;
    @InjectView(R.id.back_button)
    CardView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_info);
        ButterKnife.inject(this);
        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.qr_scan_title);
        // Only the lock and camera types get their own graphic; any other type keeps the image the
        // layout sets.
        if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_LOCK) {
            setupQrInfoGraphic.setImageResource(R.drawable.lock_6i_qr_info_graphic);
        } else if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {
            setupQrInfoGraphic.setImageResource(R.drawable.camera_h210_qr_info_graphic);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("SetupCameraActivity", "onResume()");
        // The check runs in onResume rather than onCreate, so coming back with the permission
        // granted wires the buttons; until it is granted, a resume sets no button listeners.
        boolean permissionAccessCoarseLocationApproved = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (permissionAccessCoarseLocationApproved) {
            scanButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(SetupQrInfoActivity.this, CaptureActivity.class);
                    startActivity(intent);
                    // Finishing here removes this screen, so backing out of CaptureActivity does
                    // not return to it.
                    finish();
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int deviceType = setupData.getDeviceType();
                    // Back returns to the unit-selection screen that matches the device type; with
                    // no known type it only closes this screen.
                    Intent intent = new Intent();
                    if (deviceType == SetupData.DEVICE_TYPE_LOCK) {
                        intent = new Intent(SetupQrInfoActivity.this, SelectLockUnitActivity.class);
                    } else if (deviceType == SetupData.DEVICE_TYPE_CAMERA) {
                        intent = new Intent(SetupQrInfoActivity.this, SelectCameraUnitActivity.class);
                    }
                    if (intent.getComponent() != null) startActivity(intent);
                    finish();
                }
            });
        } else {
            Message message = Message.findByCode(203);
            PopupDialog dialog = new PopupDialog(this, message);
            // Tapping outside does not dismiss the dialog; when it is dismissed another way, the
            // activity finishes, since without the permission this screen cannot continue.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
        }
    }
}
