/*
 * Tells the user a camera was removed and sends them back to the home screen. It extends plain
 * Activity, so none of BaseActivity's drawer, service or popup handling applies.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.openhapp.android.R;

public class CameraDeletedActivity extends Activity {

	@InjectView(R.id.settings_button)
	CardView settingsButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_deleted);
		ButterKnife.inject(this);

		settingsButton.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CameraDeletedActivity.this, HomeActivity.class);
						// CLEAR_TOP reuses an existing home screen and removes the screens above
						// it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}
				}
		);

		View titleTv = findViewById(R.id.camera_deleted_title);
		View congratsTv = findViewById(R.id.camera_deleted_congrats);
		TextView explanationTv = (TextView) findViewById(R.id.camera_deleted_explanation);

		// Requires a cameraName extra; its value replaces the [Camera] token in the explanation
		// string.
		String cameraName = this.getIntent().getExtras().getString("cameraName");
		String explanationText = this.getString(R.string.camera_deleted_explanation).replace("[Camera]", cameraName);
		explanationTv.setText(explanationText);
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like tapping the settings button.
		this.settingsButton.performClick();
	}

}
