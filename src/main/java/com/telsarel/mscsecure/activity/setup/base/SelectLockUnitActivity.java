/*
 * Lets the user pick which lock model to set up, records it in the shared SetupData, and moves on
 * to the QR information screen. onCreate loads every SupportedDevice, keeps only entries of the
 * lock type, and adds one tile per entry whose unit type is one of three known models. Each tile's
 * listener stores its unit constant and calls goToQrInfo. Back, on screen or from the system key,
 * restarts SelectDeviceActivity and finishes this one. Cancel opens HomeActivity.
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

import java.util.List;

public class SelectLockUnitActivity extends SetupActivity {
    private static final String TAG = SelectLockUnitActivity.class.getSimpleName();

    @InjectView(R.id.msc_toolbar) Toolbar mscToolbar;
    @InjectView(R.id.locksGridContainer) FlowLayout unitList;
    @InjectView(R.id.lock_back_button) CardView backButton;
    @InjectView(R.id.lock_cancel_button) CardView cancelButton;

    /**
     * The three listeners differ only in the unit constant they store. goToQrInfo adds no extras
     * to its intent, so the choice reaches the next screen only through setupData.
     */
    View.OnClickListener l5iClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            setupData.setUnitType(SetupData.UNIT_TYPE_L5I);
            goToQrInfo();
        }
    };

    View.OnClickListener db5iClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            setupData.setUnitType(SetupData.UNIT_TYPE_DB5I);
            goToQrInfo();
        }
    };

    View.OnClickListener sixIClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setupData.setUnitType(SetupData.UNIT_TYPE_6I);
            goToQrInfo();
        }
    };

    /**
     * Finishing removes this screen from the stack, so the QR screen cannot return to it by a
     * plain pop.
     */
    public final void goToQrInfo() {
        Intent intent = new Intent(this, SetupQrInfoActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * SelectDeviceActivity finished itself when it opened this screen, so going back means
     * creating it anew.
     */
    public final void goBack() {
        Intent intent = new Intent(this, SelectDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lock_unit);
        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);

        getSupportActionBar().setTitle(R.string.select_lock_unit_title);

        SupportedDevice supportedDevice = new SupportedDevice(this);
        // loadAll returns supported devices of every type. The loop below filters them down to
        // locks.
        List<SupportedDevice> supportedDeviceList = supportedDevice.loadAll(this);


        // Tiles appear in list order. A lock entry listed twice gets two tiles, and a lock whose
        // unit type matches none of the three constants gets no tile.
        for (SupportedDevice lock : supportedDeviceList ) {

            if(lock.getDeviceType() == SetupData.DEVICE_TYPE_LOCK){

                // All three branches inflate the same thing_unit_container layout with
                // attachToRoot false. They differ only in image, label and listener.
                if (lock.getUnitType() == SetupData.UNIT_TYPE_L5I){
                    //add the l5i form to the grid
                    LinearLayout lockContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.thing_unit_container, unitList, false);

                    ( (ImageView)lockContainer.findViewById(R.id.unitImage) ).setImageResource(R.drawable.l5i_off);
                    ( (TextView)lockContainer.findViewById(R.id.unitLabel) ).setText("L5i");
                    lockContainer.setOnClickListener(l5iClickListener);

                    unitList.addView(lockContainer);
                } else if (lock.getUnitType() == SetupData.UNIT_TYPE_DB5I){
                    //add the db5i form to the grid
                    LinearLayout lockContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.thing_unit_container, unitList, false);

                    ( (ImageView)lockContainer.findViewById(R.id.unitImage) ).setImageResource(R.drawable.db5i_off);
                    ( (TextView)lockContainer.findViewById(R.id.unitLabel) ).setText("DB5i");
                    lockContainer.setOnClickListener(db5iClickListener);

                    unitList.addView(lockContainer);

                } else if (lock.getUnitType() == SetupData.UNIT_TYPE_6I){
                    //add the 6i form to the grid
                    LinearLayout lockContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.thing_unit_container, unitList, false);

                    ( (ImageView)lockContainer.findViewById(R.id.unitImage) ).setImageResource(R.drawable.lock_6i_off);
                    ( (TextView)lockContainer.findViewById(R.id.unitLabel) ).setText("6i");
                    lockContainer.setOnClickListener(sixIClickListener);

                    unitList.addView(lockContainer);
                }
            }
        }


        // Sends the back card through the same goBack as the system back key.
        this.backButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               goBack();
           }
        });

        // HomeActivity is started, but this activity is not finished, so it stays beneath.
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SelectLockUnitActivity.this, HomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Overrides the default pop because the previous screen no longer exists on the stack.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }
}
