/*
 * Ends device setup by waiting for the phone to be on Wi-Fi and then returning to HomeActivity.
 * onCreate shows message 199 and picks an image for the device type. OK shows a progress dialog
 * and starts CheckConnectionTask, which polls Wi-Fi off the main thread. On success SetupData is
 * reset, HomeActivity.restartPending is set and HomeActivity is started with CLEAR_TOP; on failure
 * message 128 offers a retry.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.PopupDialog.DialogButton;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

public class CloseAddDeviceActivity extends SetupActivity {
	@InjectView(R.id.msc_toolbar)
	Toolbar mscToolbar;
	@InjectView(R.id.close_add_camera_button)
	CardView okButton;
	@InjectView(R.id.close_add_device_image)
	ImageView closeAddDeviceGraphic;

	public PopupDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_close_add_device);
		ButterKnife.inject(this);
		setSupportActionBar(mscToolbar);
		getSupportActionBar().setTitle(R.string.close_add_device_title);
		// Locks and cameras get their own image; any other device type keeps the image from the
		// layout.
		if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_LOCK) {
			closeAddDeviceGraphic.setImageResource(R.drawable.close_add_lock_6i);
		} else if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {
			closeAddDeviceGraphic.setImageResource(R.drawable.close_add_camera_h210);
		}
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// A new progress dialog is made on each tap. The failure path hides it; success
				// dismisses it.
				CloseAddDeviceActivity.this.progressDialog = new ProgressDialog(CloseAddDeviceActivity.this);
				CloseAddDeviceActivity.this.progressDialog.show();
				new CheckConnectionTask().execute();
			}
		});
		// Message 199 is shown on every onCreate, and its OK button only dismisses it.
		Message message = Message.findByCode(199);

		final PopupDialog dialog = new PopupDialog(CloseAddDeviceActivity.this, message);
		dialog.setCanceledOnTouchOutside(false);
		DialogButton dialogOkButton = dialog.new DialogButton(CloseAddDeviceActivity.this.getResources().getString(R.string.ok));
		dialogOkButton.listener = new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				dialog.dismiss();
			}
		};
		dialog.buttons = new DialogButton[]{
				dialogOkButton
		};
		dialog.show();
	}

	/**
	 * Raw AsyncTask whose result is the Boolean from checkDeviceConnected.
	 */
	final class CheckConnectionTask extends AsyncTask {

		private CheckConnectionTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs off the main thread, so the polling sleeps, up to about 60 seconds, block only
			// this task.
			return checkDeviceConnected();
		}

		@Override
		protected final void onPostExecute(Object result) {
			super.onPostExecute(result);
			// The cast relies on doInBackground returning checkDeviceConnected's Boolean.
			if (((Boolean) result).booleanValue()) {
				progressDialog.dismiss();
				// SetupData is cleared before HomeActivity starts.
				SetupData.reset();
				HomeActivity.restartPending = true;
				Intent intent = new Intent(CloseAddDeviceActivity.this, HomeActivity.class);
				// When HomeActivity is already in the task, CLEAR_TOP finishes the activities
				// above it, this one included; this activity does not call finish itself.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				progressDialog.hide();

				Message message = Message.findByCode(128);
				final PopupDialog dialog = new PopupDialog(CloseAddDeviceActivity.this, message);
				dialog.setCanceledOnTouchOutside(false);
				DialogButton dialogOkButton = dialog.new DialogButton(getResources().getString(R.string.ok));
				dialogOkButton.listener = new View.OnClickListener() {
					@Override
					public final void onClick(View view) {
						// Retries the same check. The failure dialog closes and no progress dialog
						// is shown.
						dialog.dismiss();
						new CheckConnectionTask().execute();
					}
				};
				dialog.buttons = new DialogButton[]{
						dialogOkButton
				};
				dialog.show();
			}
		}

		// Polls the connection every 500 ms and gives up after 120 attempts
		private Boolean checkDeviceConnected() {
			// The count is checked before each sleep, so a phone already on Wi-Fi returns true at
			// once, and one that never joins returns false after 120 sleeps of 500 ms, about 60
			// seconds. An interrupted sleep still counts as an attempt.
			int timer = 0;
			Boolean connected = false;
			while (!NetworkUtils.isConnectedToWifi(CloseAddDeviceActivity.this)) {
				if (timer == 120) {
					return connected;
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				timer++;
			}

			connected = true;
			return connected;
		}
	}
}
