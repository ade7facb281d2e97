/*
 * Shows a menu of alert categories and opens the matching settings screen for whichever card is
 * tapped. onCreate binds the views, measures the display and reads the shared AppState camera
 * list. The noise, viewer and motion cards get click handlers only when that list is non-empty,
 * while the time zone card is always wired. onPostCreate then sets up the toolbar so its
 * navigation icon closes this screen instead of opening a drawer.
 */
package com.telsarel.mscsecure.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

import java.util.Iterator;

public class AlertsPickerActivity extends BaseActivity {
	private DisplayMetrics displayMetrics;
	private int scaledTextSize;
	private String cameraDeviceId = null;
	private Account account;
	private int densityDpi;

	@InjectView(R.id.msc_toolbar)
	Toolbar mscToolbar;
	@InjectView(R.id.button_noise_alerts)
	CardView noiseButton;
	@InjectView(R.id.button_viewer_alerts)
	CardView viewerButton;
	@InjectView(R.id.button_motion_alerts)
	CardView motionButton;
	@InjectView(R.id.button_set_timezone)
	CardView timeZoneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alerts_picker);
		// Must follow setContentView, since ButterKnife looks up the injected views in the layout
		// just set.
		ButterKnife.inject(this);

		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		scaledTextSize = ValidationUtils.getScaledTextSize(displayMetrics);
		densityDpi = displayMetrics.densityDpi;

		account = new Account(this);

		if (cameraDeviceId != null) {
			// Remove the camera with the given device id:
			for (Iterator<Camera> it = AppState.cameras.iterator(); it.hasNext(); ) {
				if (it.next().getDeviceId().equals(cameraDeviceId)) {
					it.remove();
					break;
				}
			}
		}

		int camCount = AppState.cameras.size();

		// With no cameras, this card and the two below keep no listener, so tapping them does
		// nothing.
		if (camCount > 0) {
			noiseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent noiseIntent = new Intent(AlertsPickerActivity.this, NoiseAlertActivity.class);
					startActivity(noiseIntent);
				}
			});
		}

		if (camCount > 0) {
			viewerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent viewerIntent = new Intent(AlertsPickerActivity.this, ViewerAlertActivity.class);
					startActivity(viewerIntent);
				}
			});
		}


		if (camCount > 0) {
			motionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent motionIntent = new Intent(AlertsPickerActivity.this, MotionAlertActivity.class);
					startActivity(motionIntent);
				}
			});
		}


		timeZoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(AlertsPickerActivity.this, TimezoneListActivity.class);
				startActivity(intent);
			}
		});
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// BaseActivity.onPostCreate runs first and installs the same toolbar with a menu icon; the
		// calls below replace that with a back arrow.
		super.onPostCreate(savedInstanceState);
		// TOOLBAR STUFF
		final ActionBar ab;

		setSupportActionBar(mscToolbar);
		ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
		final Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		mscToolbar.setNavigationIcon(upArrow);
		// Set after setSupportActionBar so this is the listener the toolbar keeps; tapping the
		// arrow finishes this screen rather than opening a drawer.
		mscToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
