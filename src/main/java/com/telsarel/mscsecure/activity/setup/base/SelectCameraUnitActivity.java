/*
 * Lets the user pick a camera unit from the supported devices list. It adds one tile per matching
 * entry to a FlowLayout. Tapping a tile records its unit type in setupData and moves to
 * SetupQrInfoActivity. Back returns to device selection, and cancel opens HomeActivity. The unit
 * type stored here is later read by PrepareDeviceActivity to choose the picture and activation
 * screen.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.model.SupportedDevice;
import com.openhapp.android.R;

import org.apmem.tools.layouts.FlowLayout;

import java.util.Iterator;
import java.util.List;

public class SelectCameraUnitActivity extends SetupActivity {

    private static final String TAG = SelectCameraUnitActivity.class.getSimpleName();

    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;

    @InjectView(R.id.camerasGridContainer)
    FlowLayout unitList;

    @InjectView(R.id.camera_back_button)
    CardView backButton;

    @InjectView(R.id.camera_cancel_button)
    CardView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_camera_unit);
        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.select_camera_unit_title);

        SupportedDevice sd = new SupportedDevice(this);
        // Only camera entries with unit H210 or A8704 get a tile. Others are skipped, an empty
        // list shows no tiles, and duplicate entries give duplicate tiles.
        List<SupportedDevice> supportedDevices = sd.loadAll(this);
        Iterator<SupportedDevice> iterator = supportedDevices.iterator();

        while (iterator.hasNext()) {
            SupportedDevice supportedDevice = iterator.next();
            if (supportedDevice.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {

                // add the Z10 camera to the list
                if (supportedDevice.getUnitType() == SetupData.UNIT_TYPE_H210) {
                    // Passing unitList as the parent with attachToRoot false builds the tile's
                    // layout params for that container without attaching it. The cast needs the
                    // tile itself, and addView below attaches it once.
                    LinearLayout unitContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.thing_unit_container, unitList, false);

                    ImageView unitImage = (ImageView) unitContainerLayout.findViewById(R.id.unitImage);
                    unitImage.setImageResource(R.drawable.z10camera_off);
                    TextView unitText = (TextView) unitContainerLayout.findViewById(R.id.unitLabel);
                    unitText.setText(getString(R.string.choose_camera_unitType_z10));
                    unitContainerLayout.setOnClickListener(z10Listener);
                    unitList.addView(unitContainerLayout);
                }
                else if (supportedDevice.getUnitType() == SetupData.UNIT_TYPE_A8704) {
                    LinearLayout unitContainerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.thing_unit_container, unitList, false);

                    ImageView unitImage = (ImageView) unitContainerLayout.findViewById(R.id.unitImage);
                    unitImage.setImageResource(R.drawable.a8704_off2x);
                    TextView unitText = (TextView) unitContainerLayout.findViewById(R.id.unitLabel);
                    unitText.setText(getString(R.string.choose_camera_unittype_a8704));
                    unitContainerLayout.setOnClickListener(a8704Listener);
                    unitList.addView(unitContainerLayout);
                }
            }
        }

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectCameraUnitActivity.this.goToSelectDevice();
            }
        });

        // Starts HomeActivity without finishing, so this screen remains in the back stack.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SelectCameraUnitActivity.this, HomeActivity.class);
                SelectCameraUnitActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        goToSelectDevice();
    }

    /**
     * Tile listeners are field initializers, so they are assigned when the activity is
     * constructed, before onCreate reads them for the tiles.
     */
    View.OnClickListener z10Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setupData.setUnitType(SetupData.UNIT_TYPE_H210);
            goToSetupQrInfo();
        }
    };

    View.OnClickListener a8704Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setupData.setUnitType(SetupData.UNIT_TYPE_A8704);
            goToSetupQrInfo();
        }
    };


    /**
     * Finishing here means Back from the QR info screen does not come back to this list.
     */
    public void goToSetupQrInfo() {
        Intent intent = new Intent(SelectCameraUnitActivity.this, SetupQrInfoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Also used by the back button and onBackPressed. Finishing removes this screen from the
     * stack.
     */
    public void goToSelectDevice() {
        Intent intent = new Intent(SelectCameraUnitActivity.this, SelectDeviceActivity.class);
        startActivity(intent);
        finish();
    }
}
