/*
 * Scans a device's QR code for its MAC and key, asks for a device name, and registers the device
 * with the server before setup moves on. onResume starts the camera scanner and a 20-second timer
 * that falls back to manual MAC entry; a valid scan fills macField and keyField, stops the scanner
 * and the timer, and opens DeviceNameDialog. The dialog's OK button runs submitListener, which
 * checks the name, MAC, key and network in that order and then calls createDevice.
 * CreateDeviceCallback copies pendingMac, pendingKey and pendingDeviceName into setupData and
 * opens the prepare step, while back and the back button lead to the QR info screen.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.CreateDeviceResponse;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

import eu.branebex.labs.android.camview.ScannerLiveView;
import eu.branebex.labs.android.camview.scanner.decoder.zxing.ZXDecoder;

import retrofit.client.Response;

public class CaptureActivity extends SetupActivity {
	private static final String TAG = CaptureActivity.class.getSimpleName();
	@InjectView(R.id.afterScanContainer)
	LinearLayout afterScanContainer;
	@InjectView(R.id.msc_toolbar)
	Toolbar mscToolbar;
	@InjectView(R.id.qr_scanner_explanation)
	TextView qrScannerDescription;
	@InjectView(R.id.scanner_view)
	ScannerLiveView scanner;
	@InjectView(R.id.macField)
	EditText macField;
	@InjectView(R.id.keyField)
	EditText keyField;
	@InjectView(R.id.scanner_frame)
	FrameLayout scannerFrame;
	@InjectView(R.id.scan_back_button)
	CardView backButton;
	/**
	 * Created anew in each onResume that starts the scanner, so it stays null until then; onPause
	 * and a successful scan remove timeoutTask from it.
	 */
	Handler timeoutHandler;
	// Falls back to manual MAC entry when no code was scanned in time
	Runnable timeoutTask = new Runnable() {

		@Override
		public final void run() {
			Intent intent = new Intent(CaptureActivity.this, MacEntryActivity.class);
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Holds the ProgressDialog made in onCreate; openQrInfo only hides it.
	 */
	private com.telsarel.mscsecure.dialog.PopupDialog progressDialog;
	private Handler uiHandler;
	/**
	 * Set true by onScannerStarted, and false by onScannerStopped or a successful scan.
	 */
	private boolean scanning = false;
	private String pendingCode = "";
	CaptureActivity.DeviceNameDialog scanResultDialog;
	/**
	 * Set by DeviceNameDialog.onCreate, so it is null until the name dialog has been created once.
	 */
	private EditText nameEditText;
	/**
	 * Runs when OK is pressed in the name dialog. A name that isValidName rejects ends here with
	 * no message; otherwise an empty name shows 165, a bad MAC or key shows 125, no network shows
	 * 126, and the device is registered only when every check passes.
	 */
	View.OnClickListener submitListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			CaptureActivity.this.pendingDeviceName = CaptureActivity.this.nameEditText.getText().toString().trim();
			if (ValidationUtils.isValidName(CaptureActivity.this.pendingDeviceName)) {
				if (CaptureActivity.this.pendingDeviceName!=null && !CaptureActivity.this.pendingDeviceName.isEmpty() && !CaptureActivity.this.pendingDeviceName.trim().isEmpty()) {
					// MAC and key are read back from the fields the scan filled; only the MAC is
					// normalized before validation.
					CaptureActivity.this.pendingMac = CaptureActivity.this.macField.getText().toString();
					CaptureActivity.this.pendingKey = CaptureActivity.this.keyField.getText().toString();
					CaptureActivity.this.pendingMac = ValidationUtils.normalizeCode(CaptureActivity.this.pendingMac);
					int deviceType = CaptureActivity.this.setupData.getDeviceType();
					if (!ValidationUtils.isValidMacAddress(deviceType, CaptureActivity.this.pendingMac)) {
						Message message = Message.findByCode(125);
						PopupDialog dialog = new PopupDialog(CaptureActivity.this, message);
						dialog.setCanceledOnTouchOutside(false);
						// No dialog is shown once the activity is finishing, since Android cannot
						// attach a dialog window to it then.
						if(!CaptureActivity.this.isFinishing()){
							dialog.show();
						}
					} else {
						if (!ValidationUtils.isValidSerialNumber(deviceType, CaptureActivity.this.pendingKey)) {
							Message message = Message.findByCode(125);
							PopupDialog dialog = new PopupDialog(CaptureActivity.this, message);
							dialog.setCanceledOnTouchOutside(false);
							if (!CaptureActivity.this.isFinishing()) {
								dialog.show();
							}
						} else if (!NetworkUtils.isNetworkConnected(CaptureActivity.this)) {
							Message message = Message.findByCode(126);
							PopupDialog dialog = new PopupDialog(CaptureActivity.this, message);
							dialog.setCanceledOnTouchOutside(false);
							if(!CaptureActivity.this.isFinishing()){
								dialog.show();
							}
						}else{
							// The register credentials are joined as key:secret and Base64-encoded
							// with NO_WRAP, because a wrapped value would put line breaks into the
							// Authorization header.
							String key = AppState.credentials.getRegisterDeviceKey() + ":" + AppState.credentials.getRegisterDeviceSecret();
							String basicAuth = "Basic " + Base64.encodeToString(key.getBytes(), Base64.NO_WRAP);

							// The result arrives in createCallback, which reads pendingMac,
							// pendingKey and pendingDeviceName when the call succeeds.
							ApiManager.getCreateDeviceService().createDevice(basicAuth, pendingMac, pendingKey, "openhapp", Integer.toString(setupData.getDeviceType()), Integer.toString(setupData.getUnitType()), createCallback);

						}
					}

				} else {
					Message message = Message.findByCode(165);
					PopupDialog dialog = new PopupDialog(CaptureActivity.this, message);
					dialog.setCanceledOnTouchOutside(false);
					if (!CaptureActivity.this.isFinishing()) {
						dialog.show();
					}
				}
			}
		}
	};
	/**
	 * Built together with the activity object, so it already exists when submitListener, declared
	 * above it, passes it to createDevice on a click.
	 */
	private CaptureActivity.CreateDeviceCallback createCallback = new CaptureActivity.CreateDeviceCallback(this);

	/**
	 * Leaves the scan for SetupQrInfoActivity and finishes this activity; progressDialog must
	 * already have been made by onCreate.
	 */
	public final void openQrInfo() {
		Intent intent = new Intent(this, SetupQrInfoActivity.class);
		progressDialog.hide();
		startActivity(intent);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		// The layout must be set before ButterKnife.inject, which finds the annotated views in it,
		// and the toolbar must become the action bar before getSupportActionBar is used.
		setContentView(R.layout.activity_qr_capture);
		ButterKnife.inject(this);
		setSupportActionBar(mscToolbar);
		getSupportActionBar().setTitle(R.string.qr_scan_title);
		backButton.setFocusable(true);
		scanning = false;
		progressDialog = new ProgressDialog(this);
		uiHandler = new Handler();

		// Draws the scanner frame over the camera preview and turns off the sound played on a
		// scan.
		scanner.setHudImageResource(R.drawable.msc_scanner_frame);
		scanner.setPlaySound(false);

		scanner.setScannerViewEventListener(new ScannerLiveView.ScannerViewEventListener() {
			@Override
			public final void onScannerStarted() {
				CaptureActivity.this.scanning = true;
			}

			@Override
			public final void onScannerStopped() {
				CaptureActivity.this.scanning = false;
			}

			@Override
			public final void onScannerError(Throwable throwable) {
			}

			// A code is tried only if it has a comma and its first two parts have at least four
			// characters each; the first three characters of each part are dropped and the rest is
			// upper-cased. For "m1:aabbcc,s1:k9z", mac becomes "AABBCC" and code becomes "K9Z".
			// Parts after the second are ignored, and a code that fails any check leaves the
			// scanner running.
			@Override
			public final void onCodeScanned(String code) {
				boolean success = false;
				String mac = null;
				// Expected content: two comma-separated values, each with a 3-character prefix
				if (code.contains(",")) {
					String[] values = code.split(",");
					if (values.length > 1 && values[0].length() >= 4 && values[1].length() >= 4) {
						mac = values[0].substring(3).toUpperCase();
						code = values[1].substring(3).toUpperCase();
						if (ValidationUtils.isValidMacAddress(
								setupData.getDeviceType(),
								mac)
								&& ValidationUtils.isValidSerialNumber(
										setupData.getDeviceType(), code)) {
							success = true;
							macField.setText(mac);
							keyField.setText(code);
							timeoutHandler.removeCallbacks(timeoutTask);
						}
					}
				}
				if (success) {
					// On success the scanner stops, the timer is cancelled so it cannot send the
					// user to manual entry, the scanned values replace the camera frame on screen,
					// and the name dialog opens, which a tap outside cannot close.
					scanning = false;
						scanner.stopScanner();

					if (timeoutHandler != null) {
						timeoutHandler.removeCallbacks(timeoutTask);
					}
					afterScanContainer.setVisibility(View.VISIBLE);
					scannerFrame.setVisibility(View.GONE);
					qrScannerDescription.setText(getString(R.string.qr_scanner_desc_success));
					scanResultDialog = new DeviceNameDialog(CaptureActivity.this);
					scanResultDialog.setCanceledOnTouchOutside(false);
					scanResultDialog.show();
				}
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				// The button is disabled first, so a second tap cannot call openQrInfo again while
				// this activity finishes.
				backButton.setEnabled(false);
				backButton.setClickable(false);
				openQrInfo();
			}
		});
	}

	/**
	 * Back leads to the QR info screen instead of the previous activity.
	 */
	@Override
	public void onBackPressed() {
		openQrInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");
		// Without camera permission nothing is started here: no scanner and no fallback timer.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
			// A visible afterScanContainer means a scan already succeeded before the pause, so
			// scanning is not restarted; message 194 is shown, and closing it moves to manual MAC
			// entry.
			if (afterScanContainer.getVisibility() == View.VISIBLE) {
				Message message = Message.findByCode(194);
				PopupDialog dialog = new PopupDialog(this, message);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public final void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(CaptureActivity.this, MacEntryActivity.class);
						startActivity(intent);
						finish();
					}
				});
				dialog.show();
			} else {
				try {
					ZXDecoder decoder = new ZXDecoder();
					decoder.scanAreaPercent = 0.5;
					scanner.setDecoder(decoder);
					scanner.startScanner();
					// Any earlier timer is cancelled before the new Handler is made, so only one
					// 20000 ms (20 s) fallback is pending at a time.
					if (timeoutHandler != null) {
						timeoutHandler.removeCallbacks(timeoutTask);
					}
					timeoutHandler = new Handler();
					timeoutHandler.postDelayed(timeoutTask, 20000L);
				} catch (Exception e) {
					e.printStackTrace();
					Message message = Message.findByCode(194);
					PopupDialog dialog = new PopupDialog(this, message);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public final void onDismiss(DialogInterface dialog) {
							Intent intent = new Intent(CaptureActivity.this, MacEntryActivity.class);
							startActivity(intent);
							finish();
						}
					});
					dialog.show();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (scanner != null || scanner.isActivated()) {
			scanner.stopScanner();
		}
		// Cancelling the timer here keeps the fallback from firing while the activity is paused;
		// the next onResume posts a new one.
		if (timeoutHandler != null) {
			timeoutHandler.removeCallbacks(timeoutTask);
		}
		Log.v(TAG, "onPause()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Back key-down goes to the superclass, which tracks it so that key-up runs onBackPressed.
			case KeyEvent.KEYCODE_BACK:
				return super.onKeyDown(keyCode, event);
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Registration result. Only response code 1000 moves on; any other code goes to onAllFailures
	 * and its message (or 143) is shown.
	 */
	private final class CreateDeviceCallback extends BaseCallback {
		public CreateDeviceCallback(Activity context) {
			super(context);
		}

		/**
		 * Left empty, so on failure the only effect is the message dialog that
		 * handleCreateResponse shows after calling it.
		 */
		@Override
		public final void onAllFailures() {
		}

		@Override
		public final void onSuccess(BaseResponse response) {
			proceedToPrepare();
		}

		/**
		 * Both success overloads pass the body to handleCreateResponse as a CreateDeviceResponse,
		 * so a body of any other type fails the cast.
		 */
		@Override
		public final void success(BaseResponse baseResponse, Response response) {
			handleCreateResponse((CreateDeviceResponse) baseResponse);
		}


		@Override
		public void success(Object o, Response response) {
			handleCreateResponse((CreateDeviceResponse)o);
		}

		private void handleCreateResponse(CreateDeviceResponse response) {
			if (response.code.equals(1000)) {
				proceedToPrepare();
			} else {
				onAllFailures();
				showMessageDialog(Message.hasCode(response.code) ? response.code : 143);
			}
		}

		/**
		 * Reads the pending values that submitListener set before its request. SINGLE_TOP reuses a
		 * PrepareDeviceActivity already at the top of the task instead of starting a second one,
		 * and this activity then finishes.
		 */
		private void proceedToPrepare() {
			setupData.setMac(pendingMac);
			setupData.setKey(pendingKey);
			setupData.setDeviceName(pendingDeviceName);
			setupData.setHttpUserName(getResources().getString(R.string.http_user_name));
			Intent intent = new Intent(CaptureActivity.this, PrepareDeviceActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Name prompt shown after a scan: message 165 with one centered text field and an OK button
	 * wired to submitListener. Its field and button arrays are filled before super.onCreate is
	 * called.
	 */
	public final class DeviceNameDialog extends PopupDialog {
		public DeviceNameDialog(Context context) {
			super(context);
		}

		@Override
		public final void onCreate(Bundle savedInstanceState) {
			setMessage(Message.findByCode(165));
			// A new EditText is made each time the dialog is created, and submitListener reads
			// whichever one is current.
			CaptureActivity.this.nameEditText = new EditText(CaptureActivity.this);
			CaptureActivity.this.nameEditText.setGravity(Gravity.CENTER);
			fields = new EditText[]{CaptureActivity.this.nameEditText};
			DialogButton okButton = new DialogButton(CaptureActivity.this.getResources().getString(R.string.ok));
			okButton.listener = CaptureActivity.this.submitListener;
			buttons = new DialogButton[]{okButton};
			super.onCreate(savedInstanceState);
		}
	}
}
