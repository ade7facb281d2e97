/*
 * Setup screen that shows one tile for each kind of device (lock, camera) that SupportedDevice
 * reports as present. It stores the picked kind in the shared SetupData and opens the matching
 * unit-selection screen. onCreate builds the tiles after ButterKnife binds the views. Each tile
 * click sets the device type and then calls goToUnitSelection, which reads the type back from
 * setupData to choose the next activity. The on-screen back card and the system back key both go
 * through goBack. Cancel opens HomeActivity without finishing this screen.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.Flags;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.model.SupportedDevice;
import com.openhapp.android.R;

import org.apmem.tools.layouts.FlowLayout;

public class SelectDeviceActivity extends SetupActivity {
    private static final String TAG = SelectDeviceActivity.class.getSimpleName();

    @InjectView(R.id.msc_toolbar) Toolbar mscToolbar;
    @InjectView(R.id.thingsGridContainer) FlowLayout iconList;
    @InjectView(R.id.back_button) CardView backButton;
    @InjectView(R.id.cancel_button) CardView cancelButton;

    /**
     * These field initializers run before onCreate, but they read setupData only when clicked. The
     * SetupActivity constructor has already assigned it by then.
     */
    View.OnClickListener lockClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            setupData.setDeviceType(SetupData.DEVICE_TYPE_LOCK);
            goToUnitSelection();
        }
    };

    View.OnClickListener cameraClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            setupData.setDeviceType(SetupData.DEVICE_TYPE_CAMERA);
            goToUnitSelection();
        }
    };


    /**
     * Picks the next screen from the type stored in setupData, not from the clicked view, so
     * setDeviceType must happen before this call.
     */
    public final void goToUnitSelection() {
        int deviceType = setupData.getDeviceType();
        Intent intent = new Intent();

        if (deviceType == SetupData.DEVICE_TYPE_LOCK){
            intent = new Intent(this, SelectLockUnitActivity.class);
        }

        else if (deviceType == SetupData.DEVICE_TYPE_CAMERA){
            intent = new Intent(this, SelectCameraUnitActivity.class);
        }

        this.startActivity(intent);
        // This screen leaves the back stack here, which is why the lock unit screen returns by
        // starting a fresh SelectDeviceActivity.
        finish();
    }

    /**
     * Flags.DISABLED chooses the previous step: home-network setup when it is set, otherwise
     * property selection. Both branches replace the bare Intent and finish this screen.
     */
    public final void goBack() {
        Intent intent = new Intent();
        if (Flags.DISABLED) {
            intent = new Intent(this, SetupHomeNetworkActivity.class);
            startActivity(intent);
            finish();

        } else {
            intent = new Intent(this, SelectPropertyActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);

        // Injection has to come after setContentView so the required ids exist in the inflated
        // layout. It has to come before the toolbar and grid fields are used below.
        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);

        // getSupportActionBar returns the toolbar installed on the line above.
        getSupportActionBar().setTitle( R.string.select_device_title );

        // This instance serves only to ask which device types have supported entries.
        SupportedDevice supportedDevice = new SupportedDevice(this);


        // Each tile is inflated with attachToRoot false so it gets iconList's layout params, and
        // is then added explicitly. The lock tile always comes before the camera tile.
        if(supportedDevice.existsForType(this, SetupData.DEVICE_TYPE_LOCK)) {
            //add the locks thing form to the grid
            LinearLayout thingContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.home_locks_container, iconList, false);

            ( (TextView)thingContainer.findViewById(R.id.locksLabel) ).setText("Locks");
            thingContainer.setOnClickListener(lockClickListener);

            iconList.addView(thingContainer);
        }

        // A type with no supported entry gets no tile. If neither type exists, the grid stays
        // empty and only back and cancel remain.
        if(supportedDevice.existsForType(this, SetupData.DEVICE_TYPE_CAMERA)) {
            //add the camera thing form to the grid
            LinearLayout cameraContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.home_thing_container, iconList, false);

            ( (TextView)cameraContainer.findViewById(R.id.thingLabel) ).setText( R.string.cameras );
            cameraContainer.setOnClickListener(cameraClickListener);

            iconList.addView(cameraContainer);
        }

        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });

        // Cancel starts HomeActivity without calling finish, so this screen stays on the stack
        // beneath it.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectDeviceActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * The previous step was finished when this screen opened. goBack therefore restarts it instead
     * of relying on the default pop.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

}
