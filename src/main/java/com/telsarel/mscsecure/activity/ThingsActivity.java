/*
 * Lists the cameras held in AppState.cameras and opens a details screen for the one tapped.
 * onCreate binds the views, loads the account and hides the add-bridge button with its dividers.
 * It then either attaches a CameraAdapter over the shared list or shows the no-cameras text. When
 * CameraDetailsActivity returns RESULT_OK, the adapter is rebuilt and HomeActivity is flagged for
 * a restart. Setting the static needsRefresh makes the next onResume reload the cameras and
 * restart this activity.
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

public class ThingsActivity extends BaseActivity {
	@SuppressWarnings("unused")
	private static final String TAG = ThingsActivity.class.getSimpleName();

	@InjectView(R.id.button_system_addbridge) RelativeLayout addBridgeButton;
	@InjectView(R.id.available_cam_list) ListView cameraScrollView;
	@InjectView(R.id.addBridgeHrBottom) View addBridgeHrBottom;
	@InjectView(R.id.addBridgeHrTop) View addBridgeHrTop;
    @InjectView(R.id.noCamerasFoundTv) TextView noCamerasFoundTv;
	@InjectView(R.id.line_last_hr) View lineLastHr;

	private Account account;
	/**
	 * Static, so other code can request a refresh; onResume clears it before acting, so one
	 * request causes one restart.
	 */
	public static boolean needsRefresh = false;

	private final class CameraAdapter extends ArrayAdapter<Camera> {
		
		private Context context;
        private final List<Camera> cameras;

		public CameraAdapter(Context context, List<Camera> cams) {
			super(context, R.layout.template_dynamic_button, cams);
			this.context = context;
			this.cameras = cams;
		}

        @Override
		public final View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.template_dynamic_button, parent, false);
			RelativeLayout button = (RelativeLayout)v.findViewById(R.id.button_thing_rl);
			TextView textTv = (TextView)v.findViewById(R.id.template_dynamic_button_text);
			textTv.setText(this.cameras.get(position).getName());

			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					Intent i = new Intent(ThingsActivity.this, CameraDetailsActivity.class);
					// The position is captured when the row is built, so the click reads whatever
					// camera sits at that index in the list at click time.
					i.putExtra("cameraID", cameras.get(position).getId());
					// Request code 0 is the one onActivityResult acts on.
					startActivityForResult(i, 0);
				}
			});
			
			return v;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_things);

		ButterKnife.inject(this);

		title = this.getString(R.string.things_title);
		account = new Account(this);

		// With the button gone, its click listener below cannot be triggered until something makes
		// it visible.
		addBridgeButton.setVisibility(View.GONE);
		addBridgeHrTop.setVisibility(View.GONE);
		addBridgeHrBottom.setVisibility(View.GONE);
		addBridgeButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				Intent i = new Intent(ThingsActivity.this, UpdateHomeBridgeActivity.class);
				ThingsActivity.this.startActivity(i);
			}
		});

		// For an empty list, no adapter is set and only the no-cameras text is made visible.
		if (AppState.cameras.size() > 0) {
			CameraAdapter adapter = new CameraAdapter(this, AppState.cameras);
			cameraScrollView.setAdapter(adapter);
			lineLastHr.setVisibility(View.VISIBLE);

		} else {
			noCamerasFoundTv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restart the activity when a refresh was requested
		if (needsRefresh) {
			needsRefresh = false;
			// Reload the cameras
			Camera.loadAll(this);
			// Restarting with the same intent makes the new instance run onCreate again against
			// AppState.cameras as it then stands.
			Intent intent = getIntent();
			finish();
		    startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0: {
				if (resultCode == Activity.RESULT_OK) {
					// Setting a new adapter redraws every row from AppState.cameras as it now
					// stands.
					CameraAdapter adapter = new CameraAdapter(this, AppState.cameras);
					cameraScrollView.setAdapter(adapter);
					HomeActivity.restartPending = true;
				}
			}
			// Any other request code, or any result other than RESULT_OK, changes nothing.
			break;
			default: break;
		}
	}

}
