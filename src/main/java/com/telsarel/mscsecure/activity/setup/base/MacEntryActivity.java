/*
 * Collects a device's MAC and key, then its name, and registers it through the create-device
 * service. The next button normalizes and validates the two fields, then stores them in setupData.
 * It then opens InputDialog, whose OK listener checks the name and the network. That listener
 * sends a basic-auth createDevice call. CreateDeviceCallback then either records the name and HTTP
 * user name and moves to PrepareDeviceActivity, or shows an error message. The macAddress,
 * keyValue and deviceName fields carry values from these click handlers to the network call and
 * its callback.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.CreateDeviceResponse;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

import retrofit.client.Response;

public class MacEntryActivity extends SetupActivity {

    private static final String TAG = MacEntryActivity.class.getSimpleName();

    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;

    @InjectView(R.id.macField)
    EditText macTv;

    @InjectView(R.id.keyField)
    EditText keyTv;

    @InjectView(R.id.keyField_label_text)
    TextView keyLabel;

    @InjectView(R.id.mac_entry_back_button)
    CardView backButton;

    @InjectView(R.id.mac_entry_next_button)
    CardView qrNextButton;

    /**
     * These are filled only when the next button is tapped, and they are the values sent in the
     * createDevice call.
     */
    String macAddress = "";
    String keyValue = "";

    // These objects help us handle EditText input
    private String deviceName = "";
    /**
     * Created in InputDialog.onCreate and read in okListener. The dialog must have been built
     * before OK can be handled.
     */
    private EditText dialogField;
    private String pendingText = "";
    InputDialog inputDialog;

    /**
     * A single instance is created with this activity and passed to every createDevice call made
     * from okListener.
     */
    private CreateDeviceCallback createDeviceCallback = new CreateDeviceCallback(this);

    // Callbacks for the CreateDeviceService
    private final class CreateDeviceCallback extends BaseCallback {

        public CreateDeviceCallback(Activity activity) {
            super(activity);
        }

        /**
         * This path moves on without checking any response code, unlike the two success overloads.
         */
        @Override
        public final void onSuccess(BaseResponse r) {
            proceedToPrepare();
        }

        @Override
        public final void success(BaseResponse baseResponse, Response response) {
            // Both success overloads cast to CreateDeviceResponse. A response of any other type
            // throws ClassCastException here.
            handleResponse((CreateDeviceResponse) baseResponse);
        }

        @Override
        public final void success(Object o, Response response) {
            handleResponse((CreateDeviceResponse) o);
        }

        @Override
        public final void onAllFailures() {
            // failures are not handled here
        }

        private void handleResponse(CreateDeviceResponse response) {
            // Only a code equal to 1000 moves on. Every other code is passed to onAllFailures and
            // its message (or 143) is shown.
            if (response.code.equals(1000)) {
                proceedToPrepare();
            } else {
                onAllFailures();
                showMessageDialog(Message.hasCode(response.code) ? response.code : 143);
            }
        }

        /**
         * deviceName holds the trimmed name from the dialog. Finishing afterwards removes this
         * screen, so Back from the prepare screen does not return here.
         */
        private void proceedToPrepare() {
            setupData.setDeviceName(deviceName);
            setupData.setHttpUserName(getResources().getString(R.string.http_user_name));

            // and then go to Prepare-to-go screen
            Intent intent = new Intent(MacEntryActivity.this, PrepareDeviceActivity.class);
            startActivity(intent);
            MacEntryActivity.this.finish();
        }
    }

    // Dialog asking for a name for the new device
    public final class InputDialog extends PopupDialog {

        public InputDialog(Context context) {
            super(context);
        }

        @Override
        public final void onCreate(final Bundle savedInstanceState) {
            // Message 165 is also the one shown when the entered name is empty.
            setMessage(Message.findByCode(165));

            // This EditText is assigned to the class to make it easier to access when OK is clicked
            dialogField = new EditText(MacEntryActivity.this);

            dialogField.setGravity(Gravity.CENTER);
            // fields and buttons are assigned before super.onCreate, so they are already set
            // whenever PopupDialog's own onCreate runs.
            fields = new EditText[] {dialogField};

            DialogButton okButton = new DialogButton(getResources().getString(R.string.ok));
            okButton.listener = okListener;
            buttons = new DialogButton[] {okButton};
            super.onCreate(savedInstanceState);
        }
    }

    // Listener for the OK button of the device name dialog
    View.OnClickListener okListener = new View.OnClickListener() {
        public final void onClick(View v) {
            // ensure that the device name is a valid format
            deviceName = dialogField.getText().toString().trim();

            // When isValidName rejects the name, the tap does nothing more. No message is shown
            // and no request is sent.
            if (ValidationUtils.isValidName(deviceName)) {
                if (deviceName == null || deviceName.isEmpty() || deviceName.trim().isEmpty()) {
                    Message message = Message.findByCode(165);
                    PopupDialog dialog = new PopupDialog(MacEntryActivity.this, message);

                    dialog.setCanceledOnTouchOutside(false);
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                else if (!NetworkUtils.isNetworkConnected(MacEntryActivity.this)) {
                    Message message = Message.findByCode(126);
                    PopupDialog dialog = new PopupDialog(MacEntryActivity.this, message);

                    dialog.setCanceledOnTouchOutside(false);
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                else {
                    // Build the basic auth header
                    String auth = "Basic " + Base64.encodeToString((AppState.credentials.getRegisterDeviceKey()
                            + ":" + AppState.credentials.getRegisterDeviceSecret()).getBytes(), Base64.NO_WRAP);

                    // and go
                    ApiManager.getCreateDeviceService().createDevice(auth, macAddress, keyValue,
                            "openhapp", Integer.toString(setupData.getDeviceType()),
                            Integer.toString(setupData.getUnitType()), createDeviceCallback);
                }
            }
        }
    };


    /**
     * ButterKnife.inject must follow setContentView, because the views it binds are found in that
     * layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mac_entry);
        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.qr_scan_title);

        // The label and limits of the key field depend on device type. A lock gets the serial hint
        // and 15 characters. A camera gets the key hint, 12 characters and forced capitals. Any
        // other type keeps the layout defaults.
        if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_LOCK) {
            keyLabel.setText(R.string.serial_hint);
            keyTv.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
        }
        else if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA) {
            keyLabel.setText(R.string.key_hint);
            keyTv.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(12)});
        }

        // Validation order: first both fields must be non-empty (message 209), then the MAC must
        // be valid, then the key. Only when all three pass are the values stored and the name
        // dialog opened.
        qrNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                macAddress = macTv.getText().toString();
                keyValue = keyTv.getText().toString();

                // Only camera keys are uppercased. Lock serials are validated exactly as typed.
                if (setupData.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA)
                    keyValue = keyValue.toUpperCase();
                // The normalized MAC is the one that is checked, stored in setupData and sent.
                macAddress = ValidationUtils.normalizeCode(macAddress);

                // Only an exactly empty string fails here. A key made of spaces passes this check
                // and is left to isValidSerialNumber.
                if (macAddress.equals("") || keyValue.equals("")) {
                    Message message = Message.findByCode(209);
                    PopupDialog dialog = new PopupDialog(MacEntryActivity.this, message);
                    dialog.setCanceledOnTouchOutside(false);
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                else {
                    int deviceType = setupData.getDeviceType();
                    // An invalid MAC and an invalid key both show message 125, so the user is not
                    // told which field is wrong.
                    if (!ValidationUtils.isValidMacAddress(deviceType, macAddress)) {
                        Message message = Message.findByCode(125);
                        PopupDialog dialog = new PopupDialog(MacEntryActivity.this, message);
                        dialog.setCanceledOnTouchOutside(false);
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                    else if (!ValidationUtils.isValidSerialNumber(deviceType, keyValue)) {
                        Message message = Message.findByCode(125);
                        PopupDialog dialog = new PopupDialog(MacEntryActivity.this, message);
                        dialog.setCanceledOnTouchOutside(false);
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                    else {
                        // MAC and key go into setupData before a name is asked for, so they stay
                        // stored even if the name step never completes.
                        setupData.setMac(macAddress);
                        setupData.setKey(keyValue);

                        // get a device name for this device
                        inputDialog = new InputDialog(MacEntryActivity.this);
                        inputDialog.setCanceledOnTouchOutside(false);
                        inputDialog.show();
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MacEntryActivity.this.openCaptureScreen();
            }
        });
    }

    /**
     * Back is redirected to the capture screen instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        openCaptureScreen();
    }

    /**
     * CLEAR_TOP reuses a CaptureActivity already in the task and removes the activities above it.
     * This screen then finishes itself as well.
     */
    public void openCaptureScreen() {
        Intent intent = new Intent(this, CaptureActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Called by SetupActivity. It restores both clickability and the enabled state of the next
     * button.
     */
    @Override
    public void onSetupHook() {
        // re-enable the next button
        qrNextButton.setClickable(true);
        qrNextButton.setEnabled(true);
    }

}
