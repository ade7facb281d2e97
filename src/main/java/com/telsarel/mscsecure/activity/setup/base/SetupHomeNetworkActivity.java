/*
 * Runs the home-network step of setup: it checks that the phone is on Wi-Fi, scans, and offers yes
 * and no buttons once a scan shows the connected network. onCreate builds the dialogs, registers
 * scanReceiver for scan and Wi-Fi state broadcasts and starts the first scan; the receiver hands
 * results to handleScanResults, which reveals the SSID and buttons and hides the loading dialog.
 * Yes opens HomeNetworkPasswordDialog unless the Wi-Fi watchdog is on, and its OK button runs
 * saveAndContinueListener to store the password and move on. No, or a failed network check, shows
 * noNetworkDialog, which leads back to HomeActivity.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.Flags;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import java.util.List;

public class SetupHomeNetworkActivity extends SetupActivity {

    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;
    @InjectView(R.id.yes_button)
    CardView yesButton;
    @InjectView(R.id.no_button)
    CardView noButton;
    @InjectView(R.id.home_network_line2)
    TextView ssidTv;
    @InjectView(R.id.network_ghz_message_title)
    TextView networkGhzMessageTitle;
    @InjectView(R.id.network_ghz_message_body)
    TextView networkGhzMessageBody;

    private WifiManager wifiManager;

    private BroadcastReceiver scanReceiver;
    /**
     * Empty until onCreate reads the connected SSID; handleScanResults compares scan results
     * against it, and the yes button stores it as the network name.
     */
    private String currentSsid = "";
    private String savedNetworkName;
    private String homePassword = "";
    private Boolean wifiWatchdogEnabled;
    private Boolean isScanPaused = false;
    private PopupDialog loadingDialog;
    private PopupDialog timeoutDialog;
    private PopupDialog noNetworkDialog;
    /**
     * Created anew on each yes click; saveAndContinueListener reads its first field, so the dialog
     * must exist before OK is pressed.
     */
    private HomeNetworkPasswordDialog passwordDialog;

    View.OnClickListener saveAndContinueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // fields[0] is the EditText built in HomeNetworkPasswordDialog.onCreate, the only
            // field that dialog sets.
            EditText passwordEdit = passwordDialog.fields[0];
            homePassword = passwordEdit.getText().toString();
            // Only with Flags.DISABLED set are the SSID and password also saved in
            // AppState.settings; setupData gets the password either way.
            if (Flags.DISABLED) {
                AppState.settings.setHomeNetworkName(currentSsid);
                AppState.settings.setHomeNetworkPassword(homePassword);
            }
            setupData.setNetworkPassword(homePassword);
            Intent intent = new Intent();
            // The next screen is SelectDeviceActivity when Flags.DISABLED is set and
            // SelectPropertyActivity otherwise; this screen then finishes.
            intent = new Intent(SetupHomeNetworkActivity.this,
                    SelectDeviceActivity.class);
            if (!Flags.DISABLED) {
                intent = new Intent(SetupHomeNetworkActivity.this,
                        SelectPropertyActivity.class);
            }
            startActivity(intent);
            finish();
        }
    };

    View.OnClickListener goHomeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SetupHomeNetworkActivity.this, HomeActivity.class);
            // If HomeActivity is already in the task, CLEAR_TOP closes the screens above it, this
            // one included, instead of stacking a second home screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_home_network);
        ButterKnife.inject(this);
        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.security_setup_home_network_title);
        currentSsid = NetworkUtils.getCurrentSsid(this);
        savedNetworkName = AppState.settings.getHomeNetworkName();
        // The loading dialog stays up until handleScanResults hides it; isFinishing keeps it from
        // being shown for an activity that is already closing.
        loadingDialog = new ProgressDialog(this);
        if (!isFinishing()) {
            loadingDialog.show();
        }
        Message message = Message.findByCode(163);
        timeoutDialog = new PopupDialog(this, message);
        timeoutDialog.setCanceledOnTouchOutside(false);
        PopupDialog.DialogButton button = timeoutDialog.new DialogButton(getResources().getString(R.string.ok));
        button.listener = goHomeListener;
        PopupDialog.DialogButton[] buttons = {button};
        timeoutDialog.buttons = buttons;
        // The only button on noNetworkDialog returns home, and tapping outside does not dismiss
        // it.
        message = Message.findByCode(126);
        noNetworkDialog = new PopupDialog(this, message);
        noNetworkDialog.setCanceledOnTouchOutside(false);
        button = noNetworkDialog.new DialogButton(getResources().getString(R.string.ok));
        button.listener = goHomeListener;
        buttons = new PopupDialog.DialogButton[1];
        buttons[0] = button;
        noNetworkDialog.buttons = buttons;
        // Initialize WiFi
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<ScanResult> scanResults;
                String action = intent.getAction();
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    // Results are handled only while isScanPaused is false; every later scan
                    // broadcast runs handleScanResults again.
                    if (!isScanPaused) {
                        scanResults = wifiManager.getScanResults();
                        handleScanResults(scanResults);
                    }
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // A missing state extra reads as 0, which is not WIFI_STATE_ENABLED, so it
                    // falls to default and is ignored like every other state.
                    switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0)) {
                        case WifiManager.WIFI_STATE_ENABLED:
                            scanResults = wifiManager.getScanResults();
                            // When Wi-Fi comes on, cached results are used at once if there are
                            // any; otherwise a scan starts and its results arrive later as
                            // SCAN_RESULTS_AVAILABLE_ACTION.
                            if (scanResults != null && scanResults.size() != 0) {
                                handleScanResults(scanResults);
                            } else {
                                wifiManager.startScan();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // initialize receiver
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(scanReceiver, intentFilter);
        // Both buttons stay hidden until handleScanResults finds the connected SSID in a scan, so
        // the user cannot answer before then.
        noButton.setVisibility(View.INVISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                noNetworkDialog.show();
            }
        });
        yesButton.setVisibility(View.INVISIBLE);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupData.setNetworkName(currentSsid);
                wifiWatchdogEnabled = NetworkUtils.isWifiWatchdogEnabled(getApplicationContext());
                Boolean.toString(wifiWatchdogEnabled);
                // With the watchdog on, message 171 is shown and no password dialog opens, so this
                // tap goes no further.
                if (wifiWatchdogEnabled) {
                    Message message = Message.findByCode(171);
                    PopupDialog dialog = new PopupDialog(SetupHomeNetworkActivity.this, message);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    // show the password dialog
                    passwordDialog = new HomeNetworkPasswordDialog(SetupHomeNetworkActivity.this);
                    passwordDialog.setCanceledOnTouchOutside(false);
                    passwordDialog.show();
                }
            }
        });
        message = Message.findByCode(211);
        networkGhzMessageTitle.setText(message.getTitle());
        networkGhzMessageBody.setText(message.getBody());
        // The SSID text is set only when one was read, and it stays hidden until handleScanResults
        // makes it visible.
        if (!currentSsid.equals("")) {
            ssidTv.setText(currentSsid);
        }
        ssidTv.setVisibility(View.INVISIBLE);
        // start initial network check
        if (NetworkUtils.isConnectedToWifi(this)) {
            // Without Flags.DISABLED a scan always starts. With it, a phone on a network other
            // than the saved home network gets noNetworkDialog only when cameras exist: saved
            // "Home", current "Cafe" and two cameras give the dialog, while zero cameras still
            // scan.
            if (!Flags.DISABLED) {
                wifiManager.startScan();
            } else {
                if (!currentSsid.equals(savedNetworkName) && AppState.cameras.size() != 0) {
                    noNetworkDialog.show();
                } else {
                    wifiManager.startScan();
                }
            }
        } else {
            noNetworkDialog.show();
        }
    }

    /**
     * The buttons become visible only if some result's SSID equals currentSsid. The SSID text is
     * shown and the loading dialog hidden in every case, an empty list included, which leaves the
     * network name on screen with no answer buttons.
     */
    public final void handleScanResults(List<ScanResult> scanResults) {
        for (ScanResult scanResult : scanResults) {
            if (scanResult.SSID.equals(currentSsid)) {
                scanResult.toString();
                String freqStr = Integer.toString(scanResult.frequency);
                String freqSubstr = freqStr.substring(0, 1); // "5745" -> "5"
                int freqInt = Integer.parseInt(freqSubstr);  // "5" -> 5
                String freqString = Integer.toString(freqInt);
                noButton.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.VISIBLE);
            }
        }
        ssidTv.setVisibility(View.VISIBLE);
        loadingDialog.hide();
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen: it opens HomeActivity with CLEAR_TOP, as the OK
        // button of the dialogs does.
        Intent intent = new Intent(SetupHomeNetworkActivity.this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate; dismissing the two dialogs here keeps their
        // windows from outliving the activity.
        unregisterReceiver(scanReceiver);
        loadingDialog.dismiss();
        noNetworkDialog.dismiss();
    }

    /**
     * Non-static inner dialog that asks for the password of the connected network, reading the
     * activity's currentSsid and saveAndContinueListener.
     */
    public final class HomeNetworkPasswordDialog extends PopupDialog {

        public HomeNetworkPasswordDialog(Context context) {
            super(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Message 127 is used with its body replaced by the SSID, so the dialog names the
            // network whose password it asks for.
            Message message = Message.findByCode(127);
            message.setBody(currentSsid);
            setMessage(message);
            EditText passwordEdit = new EditText(SetupHomeNetworkActivity.this);
            passwordEdit.setGravity(Gravity.CENTER);
            EditText[] fields = {passwordEdit};
            this.fields = fields;
            PopupDialog.DialogButton buttonOK = new PopupDialog.DialogButton(SetupHomeNetworkActivity.this.getResources().getString(R.string.ok));
            buttonOK.listener = saveAndContinueListener;
            DialogButton[] buttons = {buttonOK};
            this.buttons = buttons;
            // The message, field and button are set before super.onCreate, so they are already in
            // place when the base dialog's creation runs.
            super.onCreate(savedInstanceState);
        }
    }
}
