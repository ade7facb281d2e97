/*
 * Lists the cameras in the shared AppState list, each row opening that camera's details screen, or
 * shows a no-cameras message when the list is empty. A row's details screen is started for a
 * result; when it returns RESULT_OK the list is rebuilt and HomeActivity is flagged to restart.
 * The static needsRefresh flag makes the next resume reload cameras and recreate this screen.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.openhapp.android.R;

import java.util.List;

public class CamerasSettingsActivity extends BaseActivity {
	private static final String TAG = CamerasSettingsActivity.class.getSimpleName();

	@InjectView(R.id.noCamerasFoundTv)
	TextView noCamerasFoundTv;
	@InjectView(R.id.available_cam_list)
	ListView cameraScrollView;
	@InjectView(R.id.button_system_addbridge)
	RelativeLayout addBridgeButton;
	@InjectView(R.id.addBridgeHrBottom)
	View addBridgeHrBottom;
	@InjectView(R.id.addBridgeHrTop)
	View addBridgeHrTop;
	@InjectView(R.id.line_last_hr)
	View lineLastHr;

	/**
	 * Static so it can be raised while another screen is in front; onResume clears it before
	 * acting on it.
	 */
	public static boolean needsRefresh = false;
	private Account account;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_cameras_settings);
		ButterKnife.inject(this);

		// Set before BaseActivity.onPostCreate, which uses it as the action bar title.
		this.title = this.getString(R.string.cameras_settings_title);
		account = new Account(this);
		// The add-bridge entry and its separators start hidden; its click handler is still
		// attached.
		addBridgeButton.setVisibility(View.GONE);
		addBridgeHrTop.setVisibility(View.GONE);
		addBridgeHrBottom.setVisibility(View.GONE);

		/**
		 * Opens the home bridge update screen
		 */
		addBridgeButton.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(CamerasSettingsActivity.this, UpdateHomeBridgeActivity.class);
						startActivity(intent);
					}
				}
		);


		int camCount = AppState.cameras.size();
		if (camCount > 0) {
			// The adapter wraps AppState.cameras directly, so rows follow that list's current
			// contents.
			final CameraListAdapter camerasListAdapter = new CameraListAdapter(this, AppState.cameras);
			cameraScrollView.setAdapter(camerasListAdapter);
			lineLastHr.setVisibility(View.VISIBLE);
		} else {
			noCamerasFoundTv.setVisibility(View.VISIBLE);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		// Clearing the flag first keeps the relaunched instance from refreshing again; cameras are
		// reloaded before the screen is finished and restarted with its own intent.
		if(needsRefresh) {
			needsRefresh = false;
			Camera.loadAll(CamerasSettingsActivity.this);
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode){
			// Request code 0 is the one used when a row opens the details screen.
			case 0:
				if(resultCode == Activity.RESULT_OK) {
					final CameraListAdapter cameraListAdapter = new CameraListAdapter(this, AppState.cameras);
					cameraScrollView.setAdapter(cameraListAdapter);
					HomeActivity.restartPending = true;
				}
		}
	}

	private final class CameraListAdapter extends ArrayAdapter<Camera> {
		private Context context;
		private final List<Camera> cameras;

		public CameraListAdapter(Context context, List<Camera> cameras) {
			super(context, R.layout.template_dynamic_button, cameras);
			this.context = context;
			this.cameras = cameras;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated for every call; convertView is not reused.
			View rowView = inflater.inflate(R.layout.template_dynamic_button, parent, false);
			RelativeLayout relativeLayout = (RelativeLayout) rowView.findViewById(R.id.button_thing_rl);
			TextView labelTv = (TextView)rowView.findViewById(R.id.template_dynamic_button_text);
			labelTv.setText(cameras.get(position).getName());
			relativeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CamerasSettingsActivity.this, CameraDetailsActivity.class);
					// The id is read at click time from the row's position and sent as the
					// cameraID extra.
					int id = cameras.get(position).getId();
					intent.putExtra("cameraID", id);
					startActivityForResult(intent, 0);
				}
			});
			return rowView;
		}
	}

}
