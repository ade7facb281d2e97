/*
 * Runs the shared steps of camera setup: wait until the phone is in camera mode, let subclass
 * hooks search for and register the device, then show a congrats screen or go home. onCreate reads
 * setupData and starts CameraWifiConnectTask, which polls AppState.primaryStore.mode off the main
 * thread and calls startDeviceSearch once connectAttempts is at least two. registerAccount
 * registers a user when needed, registerDevice2 the device, and ConnectCallback links it to the
 * account before showCongratsScreen. Status rows and a 0 to 7 progress bar report each step; the
 * abstract methods own retries and back handling.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.telsarel.mscsecure.activity.BaseActivity;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.activity.ThingsActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.ConnectResponse;
import com.telsarel.mscsecure.network.model.DeviceOnlineResponse;
import com.telsarel.mscsecure.network.model.RegisterDeviceResponse;
import com.telsarel.mscsecure.network.model.RegisterUserResponse;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.util.CameraDiscovery;
import com.telsarel.mscsecure.util.CameraFactory;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.view.StatusAdapter;
import com.openhapp.android.R;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;
import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Base screen for camera setup: connects to the camera wifi, registers the device and shows the result.
 */
public abstract class DeviceActivatedActivity extends SetupActivity {

    // Number of times the camera wifi connection has been confirmed
    public static int connectAttempts = 0;

    /**
     * Bound by DeviceActivatedActivity$$ViewInjector when ButterKnife.inject runs in onCreate, so
     * every view field is null before that call.
     */
    @InjectView(R.id.msc_toolbar) Toolbar mscToolbar;
    @InjectView(R.id.setup_progress) ProgressBar setupProgress;
    @InjectView(R.id.progress_contents) LinearLayout progressContents;
    @InjectView(R.id.congrats_button) CardView congratsButton;
    @InjectView(R.id.congrats_button_text) TextView congratsButtonText;
    @InjectView(R.id.congrats_contents) LinearLayout congratsContents;
    @InjectView(R.id.setup_status_rv) RecyclerView setupStatusRv;
    @InjectView(R.id.congrats_explanation) TextView congratsExplanation;
    @InjectView(R.id.msc_toolbar_confirm) Toolbar mscToolbarConfirm;
    @InjectView(R.id.confirm_cam_connection_container) LinearLayout confirmCamConnectionContainer;
    @InjectView(R.id.confirmMessageTitle) TextView confirmMessageTitle;
    @InjectView(R.id.confirmMessageBody) TextView confirmMessageBody;
    @InjectView(R.id.confirm_no_button) CardView confirmNoButton;
    @InjectView(R.id.confirm_yes_button) CardView confirmYesButton;

    /**
     * Holds the rows shown in setupStatusRv; addStatus and addStatusHighlighted append to it, and
     * wifiPasswordOkListener swaps in an empty list.
     */
    protected StatusAdapter statusAdapter;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Filled from setupData in onCreate and sent with the online check, the device registration
     * and the values given to Camera; the empty defaults stand only until then.
     */
    protected String macAddress = "";
    protected String deviceKey = "";
    /**
     * networkName is the network passed to connectToSavedNetwork and the SSID HomeWifiWaitTask
     * waits for; networkPassword is replaced by whatever the password dialog receives.
     */
    public String networkName = "";
    public String networkPassword = "";

    public String homeNetworkIestat;

    public Account currentAccount;

    public Context context;
    public Handler handler;

    PopupDialog loadingDialog;
    public PopupDialog successDialog;
    protected PopupDialog wifiPasswordDialog;

    protected boolean setupStarted = false;
    protected boolean userDeclined;

    protected Camera camera;

    public PopupDialog waitingDialog;

    /**
     * When the dialog it is attached to closes, builds a fresh password prompt from message 127
     * with the network name as its body. The prompt cannot be cancelled by touch or back, so the
     * user must pick a button. Cancel rejoins the saved network and finishes the activity. OK goes
     * to wifiPasswordOkListener, which reads the single EditText at fields[0].
     */
    private DialogInterface.OnDismissListener wifiPasswordDialogListener = new DialogInterface.OnDismissListener() {
        @Override public void onDismiss(DialogInterface dialog) {

            Message message = Message.findByCode(127);
            message.setBody(networkName);

            wifiPasswordDialog = new PopupDialog(DeviceActivatedActivity.this, message);

            wifiPasswordDialog.setCanceledOnTouchOutside(false);
            wifiPasswordDialog.setCancelable(false);

            EditText passwordEntry = new EditText(DeviceActivatedActivity.this);
            passwordEntry.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            wifiPasswordDialog.fields = new EditText[] { passwordEntry };

            PopupDialog.DialogButton blankNetworkPasswordCancelButton = wifiPasswordDialog.new DialogButton(getResources().getString(R.string.cancel));
            blankNetworkPasswordCancelButton.listener = new View.OnClickListener() {

                @Override public void onClick(View v) {
                    NetworkUtils.connectToSavedNetwork(DeviceActivatedActivity.this, networkName);
                    finish();
                }
            };

            PopupDialog.DialogButton blankNetworkPasswordOkButton = wifiPasswordDialog.new DialogButton(getResources().getString(R.string.ok));
            blankNetworkPasswordOkButton.listener = wifiPasswordOkListener;

            wifiPasswordDialog.buttons = new PopupDialog.DialogButton[] { blankNetworkPasswordCancelButton, blankNetworkPasswordOkButton };

            wifiPasswordDialog.show();
        }
    };

    /**
     * Restarts the camera wifi wait after a password is entered. The previous size is read before
     * the list is replaced, so notifyItemRangeRemoved covers every old row; with 3 rows it removes
     * positions 0 to 2. networkPassword is stored before the task starts, and the first status row
     * is added again at progress 1.
     */
    View.OnClickListener wifiPasswordOkListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            StatusAdapter adapter = statusAdapter;
            if (adapter.items.size() > 0) {
                int size = adapter.items.size();
                adapter.items = new ArrayList<>();
                adapter.notifyItemRangeRemoved(0, size);
            }

            EditText networkPasswordEditText = wifiPasswordDialog.fields[0];
            networkPassword = networkPasswordEditText.getText().toString();

            new CameraWifiConnectTask().execute();
            wifiPasswordDialog.dismiss();

            addStatus(1, getString(R.string.connect_to_camera_wifi));
        }
    };

    /**
     * On Android M and later the process network binding is cleared with null, so traffic follows
     * the system default network again. If NetworkUtils reports local mode, onCameraWifiReady runs
     * at once. Otherwise the saved network is requested and HomeWifiWaitTask waits for it. On a
     * timeout that task calls this method again, so the cycle repeats until one of the two checks
     * succeeds.
     */
    public final void ensureCameraConnected() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        }

        NetworkUtils.updateNetworkState(this);

        if (NetworkUtils.isLocal()) {
            onCameraWifiReady();
        } else {
            NetworkUtils.connectToSavedNetwork(this, networkName);
            new HomeWifiWaitTask().execute();
        }
    }

    /**
     * OK on the success dialog built from message 126 hands control to the subclass's
     * onConnectionRetry.
     */
    View.OnClickListener congratsOkListener = new View.OnClickListener() {

        @Override public void onClick(View v) {
            onConnectionRetry();
        }
    };

    /**
     * startSetup runs on the main thread from onCreate. CameraWifiConnectTask also calls it from
     * its background thread every 20 polls, so an implementation must not touch views directly.
     */
    public abstract void startSetup();

    public abstract void onCameraWifiReady();

    /**
     * Called on the main thread by CameraWifiConnectTask once camera mode is confirmed, after the
     * status rows at progress 1 and 2 have been added.
     */
    public abstract void startDeviceSearch();

    /**
     * onRegisterRetry runs when a registration error dialog is dismissed; onConnectionRetry runs
     * when the success dialog's OK is pressed.
     */
    public abstract void onRegisterRetry();

    public abstract void onConnectionRetry();

    /**
     * The layout must be set and injected before any view field is used. setupData must be read
     * before setup starts, because the tasks and callbacks read macAddress, deviceKey and
     * networkName. With the launchCongrats extra set, the wifi and registration steps are skipped:
     * only the camera status is refreshed before the congrats screen appears.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_activated);
        ButterKnife.inject(this);

        context = this;
        handler = new Handler();
        setupData.toString();

        macAddress = setupData.getMac();
        deviceKey = setupData.getKey();
        pendingDeviceName = setupData.getDeviceName();
        networkName = setupData.getNetworkName();
        networkPassword = setupData.getNetworkPassword();

        currentAccount = new Account(this);

        // Progress runs from 0 to 7; this class itself sets only 1, 2 and 6.
        setupProgress.setMax(7);

        HorizontalProgressDrawable progressDrawable = new HorizontalProgressDrawable(this);
        progressDrawable.setTint(getResources().getColor(R.color.msc_accent));
        setupProgress.setProgressDrawable(progressDrawable);

        setupStatusRv.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        setupStatusRv.setLayoutManager(layoutManager);
        statusAdapter = new StatusAdapter();
        setupStatusRv.setAdapter(statusAdapter);

        setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(R.string.device_activated_title);

        // After an expired session the congrats button reads next instead of its layout text, and
        // openHome then also flags HomeActivity and ThingsActivity to refresh.
        if (BaseActivity.sessionExpired) {
            congratsButtonText.setText(getString(R.string.next));
        }

        // The button disables itself before openHome, so a second tap cannot start HomeActivity
        // again while this activity finishes.
        congratsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                v.setClickable(false);
                v.setEnabled(false);
                openHome();
            }
        });

        // Loading dialog with an indeterminate progress spinner
        loadingDialog = new PopupDialog(this, "", "");
        // Built once here as a buttonless spinner on a transparent window that neither back nor an
        // outside touch can close.
        loadingDialog.background = getResources().getDrawable(R.drawable.popup_back_prpl);
        loadingDialog.width = 200;
        loadingDialog.height = 200;
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);

        ProgressBar progressView = new ProgressBar(new ContextThemeWrapper(this, R.style.Widget_MaterialProgressBar_ProgressBar_Large));
        progressView.setIndeterminate(true);
        IndeterminateProgressDrawable indeterminateProgressDrawable = new IndeterminateProgressDrawable(this);
        indeterminateProgressDrawable.setTint(getResources().getColor(R.color.msc_primary));
        progressView.setIndeterminateDrawable(indeterminateProgressDrawable);

        loadingDialog.customView = progressView;
        loadingDialog.setCancelable(false);
        loadingDialog.buttons = new PopupDialog.DialogButton[0];

        // The success dialog ignores outside touches, and its only button is OK, wired to
        // congratsOkListener.
        Message message = Message.findByCode(126);

        successDialog = new PopupDialog(context, message);
        successDialog.setCanceledOnTouchOutside(false);

        PopupDialog.DialogButton okButton = successDialog.new DialogButton(getString(R.string.ok));
        okButton.listener = congratsOkListener;
        successDialog.buttons = new PopupDialog.DialogButton[] {okButton};

        // getExtras returns null when the intent carries no extras, so the null check sends that
        // case down the normal setup path.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("launchCongrats", false)) {
            CameraDiscovery.updateCameraStatus();
            showCongratsScreen();
        } else {
            // startSetup runs before the wait task starts. The task calls it again on its first
            // poll and on every 20th poll after that, as long as camera mode has not been reached.
            startSetup();
            new CameraWifiConnectTask().execute();
            addStatus(1, getString(R.string.connect_to_camera_wifi));
        }
    }

    /**
     * Back never finishes the activity by default here; the subclass decides through handleBack.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    public abstract void handleBack();

    /**
     * Swaps the progress view for the congrats view and fills the title and text from message 131.
     * The toolbar set as action bar stays as it is.
     */
    public final void showCongratsScreen() {
        Message message = Message.findByCode(131);
        getSupportActionBar().setTitle(message.getTitle());
        congratsExplanation.setText(message.getBody());
        congratsContents.setVisibility(View.VISIBLE);
        progressContents.setVisibility(View.GONE);
    }

    /**
     * Opens HomeActivity with the device ID and skipStatusLoop set, clears the activities above it
     * and finishes this one. Pending log entries are flushed before file logging is switched off.
     */
    public final void openHome() {
        if (BaseActivity.sessionExpired) {
            HomeActivity.restartPending = true;
            ThingsActivity.needsRefresh = true;
        }

        // camera is assigned in ConnectCallback.onSuccess or on the 1022 dialog path; the lock
        // path sets none and keeps the device ID it has.
        if (camera != null) setupData.setDeviceId(camera.getDeviceId());
        Intent intent = new Intent(DeviceActivatedActivity.this, HomeActivity.class);
        intent.putExtra("cameraId", setupData.getDeviceId());
        intent.putExtra("skipStatusLoop", true);
        AppLog.flushPending();
        AppLog.setFileLoggingEnabled(false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the user, through message 200, to confirm the camera connection. The saved network is
     * requested at once, and a waiting dialog stays up for 60 s before the Yes and No buttons are
     * made visible. No marks the user as declined and leaves through openCloseAddDevice. Yes
     * restores the main toolbar, hides the confirm view and runs the same local check as
     * ensureCameraConnected, but without clearing the process network binding.
     */
    public final void showConfirmScreen() {

        final Message message = Message.findByCode(200);

        setSupportActionBar(mscToolbarConfirm);
        getSupportActionBar().setTitle(R.string.device_activated_title);

        confirmMessageTitle.setText(message.getTitle());
        confirmMessageBody.setText(message.getBody());

        confirmNoButton.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {
                userDeclined = true;
                openCloseAddDevice();
            }
        });

        confirmYesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userDeclined = false;
                setSupportActionBar(mscToolbar);
                confirmCamConnectionContainer.setVisibility(View.GONE);
                confirmNoButton.setVisibility(View.INVISIBLE);
                confirmYesButton.setVisibility(View.INVISIBLE);

                NetworkUtils.updateNetworkState(DeviceActivatedActivity.this);

                if (NetworkUtils.isLocal()) {
                    onCameraWifiReady();
                } else {
                    NetworkUtils.connectToSavedNetwork(DeviceActivatedActivity.this, networkName);
                    new HomeWifiWaitTask().execute();
                }
            }
        });

        confirmCamConnectionContainer.setVisibility(View.VISIBLE);
        waitingDialog = new ProgressDialog(this);
        waitingDialog.show();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        }

        NetworkUtils.connectToSavedNetwork(this, networkName);

        // Show the confirm buttons after a delay
        new Handler().postDelayed(new Runnable() {

            @Override public void run() {
                waitingDialog.dismiss();
                confirmNoButton.setVisibility(View.VISIBLE);
                confirmYesButton.setVisibility(View.VISIBLE);
            }
        }, 60000);
    }

    /**
     * Progress is set, not added, so a call with 1 after 6 moves the bar back. Because it touches
     * views, it must run on the main thread; registerAccount posts its call through handler for
     * that reason.
     */
    public final void addStatus(int progress, String status) {
        setupProgress.setProgress(progress);
        statusAdapter.addItem(new StatusAdapter.StatusItem(status, false));
    }

    /**
     * Same as addStatus, but the row is marked highlighted; both registration success paths use it
     * at step 6.
     */
    public final void addStatusHighlighted(int progress, String status) {
        setupProgress.setProgress(progress);
        statusAdapter.addItem(new StatusAdapter.StatusItem(status, true));
    }

    /**
     * Created with this activity as owner when the instance is built, so each activity has its own
     * callback.
     */
    private DeviceOnlineCallback deviceOnlineCallback = new DeviceOnlineCallback(this);

    /**
     * Key for the MAC address in the ContentValues passed to Camera in onRegisterSuccess.
     */
    private static final String MAC_ADDRESS_KEY = "macAddress";

    /**
     * Waits for camera mode off the main thread, then decides on the main thread. connectAttempts
     * is static and each success increments it, so the first setup in a process runs the task
     * twice: run 1 sets it to 1 and starts run 2, and run 2 sets it to 2 and goes on to
     * startDeviceSearch. A later instance in the same process moves on after one run. A false
     * result, or bindToWifi returning false, is logged, the saved network is rejoined and the
     * activity leaves through openCloseAddDevice.
     */
    private class CameraWifiConnectTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForCameraMode();
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean connected = (Boolean) result;
            super.onPostExecute(connected);

            // Because && short-circuits, bindToWifi is attempted only after a true result, and
            // again on every successful run.
            if (connected && NetworkUtils.bindToWifi(DeviceActivatedActivity.this)) {
                if (connectAttempts < 2) {
                    NetworkUtils.updateNetworkState(DeviceActivatedActivity.this);
                    new CameraWifiConnectTask().execute();
                } else {
                    AppLog.logEntry(currentAccount.getUserGroup(), "Connected: " + NetworkUtils.getCurrentSsid(DeviceActivatedActivity.this));
                    addStatus(1, getString(R.string.connect_device_success));
                    addStatus(2, getString(R.string.finding) + " " + setupData.getNetworkName());
                    startDeviceSearch();
                }

            } else {
                Exception error = new RuntimeException("unable to connect to camera wifi");
                Crashlytics.logException(error);
                AppLog.logMessage(error.toString());
                NetworkUtils.connectToSavedNetwork(DeviceActivatedActivity.this, networkName);
                openCloseAddDevice();
            }
        }

        /**
         * Timing: 5 s initial wait, then 1 s per poll. It gives up once failCount reaches 180,
         * about 185 s in total. The first confirmed success adds 15 s more. It returns true only
         * after AppState.primaryStore.mode is CAMERA.
         */
        private Boolean waitForCameraMode() {

            int failCount = 0;

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // While the mode is not CAMERA, network state is refreshed on polls 0, 10, 20 and so
            // on, and startSetup is called on polls 0, 20, 40 and so on. If the mode is already
            // CAMERA after the first 5 s, neither call runs.
            while (AppState.primaryStore.mode != ConnectionMode.CAMERA) {
                if (failCount % 10 == 0) {
                    NetworkUtils.updateNetworkState(DeviceActivatedActivity.this);
                }

                if (failCount % 20 == 0) {
                    startSetup();
                }

                // The comparison uses the value before the increment, so 181 checks and 180
                // one-second sleeps happen before the task gives up.
                if (failCount++ == 180) {
                    return false;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // An interrupt during a poll sleep counts as failure. An interrupt during the
                    // 5 s or 15 s sleeps is only printed, and waiting goes on.
                    e.printStackTrace();
                    return false;
                }
            }

            if (connectAttempts == 0) {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Incremented on the background thread; onPostExecute then reads it on the main thread
            // to choose between another run and the device search.
            connectAttempts++;

            return true;
        }
    }

    /**
     * Waits until the current SSID equals networkName: 0.5 s first, then one check per second. It
     * gives up after 61 checks and 60 sleeps, about 60.5 s. On success it runs onCameraWifiReady
     * on the main thread. On timeout it calls ensureCameraConnected, which requests the network
     * again and may start this task again.
     */
    private class HomeWifiWaitTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForHomeWifi();
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean connected = (Boolean) result;
            super.onPostExecute(connected);

            if (connected) {
                onCameraWifiReady();
            } else {
                ensureCameraConnected();
            }
        }

        private Boolean waitForHomeWifi() {

            int failCount = 0;

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            while (!NetworkUtils.getCurrentSsid(DeviceActivatedActivity.this).equals(networkName)) {

                if (failCount++ == 60) {
                    return false;
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Unlike the camera-mode wait, an interrupt here does not end the wait;
                    // polling simply continues.
                    e.printStackTrace();
                }

            }

            return true;
        }
    }

    /**
     * Asks the server whether the device with macAddress and deviceKey is online, using HTTP Basic
     * auth built from the register-device key and secret joined by a colon. NO_WRAP keeps the
     * Base64 on one line, as a header value needs. For example, key a and secret b give "a:b" and
     * the header "Basic YTpi". The answer goes to deviceOnlineCallback, whose methods only set
     * setupData's local IP.
     */
    public final void checkDeviceOnline() {
        String authHeader = "Basic " + Base64.encodeToString((AppState.credentials.getRegisterDeviceKey() + ":"
                + AppState.credentials.getRegisterDeviceSecret()).getBytes(), Base64.NO_WRAP);
        ApiManager.getDeviceOnlineService().deviceOnline(authHeader, macAddress, deviceKey, deviceOnlineCallback);
    }

    /**
     * Code 1000 with a non-empty ip_address stores that address. Code 1000 with a null or empty
     * address, any other code, or onAllFailures stores the literal NOT_FOUND. onSuccess skips the
     * code check and calls saveLocalIp directly.
     */
    private final class DeviceOnlineCallback extends BaseCallback {

        public DeviceOnlineCallback(Activity owner) {
            super(owner);
        }

        private void handleOnlineResponse(DeviceOnlineResponse response) {

            if (response.code.equals(1000)) {
                saveLocalIp(response);
            } else {
                onAllFailures();
            }
        }

        private void saveLocalIp(DeviceOnlineResponse response) {

            if (response.ip_address != null && !response.ip_address.equals("")) {
                setupData.setLocalIP(response.ip_address);
            } else {
                setupData.setLocalIP("NOT_FOUND");
            }
        }

        @Override
        public void onAllFailures() {
            setupData.setLocalIP("NOT_FOUND");
        }

        @Override
        public void success(Object result, Response response) {
            handleOnlineResponse((DeviceOnlineResponse) result);
        }

        @Override
        public void onSuccess(BaseResponse result) {
            saveLocalIp((DeviceOnlineResponse) result);
        }

        /**
         * Both success overloads route through handleOnlineResponse, so the code-1000 check
         * applies whichever overload is called.
         */
        @Override
        public void success(final BaseResponse result, Response response) {
            handleOnlineResponse((DeviceOnlineResponse) result);
        }

    }


    /**
     * The constructor writes deviceId and deviceType into setupData when the callback is created,
     * before the connect request is sent, so setupData holds them even if the request fails. On
     * success the camera is built through CameraFactory from the response, the step-6 row is
     * highlighted, camera is set for openHome and the congrats screen is shown. onAllFailures
     * leaves the screen unchanged.
     */
    protected final class ConnectCallback extends BaseCallback {

        public ConnectCallback(Activity activity, String deviceId, Integer deviceType) {
            super(activity);
            setupData.setDeviceId(deviceId);
            setupData.setDeviceType(deviceType);
        }

        @Override
        public void onSuccess(BaseResponse response) {
            CameraFactory.createCamera((ConnectResponse) response, setupData.getDeviceId(), DeviceActivatedActivity.this);
            addStatusHighlighted(6, getString(R.string.registering_device_success));
            camera = new Camera(DeviceActivatedActivity.this, setupData.getDeviceId());
            showCongratsScreen();
        }

        @Override
        public void onAllFailures() {

        }
    }

    protected final class RegisterDeviceCallback extends BaseCallback {

        /**
         * Chooses by response code. 1000 goes to onRegisterSuccess. 1022 stores the returned
         * device ID and shows that code's message. Any other code with a known message shows it,
         * and an unknown or null code shows message 143. Every dialog except the 1022 one calls
         * onRegisterRetry when dismissed. For example, 1022 with deviceID "x" shows message 1022,
         * and on dismiss builds the camera for "x" and opens the congrats screen.
         */
        private void handleRegisterResponse(RegisterDeviceResponse response) {

            if (response.code != null) {
                if (response.code.equals(1000)) {
                    onRegisterSuccess(response);
                } else if (response.code == 1022) {
                    setupData.setDeviceId(response.deviceID);
                    Message message = Message.findByCode(response.code);
                    PopupDialog dialog = new PopupDialog(DeviceActivatedActivity.this, message);
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface d) {
                            // A null or empty ID leaves camera as it was, which may be null or an
                            // earlier instance. Only a camera with a device ID leads to the
                            // congrats screen; otherwise HomeActivity is opened with CLEAR_TOP.
                            if (!(setupData.getDeviceId() == null) && !setupData.getDeviceId().equals("")) {
                                camera = new Camera(DeviceActivatedActivity.this, setupData.getDeviceId());
                            }

                            if (camera != null && camera.getDeviceId() != null) {
                                // Name and local IP come from setupData, and the setup network is
                                // saved as the home network name before the success row appears.
                                camera.setName(setupData.getDeviceName());
                                camera.setLocalIP(setupData.getLocalIP());
                                AppState.settings.setHomeNetworkName(setupData.getNetworkName());

                                addStatusHighlighted(6, getString(R.string.registering_device_success));
                                showCongratsScreen();
                            } else {
                                Intent intent = new Intent(DeviceActivatedActivity.this, HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                            }
                        }
                    });

                    dialog.show();

                } else if (Message.hasCode(response.code)) {
                    Message message = Message.findByCode(response.code);
                    PopupDialog dialog = new PopupDialog(DeviceActivatedActivity.this, message);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onRegisterRetry();
                        }
                    });

                    dialog.show();

                } else {
                    Message message = Message.findByCode(143);
                    PopupDialog dialog = new PopupDialog(DeviceActivatedActivity.this, message);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onRegisterRetry();
                        }
                    });

                    dialog.show();
                }

            } else {
                Message message = Message.findByCode(143);
                PopupDialog dialog = new PopupDialog(DeviceActivatedActivity.this, message);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        onRegisterRetry();
                    }
                });

                dialog.show();
            }
        }

        public RegisterDeviceCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void success(Object result, Response response) {
            handleRegisterResponse((RegisterDeviceResponse) result);
        }

        /**
         * onSuccess skips the code dispatch and treats the result as a registration success
         * directly.
         */
        @Override
        public void onSuccess(BaseResponse result) {
            onRegisterSuccess((RegisterDeviceResponse) result);
        }

        @Override
        public void success(BaseResponse result, Response response) {
            handleRegisterResponse((RegisterDeviceResponse) result);
        }

        /**
         * onAllFailures hands over to onSetupHook; no dialog is shown here.
         */
        @Override
        public void onAllFailures() {
            onSetupHook();
        }

        /**
         * Stores the new device ID, builds a Camera from the setup values, and sends the connect
         * call that links the device to the account's email and password. An empty ID stops here
         * with message 143, shown only while the activity is not finishing, and onRegisterRetry is
         * not called on this path. ConnectCallback's constructor writes the ID and device type
         * into setupData again before connect is sent.
         */
        private void onRegisterSuccess(RegisterDeviceResponse response) {
            setupData.setDeviceId(response.deviceID);

            Integer deviceType = response.deviceType;

            if (setupData.getDeviceId().isEmpty()) {
                Message message = Message.findByCode(143);
                PopupDialog errorDialog = new PopupDialog(DeviceActivatedActivity.this, message);
                if (!isFinishing()) {
                    errorDialog.show();
                }
                return;
            }

            ContentValues cv = new ContentValues();
            cv.put(MAC_ADDRESS_KEY, macAddress);
            cv.put("key", deviceKey);
            cv.put("deviceID", setupData.getDeviceId());
            cv.put("localIP", setupData.getLocalIP());
            cv.put("unitType", setupData.getUnitType());
            cv.put("name", pendingDeviceName);
            cv.put("deviceType", deviceType);
            cv.put("online", true);
            // A Camera is constructed from these values and the instance is not kept; the camera
            // field is set later by ConnectCallback.
            new Camera(DeviceActivatedActivity.this, cv);

            ConnectCallback connectCallback = new ConnectCallback(DeviceActivatedActivity.this, setupData.getDeviceId(), deviceType);

            ApiManager.getConnectService().connect(setupData.getDeviceId(), currentAccount.getUserEmail(), currentAccount.getUserPassword(), connectCallback);
        }
    }

    /**
     * On code 1000, the new user's ID, group, type and token go into currentAccount with the offer
     * flag off and plan type 1. The group is copied to setupData, and device registration
     * continues through registerDevice2. Any other code shows a message: the code's own when it
     * has four digits and is known, otherwise 143. For example, a known 1005 shows message 1005,
     * while 999 has three digits and shows 143.
     */
    protected final class RegisterUserCallback implements Callback {

        @Override
        public void success(Object o, Response response) {
            RegisterUserResponse userResponse = (RegisterUserResponse) o;

            if (userResponse.code.equals(1000)) {
                currentAccount.setUserId(userResponse.userID);
                currentAccount.setUserGroup(userResponse.userGroup);
                currentAccount.setUserType(userResponse.userType);
                currentAccount.setToken(userResponse.token);
                currentAccount.setOffer(false);
                currentAccount.setPlanType(1);

                setupData.setUserGroup(userResponse.userGroup);
                AppLog.groupId = currentAccount.getUserId();

                registerDevice2(currentAccount, macAddress, deviceKey, pendingDeviceName);

            } else if (String.valueOf(userResponse.code).length() == 4 && Message.hasCode(userResponse.code)) {
                Message message = Message.findByCode(userResponse.code);
                showMessageDialog(message);
            } else {
                Message message = Message.findByCode(143);
                showMessageDialog(message);
            }
        }

        /**
         * A network-kind failure shows message 144 and any other kind shows 143. The dialog is
         * shown only while the activity is not finishing.
         */
        @Override
        public void failure(RetrofitError error) {
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                showRegisterError(144);
            } else {
                showRegisterError(143);
            }
        }

        private void showRegisterError(Integer code) {
            Message message = Message.findByCode(code);
            PopupDialog errorDialog = new PopupDialog(DeviceActivatedActivity.this, message);
            if (!DeviceActivatedActivity.this.isFinishing()) {
                errorDialog.show();
            }
        }
    }

    private RegisterUserCallback registerUserCallback = new RegisterUserCallback();

    private RegisterDeviceCallback registerDeviceCallback = new RegisterDeviceCallback(this);

    /**
     * The status row is posted through handler, which onCreate created on the main thread, so this
     * method may be called from any thread. currentAccount is rebuilt with new Account first. When
     * getUserId returns 1, a user is registered first with fixed sign-up values and the device
     * follows in RegisterUserCallback; otherwise registerDevice2 runs at once.
     */
    public final void registerAccount() {
        handler.post(new Runnable() {
            @Override public void run() {
                addStatus(6, getString(R.string.registering_device));
            }
        });

        currentAccount = new Account(DeviceActivatedActivity.this);

        if (currentAccount.getUserId() == 1) {
            ApiManager.getRegisterUserService().registerUser("first", "last", currentAccount.getUserEmail(),
                    currentAccount.getUserPassword(), currentAccount.getPartnerUserId(), "0", "1", "0", "EN", registerUserCallback);
        } else {
            registerDevice2(currentAccount, macAddress, deviceKey, pendingDeviceName);
        }
    }

    /**
     * Registers the device under the account's user group with the given MAC, key and name, using
     * the same Basic header as checkDeviceOnline. The parameters hide the fields of the same
     * names, so callers pass the values explicitly. The reply goes to registerDeviceCallback.
     */
    protected final void registerDevice2(Account currentAccount, String macAddress, String deviceKey, String pendingDeviceName) {
        String authHeader = "Basic " + Base64.encodeToString((AppState.credentials.getRegisterDeviceKey() + ":"
                + AppState.credentials.getRegisterDeviceSecret()).getBytes(), Base64.NO_WRAP);
        ApiManager.getRegisterDeviceService().registerDevice(authHeader, currentAccount.getUserGroup(), macAddress, deviceKey, pendingDeviceName, null, registerDeviceCallback);
    }
}
