/*
 * Tells the user to power on the device, showing a picture that matches setupData's device and
 * unit type. It then sends them to the matching activation screen. Wi-Fi is checked when the
 * screen opens, when the agree button is tapped and when the network dialog's OK is pressed. While
 * it is off, the network dialog keeps coming back. getActivationIntent chooses the next screen. It
 * returns an intent without a component for unhandled units, and the agree handler stops on that.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.activity.setup.camera.a8704.CameraA8704ActivatedActivity;
import com.telsarel.mscsecure.activity.setup.camera.h210.CameraH210ActivatedActivity;
import com.telsarel.mscsecure.activity.setup.lock.lock6i.Lock6iActivatedActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

public class PrepareDeviceActivity extends SetupActivity {

    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;

    @InjectView(R.id.qr_next_button)
    CardView agreeButton;

    @InjectView(R.id.prepare_device_image)
    ImageView prepareDeviceGraphic;

    /**
     * The most recent dialog from showNetworkDialog. dialogOkListener dismisses this one.
     */
    private PopupDialog dialog;
    View.OnClickListener dialogOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            // Wi-Fi is checked again right after dismissing, so the dialog reappears until Wi-Fi
            // is connected.
            if (!NetworkUtils.isConnectedToWifi(PrepareDeviceActivity.this)) {
                showNetworkDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_device);
        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.power_on_device_title);

        // Logs the phone model and Android release for this setup run.
        AppLog.logMessage("DeviceInfo: " + Build.MODEL + "," + Build.VERSION.RELEASE);

        setPrepareDeviceImage();

        agreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetworkUtils.isConnectedToWifi(PrepareDeviceActivity.this)) {
                    showNetworkDialog();
                }
                else {
                    Intent activationIntent = getActivationIntent();
                    // A unit with no activation screen stays here with the toast.
                    if (activationIntent.getComponent() == null) return;
                    startActivity(activationIntent);
                    PrepareDeviceActivity.this.finish();
                }
            }
        });

        // Checked at creation as well, so a user without Wi-Fi sees the dialog before tapping
        // anything.
        if (!NetworkUtils.isConnectedToWifi(PrepareDeviceActivity.this)) {
            showNetworkDialog();
        }
    }

    private void setPrepareDeviceImage() {
        if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_LOCK) {
            prepareDeviceGraphic.setImageResource(R.drawable.lock_6i_power_on);
        }
        else if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {
            prepareDeviceGraphic.setImageResource(R.drawable.camera_h210_power_on);
            // A8704 replaces the H210 image set just above. Other camera units keep the H210
            // image.
            if (setupData.getUnitType() == SetupData.UNIT_TYPE_A8704) {
                prepareDeviceGraphic.setImageResource(R.drawable.camera_a8704_power_on);
            }
        }
    }

    protected void showNetworkDialog() {
        Message message = Message.findByCode(126);
        dialog = new PopupDialog(PrepareDeviceActivity.this, message);
        dialog.setCanceledOnTouchOutside(false);
        // DialogButton is an inner class of PopupDialog, so it has to be created through the
        // dialog instance.
        PopupDialog.DialogButton okButton = dialog.new DialogButton(getString(R.string.ok));
        okButton.listener = dialogOkListener;
        PopupDialog.DialogButton[] buttons = {okButton};
        dialog.buttons = buttons;
        dialog.show();
    }

    /**
     * Starts from an empty intent with no component. Only a matched unit replaces it. A lock 6i, a
     * camera H210 or a camera A8704 gets its activation screen. Any other lock or camera unit
     * shows the toast and returns the empty intent. A device type that is neither lock nor camera
     * returns it with no toast.
     */
    private Intent getActivationIntent() {
        Intent intent = new Intent();
        if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_LOCK) {
            if (setupData.getUnitType() == SetupData.UNIT_TYPE_6I) {
                intent = new Intent(PrepareDeviceActivity.this, Lock6iActivatedActivity.class);
            }
            else {
                Toast.makeText(PrepareDeviceActivity.this, "Setup Activity not yet defined"
                        + " for this unit.", Toast.LENGTH_LONG).show();
            }
        }
        else if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {
            if (setupData.getUnitType() == SetupData.UNIT_TYPE_H210) {
                intent = new Intent(PrepareDeviceActivity.this, CameraH210ActivatedActivity.class);
            }
            else if (setupData.getUnitType() == SetupData.UNIT_TYPE_A8704) {
                intent = new Intent(PrepareDeviceActivity.this, CameraA8704ActivatedActivity.class);
            }
            else {
                Toast.makeText(PrepareDeviceActivity.this, "Setup Activity not yet defined"
                        + " for this unit.", Toast.LENGTH_LONG).show();
            }
        }
        return intent;
    }
}
