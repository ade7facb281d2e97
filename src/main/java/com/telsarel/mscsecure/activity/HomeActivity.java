/*
 * Builds the home screen as a grid of tiles: one per camera in AppState.cameras, then optional
 * alert, split-screen, lock, thermostat and plug tiles. A camera tap runs ReachabilityTask, which
 * probes the camera's local address off the UI thread and then starts a primary or secondary
 * Gateway. Gateway state broadcasts return through stateReceiver, which opens the single or
 * split-screen player or shows an error. While NetworkUtils.isLocal() holds, a 60-second poll
 * started in onResume runs CameraStatusService, and statusReceiver refreshes the tiles on each
 * statusUpdated broadcast. Receiver registration and polling follow the onCreate, onResume,
 * onPause, onDestroy order.
 */
package com.telsarel.mscsecure.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.Flags;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.activity.setup.base.SetupHomeNetworkActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.gateway.Gateway;
import com.telsarel.mscsecure.gateway.GatewayException;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.AppSettings;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.Property;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.model.SupportedDevice;
import com.telsarel.mscsecure.service.BackgroundAudioService;
import com.telsarel.mscsecure.service.CameraStatusService;
import com.telsarel.mscsecure.service.NetworkStateService;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.PermissionUtils;
import com.openhapp.android.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class HomeActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Runs statusPollRunnable on the main thread. onPause removes its callbacks, so polling runs
     * only while the activity is in the foreground.
     */
    final Handler handler = new Handler();

    /**
     * Static, so it outlives this instance. onResume's restart puts an intent extra that onCreate
     * copies here, and onResume clears the flag after using it to delay the first poll by 60
     * seconds.
     */
    public static boolean skipStatusLoop;
    /**
     * Not set in this class. onResume consumes it by requesting RECORD_AUDIO under request code 1
     * and then resetting it to false.
     */
    public static boolean requestAudioPermission;
    /**
     * When true, the next onResume reloads cameras and supported devices and recreates this
     * activity instead of registering receivers or polling.
     */
    public static boolean restartPending = false;
    /**
     * True between onResume and onPause. statusReceiver restarts the activity only while this is
     * true; otherwise it just finishes.
     */
    private boolean resumed;
    private boolean showHome;
    public PopupDialog progressDialog;
    private Message message;
    @InjectView(R.id.noThingsMessage) TextView messageTextView;
    @InjectView(R.id.thingsGridContainer) FlowLayout iconList;
    @InjectView(R.id.propertySelector) Spinner propertySpinner;
    private Integer planType;
    private String firstCameraId, secondCameraId;
    /**
     * splitscreenActive selects which branch of stateReceiver handles gateway states.
     * launchSplitscreen comes from the launching intent.
     */
    private boolean splitscreenActive, launchSplitscreen;
    private boolean useCellularNetwork;
    /**
     * Tracks only stateReceiver, which onPause drops and onResume re-adds. statusReceiver stays
     * registered from onCreate to onDestroy.
     */
    private boolean receiverRegistered;
    /**
     * Set by the property spinner. Only the locks tile reads it; the thermostat and plug tiles use
     * the first loaded property.
     */
    private Property selectedProperty;
    private Integer userType;
    /**
     * Number of camera tiles built in onCreate. statusReceiver compares it with AppState.cameras
     * to choose between updating tiles in place and rebuilding the screen.
     */
    private int addedCameraCount;
    private List<Property> properties = null;
    private final int valueW = 5;
    private final int valueX = 6;
    private final int valueY = 1;

    @Override protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Must run after setContentView so the injector finds the three views, which the rest of
        // onCreate uses immediately.
        ButterKnife.inject(this);

        title = getString(R.string.home_title);

        if (getIntent().getBooleanExtra("skipStatusLoop",false)){
            skipStatusLoop = true;
        }

        showHome = AppState.settings.getShowHome();
        useCellularNetwork = AppState.settings.getUseCellularNetwork();

        launchSplitscreen = getIntent().getBooleanExtra("launchSplitscreen", false);

        // planType is cached here for alertsClickListener and the alert-tile check below.
        planType = account.getPlanType();
        userType = account.getUserType();
        email = account.getUserEmail();

        // In offline mode, the first row of the Application table is written as name:value pairs
        // inside braces to a timestamped file under the app's private files directory. The
        // account's own dump and the first camera's dump follow.
        if (offlineMode) {
            // dump the Application table to the app's private storage
            AppSettings settings = AppState.settings;
            Boolean dump = true;
            settings.openDatabase();
            String out = "{";
            String name;
            Cursor cursor = settings.database.query("Application", null, null, null, null, null, null);
            // Only the first row is read. Types 3 and 1 are Cursor.FIELD_TYPE_STRING and
            // FIELD_TYPE_INTEGER. For a row with name='a' and size=2, the loop builds
            // {name:a,size:2,}. A null column adds only its name and colon; any other type adds
            // name, colon and comma with no value.
            if (cursor != null && cursor.moveToFirst()) {
                for(int i=0; i<cursor.getColumnCount(); i++) {
                    name = cursor.getColumnName(i);
                    out += name + ":";
                    if (cursor.isNull(i)==false) {
                        if(cursor.getType(i)==3) {
                            out += cursor.getString(i);
                        } else if(cursor.getType(i)==1) {
                            out += cursor.getInt(i);
                        }
                        out +=  ",";
                    }
                }
                // The closing brace is added only when a row exists, so an empty table writes just
                // the opening brace.
                out += "}";
            }
            cursor.close();
            settings.databaseHelper.close();
            if (dump) {
                try {
                    File root = getFilesDir();
                    // The millisecond timestamp gives each dump its own file instead of
                    // overwriting an earlier one.
                    name = "DB_Application_" + System.currentTimeMillis() + ".txt";
                    File dir = new File(root, "mscsecure");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, name);
                    try {
                        FileWriter writer = new FileWriter(file);
                        writer.write(out + "\n");
                        writer.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            account.dumpToFile(true);
            if (AppState.cameras.size() > 0) {
                AppState.cameras.get(0).dumpToFile(true);
            }
        }

        if(!NetworkStateService.created) {
            NetworkStateService.created = true;
        }

        // Camera tiles are added first and in AppState.cameras order. statusReceiver relies on
        // this when it maps child index i back to camera i.
        for(int i=0; i<AppState.cameras.size(); i++){

            Camera camera = AppState.cameras.get(i);

            LinearLayout cameraThing = (LinearLayout)getLayoutInflater().inflate(R.layout.home_thing_container, iconList, false);
            TextView label = (TextView) cameraThing.findViewById(R.id.thingLabel);
            ImageView icon = (ImageView)cameraThing.findViewById(R.id.thingTypeIcon);

            label.setText(camera.getName());

            if (!camera.getOnline()){
                label.setTextColor(getResources().getColor(R.color.light_grey));
                // offline icon
                icon.setAlpha(0.3f);
            }

            // Only online tiles are clickable. The view id is set to the camera's list index so
            // cameraClickListener can look the camera up from the tapped view.
            if (camera.getOnline()){
                cameraThing.setOnClickListener(cameraClickListener);
                cameraThing.setId(i);
            }

            iconList.addView(cameraThing);
            addedCameraCount++;

        }

        // Message precedence: privacy mode for user type 3 hides the grid entirely. Otherwise an
        // empty grid shows message 201 instead. Otherwise a Cell network type shows message 151 or
        // 103, depending on the cellular setting, above a still-visible grid.
        if (account.getUserType() == 3 && AppState.settings.getPrivacyMode()) {
            messageTextView.setText(Message.findByCode(1005).getBody());
            iconList.setVisibility(View.GONE);
            messageTextView.setVisibility(View.VISIBLE);
        }
        else if (iconList.getChildCount() == 0) {
            messageTextView.setText(Message.findByCode(201).getBody());
            messageTextView.setVisibility(View.VISIBLE);
            iconList.setVisibility(View.GONE);
        } else if (AppState.primaryStore.networkType.equals("Cell")) {
            if (!useCellularNetwork) {
                messageTextView.setText(Message.findByCode(151).getBody());
            } else if (useCellularNetwork) {
                messageTextView.setText(Message.findByCode(103).getBody());
            }
            messageTextView.setVisibility(View.VISIBLE);
        }

        // The alert tile is left out for user type 3 and for plan type 1.
        if (account.getUserType() != 3 && planType != 1) {
            LinearLayout alertPicker = (LinearLayout)getLayoutInflater().inflate(R.layout.home_alert_container, iconList, false);
            alertPicker.setOnClickListener(alertsClickListener);
            iconList.addView(alertPicker);
        }

        // The split-screen tile is inflated for every user type except 3, but it is added only
        // when there is more than one camera.
        if (account.getUserType() != 3) {
            LinearLayout splitscreenPicker = (LinearLayout)getLayoutInflater().inflate(R.layout.home_splitscreen_container, iconList, false);
            splitscreenPicker.setOnClickListener(splitscreenClickListener);
            if (AppState.cameras.size()>1) {
                iconList.addView(splitscreenPicker);
            }
        }

        // A locked state shows the grid even if the branch above hid it and clears the title. It
        // then adds the lock, thermostat and plug tiles, plus a property selector backed by
        // Property.loadAll.
        if (AppState.isLocked()) {

            iconList.setVisibility(View.VISIBLE);
            title = "";

            LinearLayout locksPicker = (LinearLayout)getLayoutInflater().inflate(R.layout.home_locks_container, iconList, false);
            locksPicker.setOnClickListener(locksClickListener);
            iconList.addView(locksPicker);

            LinearLayout thermostatsPicker = (LinearLayout)getLayoutInflater().inflate(R.layout.home_thermostats_container, iconList, false);
            thermostatsPicker.setOnClickListener(thermostatsClickListener);
            iconList.addView(thermostatsPicker);

            LinearLayout plugsPicker = (LinearLayout)getLayoutInflater().inflate(R.layout.home_plugs_container, iconList, false);
            plugsPicker.setOnClickListener(plugsClickListener);
            iconList.addView(plugsPicker);

            properties = new Property().loadAll(this);

            ArrayAdapter<Property> adapter = new ArrayAdapter<Property>(this, R.layout.property_spinner_item, properties);
            adapter.setDropDownViewResource(R.layout.property_spinner_dropdown_item);

            propertySpinner.setAdapter(adapter);

            propertySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The spinner position indexes straight into properties, the same list the
                    // adapter displays.
                    selectedProperty = properties.get(position);
                }
                public void onNothingSelected(AdapterView<?> parent) {}
            }) ;

            propertySpinner.setVisibility(View.VISIBLE);

        }

        // Shown before each gateway start; stateReceiver hides it and showError dismisses it.
        progressDialog = new ProgressDialog(this);

        // statusUpdated drives the tile refresh. gatewayStateChange carries the gateway state name
        // in its state extra.
        LocalBroadcastManager.getInstance(this)

                .registerReceiver(statusReceiver, new IntentFilter("statusUpdated"));

        LocalBroadcastManager.getInstance(this)

                .registerReceiver(stateReceiver, new IntentFilter("gatewayStateChange"));

        receiverRegistered = true;

        // Handles a split-screen launch request from the intent. With one camera or none, an offer
        // dialog appears. With a cameraId1 extra, the first camera is probed in mode 0, and
        // stateReceiver starts cameraId2 once the primary is READY.
        if (launchSplitscreen) {

            if (AppState.cameras.size() <= 1) {

                message = Message.findByCode(108);
                PopupDialog dlg = new PopupDialog(this, message);
                dlg.setCanceledOnTouchOutside(false);

                String url = ReferenceURL.resolve("shop");
                Intent startShop = new Intent(this, WebViewActivity.class);
                startShop.putExtra("url", url);
                startShop.putExtra("title", getString(R.string.shop_title));

                // The second button opens the shop page through WebViewActivity; the cancel button
                // carries no intent.
                dlg.buttons = new PopupDialog.DialogButton[]{
                        dlg.new DialogButton(getString(R.string.cancel)),
                        dlg.new DialogButton(getString(R.string.shop_title),startShop)};

                dlg.show();

            } else if (getIntent().getStringExtra("cameraId1") != null) {

                firstCameraId = getIntent().getStringExtra("cameraId1");
                secondCameraId = getIntent().getStringExtra("cameraId2");

                if (!isFinishing() && !progressDialog.isShowing()) {
                    progressDialog.show();
                }

                Camera camera = new Camera(this, firstCameraId);
                splitscreenActive = true;
                new ReachabilityTask(camera, 0).execute();

            }

        }

        // Runs after every other setup step, so message 101 is shown whenever the connection mode
        // is NONE or CAMERA, even on top of a split-screen launch.
        if (AppState.primaryStore.connectionMode == ConnectionMode.NONE || AppState.primaryStore.connectionMode == ConnectionMode.CAMERA) {
            Message message = Message.findByCode(101);
            PopupDialog dlg = new PopupDialog(this, message);
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        }

    }

    @Override
    public void onBackPressed(){

        // Back closes the drawer if it is open. Otherwise it leaves through KillApp.
        if (drawerLayout.isDrawerOpen(android.view.Gravity.START)){

            drawerLayout.closeDrawers();

        } else {

            Intent intent = new Intent(this, KillApp.class);
            // NEW_TASK with CLEAR_TASK removes the task's existing activities before KillApp
            // starts, leaving nothing to return to.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        }

    }

    /**
     * Dispatches each gatewayStateChange broadcast on the state name. In both modes PREPARING is
     * ignored, and any name other than READY, FAILED or PREPARING throws IllegalStateException.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();

            String newState = (String)bundle.get("state");

            // In single mode, READY hides the progress dialog and opens VideoPlayerActivity, and
            // FAILED reports the primary gateway's error.
            if (!splitscreenActive) {

                if (newState.equals(Gateway.State.READY.name())) {

                    if (progressDialog.isShowing()) {
                        progressDialog.hide();
                    }
                    Intent intent2player = new Intent(HomeActivity.this, VideoPlayerActivity.class);
                    startActivity(intent2player);

                } else if (newState.equals(Gateway.State.FAILED.name())) {

                    showError(1);

                } else if (newState.equals(Gateway.State.PREPARING.name())) { } else {
                    throw new IllegalStateException("received unexpected state: " + newState + " in single camera mode");
                }

            } else {

                // Split mode chains the two gateways. A READY while GatewayFactory.secondary is
                // absent or not ready starts cameraId2 in mode 1. A later READY, once the
                // secondary reports READY, opens SplitscreenVideoActivity.
                if (newState.equals(Gateway.State.READY.name())) {

                    if (GatewayFactory.secondary != null && GatewayFactory.secondary.state.equals(Gateway.State.READY)) {

                        if (progressDialog.isShowing()) {
                            progressDialog.hide();
                        }
                        Intent intent2split = new Intent(HomeActivity.this, SplitscreenVideoActivity.class);
                        startActivity(intent2split);

                    } else {
                        // launch second gateway
                        Camera camera = new Camera(HomeActivity.this, secondCameraId);
                        new ReachabilityTask(camera, 1).execute();
                    }

                } else if (newState.equals(Gateway.State.FAILED.name())) {

                    // FAILED leaves split mode. The primary is checked first, so when both
                    // gateways failed only the primary's error is shown.
                    splitscreenActive = false;
                    if (GatewayFactory.primary.state.equals(Gateway.State.FAILED)) {
                        showError(1);
                    } else if (GatewayFactory.secondary.state.equals(Gateway.State.FAILED)) {
                        showError(2);
                    }

                } else if (newState.equals(Gateway.State.PREPARING.name())) { } else {
                    throw new IllegalStateException("received unexpected state: " + newState + "in splitscreen mode");
                }
            }
        }
    };

    /**
     * When the camera count has changed, finishes the activity and, if it is in the foreground,
     * starts it again with the same intent so onCreate rebuilds the tiles. With the count
     * unchanged, each camera tile is restyled in place. Online tiles regain full opacity, medium
     * grey text, the click listener and their index id; offline ones lose the listener and fade to
     * 0.3 alpha.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppState.cameras.size() != addedCameraCount) {

                finish();

                if (resumed) {
                    startActivity(getIntent());
                }

            } else {

                for (int i = 0; i < AppState.cameras.size(); i++) {

                    Camera camera = AppState.cameras.get(i);

                    LinearLayout container = (LinearLayout) iconList.getChildAt(i);
                    ImageView icon = (ImageView) container.findViewById(R.id.thingTypeIcon);
                    TextView label = (TextView) container.findViewById(R.id.thingLabel);

                    if (camera.getOnline()) {

                        label.setTextColor(getResources().getColor(R.color.medium_grey));
                        container.setOnClickListener(cameraClickListener);
                        container.setId(i);
                        icon.setAlpha(1f);

                    } else {

                        label.setTextColor(getResources().getColor(R.color.light_grey));
                        container.setOnClickListener(null);
                        // offline icon
                        icon.setAlpha(0.3f);

                    }

                }
            }
        }
    };

    /**
     * Plan types below 2 get the plan offer page; the rest open AlertsPickerActivity. The tile is
     * not added for plan type 1, so the offer branch is reached only by lower values such as 0.
     */
    View.OnClickListener alertsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (planType < 2) {
                Intent startWebview = new Intent(HomeActivity.this, WebViewActivity.class);
                startWebview.putExtra("url", ReferenceURL.resolve("plan_offer"));
                startWebview.putExtra("title", getString(R.string.plan_details_title));
                startActivity(startWebview);
            } else {
                Intent startAlertPicker = new Intent(HomeActivity.this, AlertsPickerActivity.class);
                startActivity(startAlertPicker);
            }
        }
    };

    /**
     * With one camera or none, shows the shop offer and marks the account with setOffer(true).
     * Otherwise only online cameras count: exactly two start split screen directly, more than two
     * open SplitscreenPickerActivity, and fewer than two show the multiview message. Example:
     * three cameras with one offline gives two online and a direct start.
     */
    View.OnClickListener splitscreenClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (AppState.cameras.size() <= 1) {
                message = Message.findByCode(108);
                PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                dlg.setCanceledOnTouchOutside(false);
                String url = ReferenceURL.resolve("shop");
                Intent startShop = new Intent(HomeActivity.this, WebViewActivity.class);
                startShop.putExtra("url", url);
                startShop.putExtra("title", getString(R.string.shop_title));
                dlg.buttons = new PopupDialog.DialogButton[]{
                        dlg.new DialogButton(getString(R.string.cancel)),
                        dlg.new DialogButton(getString(R.string.shop_title), startShop)};
                dlg.show();
                account.setOffer(true);
            } else {
                List<Camera> onlineCameras = new ArrayList<>();
                for(Camera camera : AppState.cameras) {
                    if (camera.getOnline()) {
                        onlineCameras.add(camera);
                    }
                }
                if (onlineCameras.size()==2) {
                    // The ids are kept for stateReceiver, which builds the second Camera from
                    // secondCameraId once the primary is READY.
                    firstCameraId = onlineCameras.get(0).getDeviceId();
                    secondCameraId = onlineCameras.get(1).getDeviceId();
                    if (!isFinishing() && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    splitscreenActive = true;
                    new ReachabilityTask(onlineCameras.get(0),0).execute();
                } else if (onlineCameras.size() > 2) {
                    splitscreenActive = true;
                    Intent startSplitscreenPicker = new Intent(HomeActivity.this, SplitscreenPickerActivity.class);
                    startActivity(startSplitscreenPicker);
                } else {
                    Message message = new Message();
                    message.setTitle(getResources().getString(R.string.multiview_title));
                    message.setBody(getResources().getString(R.string.multiview_body));
                    PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                }
            }
        }
    };

    /**
     * Fills the [locationID] placeholder of the locks URL with the spinner's selected property. It
     * also passes the saved state to WebViewActivity as a Bearer authorization header.
     */
    View.OnClickListener locksClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent startWebview = new Intent(HomeActivity.this, WebViewActivity.class);
            startWebview.putExtra("url",ReferenceURL.resolve("locks")
                    .replace("[locationID]", String.valueOf(selectedProperty.getId())));
            startWebview.putExtra("authHeader", "Bearer " + AppState.savedState);
            startWebview.putExtra("title", getString(R.string.home_locks_label));
            startActivity(startWebview);
        }
    };

    /**
     * Reloads the properties on each tap and uses the first one's id, regardless of the spinner
     * selection. The plugs tile below works the same way with the power_plugs URL.
     */
    View.OnClickListener thermostatsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<Property> props =  new Property().loadAll(HomeActivity.this);
            Intent startWebview = new Intent(HomeActivity.this, WebViewActivity.class);
            startWebview.putExtra("url", ReferenceURL.resolve("thermostats")
                    .replace("[locationID]", String.valueOf(props.get(0).getId())));
            startWebview.putExtra("authHeader", "Bearer " + AppState.savedState);
            startWebview.putExtra("title", getString(R.string.home_thermostats_label));
            startActivity(startWebview);
        }
    };

    View.OnClickListener plugsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            List<Property> props =  new Property().loadAll(HomeActivity.this);
            Intent startWebview = new Intent(HomeActivity.this, WebViewActivity.class);
            startWebview.putExtra("url", ReferenceURL.resolve("power_plugs")
                    .replace("[locationID]", String.valueOf(props.get(0).getId())));
            startWebview.putExtra("authHeader", "Bearer " + AppState.savedState);
            startWebview.putExtra("title", getString(R.string.home_plugs_label));
            startActivity(startWebview);
        }
    };

    /**
     * Proceeds only when NetworkUtils.updateNetworkState returns false. Connection mode NONE then
     * shows message 101, and no Wi-Fi with cellular use disabled shows message 113. Otherwise the
     * progress dialog appears and the tapped camera, found through the view id set to its list
     * index, is probed in primary mode 0.
     */
    View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!NetworkUtils.updateNetworkState(HomeActivity.this)) {
                int id = view.getId();
                if (AppState.primaryStore.connectionMode == ConnectionMode.NONE) {
                    Message message = Message.findByCode(101);
                    PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                } else if (!NetworkUtils.isConnectedToWifi(HomeActivity.this) && !useCellularNetwork) {
                    Message message = Message.findByCode(113);
                    PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                } else {
                    if (!isFinishing() && !progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                    // A tile opens its camera alone, also after the split-screen picker was left unpicked.
                    splitscreenActive = false;
                    new ReachabilityTask(AppState.cameras.get(id), 0).execute();
                }
            }
        }
    };

    /**
     * Probes one camera off the UI thread, then starts a gateway on it in onPostExecute. Mode 0
     * targets the primary gateway and mode 1 the secondary, and the probe result goes to
     * GatewayFactory along with the camera and account.
     */
    public final class ReachabilityTask extends AsyncTask<Void, Void, Boolean> {

        public Camera camera;
        public Integer mode;

        public ReachabilityTask(Camera camera, Integer mode) {
            this.camera = camera;
            this.mode = mode;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return isReachable();
        }

        private Boolean isReachable() {
            try {
                Socket soc = new Socket();
                // A plain TCP connect to the camera's local IP with a 100 ms timeout. The port
                // comes from the system property openhapp.camera.port and defaults to 80. Any
                // IOException, a timeout included, yields false.
                soc.connect(new InetSocketAddress(camera.getLocalIP(), Integer.getInteger("openhapp.camera.port", 80)), 100);
                soc.close();
                return true;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isReachable) {
            super.onPostExecute(isReachable);
            // mode is an Integer, so these comparisons unbox it. Values other than 0 and 1 start
            // nothing.
            if (mode == 0) {
                Gateway gateway = GatewayFactory.obtainPrimary(getApplicationContext(), camera, account, isReachable);
                // An already READY primary is restarted when background audio is running.
                // stateReceiver is unregistered so the stop does not reach the state handling. The
                // UI thread then waits in 20 ms steps until the gateway leaves STOPPING, and the
                // receiver is re-registered before a new primary is obtained and started.
                if (gateway.state.equals(Gateway.State.READY) && BackgroundAudioService.isRunning) {
                    try {
                        LocalBroadcastManager.getInstance(HomeActivity.this)
                                .unregisterReceiver(stateReceiver);
                        gateway.stop();
                    } catch (GatewayException e) {
                        throw new IllegalStateException("unexpected state crash" + e.getMessage());
                    }
                    while (gateway.state.equals(Gateway.State.STOPPING)) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    LocalBroadcastManager.getInstance(HomeActivity.this)
                            .registerReceiver(stateReceiver, new IntentFilter("gatewayStateChange"));
                    gateway = GatewayFactory.obtainPrimary(getApplicationContext(), camera, account, isReachable);
                }
                gateway.start();
            } else if (mode == 1) {
                Gateway gateway = GatewayFactory.obtainSecondary(getApplicationContext(), camera, account, isReachable);
                gateway.start();
            }
        }

    }

    /**
     * Dismisses the progress dialog and turns the chosen gateway's error reason into a dialog; gw
     * 1 reads the primary and gw 2 the secondary. codedError shows the message for the gateway's
     * errorCode, noInternet shows message 144 and responseError shows message 143. Any other
     * reason shows no dialog, and no dialog is shown while the activity is finishing.
     */
    public final void showError(int gw) {

        String reason = null;

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        Gateway gateway = null;
        if (gw == 1) {
            gateway = GatewayFactory.primary;
        } else if (gw == 2) {
            gateway = GatewayFactory.secondary;
        }
        try {
            reason = gateway.getErrorReason();
        } catch (GatewayException e) {
            e.printStackTrace();
        }

        if (reason.equals("codedError")) {
            Message message = Message.findByCode(gateway.errorCode);
            PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
            if (!isFinishing()) {
                dlg.show();
            }
        } else if (reason.equals("noInternet")) {
            Message message = Message.findByCode(144);
            PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
            if (!isFinishing()) {
                dlg.show();
            }
        } else if (reason.equals("responseError")) {
            Message message = Message.findByCode(143);
            PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
            if (!isFinishing()) {
                dlg.show();
            }
        }

    }

    /**
     * Order matters. The audio request runs first, then a pending restart replaces this instance
     * without touching receivers or polling. Otherwise stateReceiver is re-added if onPause
     * removed it, and polling starts only when NetworkUtils.isLocal() is true.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (requestAudioPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            requestAudioPermission = false;
        }

        if (restartPending) {
            restartPending = false;
            Camera.loadAll(this);
            SupportedDevice.reload(this);
            Intent intent = getIntent();
            // The extra makes the recreated instance set the static flag in onCreate, which delays
            // its first poll.
            intent.putExtra("skipStatusLoop", true);
            finish();
            startActivity(intent);
        } else {
            if (!receiverRegistered) {
                LocalBroadcastManager.getInstance(this)

                        .registerReceiver(stateReceiver, new IntentFilter("gatewayStateChange"));
                receiverRegistered = true;
            }

            if (NetworkUtils.isLocal()){
                // Normally the first poll runs at once. After a restart it waits 60 seconds, and
                // the flag is cleared so later resumes poll at once again.
                if (!skipStatusLoop) {
                    handler.post(statusPollRunnable);
                } else {
                    handler.postDelayed(statusPollRunnable, 60000L);
                    skipStatusLoop = false;
                }
            }

        }

        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared first so a status broadcast arriving while paused only finishes the activity
        // instead of restarting it.
        resumed = false;

        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this)

                    .unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }

        // Stops the self-rescheduling poll; onResume posts it again.
        handler.removeCallbacks(statusPollRunnable);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // statusReceiver was registered in onCreate and is removed here, so tiles keep updating
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this)

                .unregisterReceiver(statusReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (account.getUserType() == 1) {
            // Only user type 1 gets the menu with the add action; true is returned either way.
            getMenuInflater().inflate(R.menu.home, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        int id = item.getItemId();

        // With Flags.DISABLED set and no cameras, setup starts unless the network type is Cell,
        // which shows a home-network dialog instead. With cameras, only LOCAL mode starts setup;
        // other modes show message 128 with [application:homeNetworkName] filled from settings
        // when a name is stored. Without the flag, NONE or CAMERA mode shows message 101 and other
        // modes start setup.
        if (id == R.id.action_add) {
            String homeNetworkName = AppState.settings.getHomeNetworkName();
            NetworkUtils.getCurrentSsid(this);
            if (Flags.DISABLED) {
                if (AppState.cameras.size() == 0) {
                    if (AppState.primaryStore.networkType.equals("Cell")) {
                        Message message = new Message();
                        message.setTitle(getResources().getString(R.string.home_network_title));
                        message.setBody(getResources().getString(R.string.home_network_body));
                        PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    } else {
                        startHomeNetworkSetup();
                    }
                } else {
                    if (AppState.primaryStore.connectionMode.equals(ConnectionMode.LOCAL)) { startHomeNetworkSetup(); } else {
                        Message message = Message.findByCode(128);
                        if (homeNetworkName != null) {
                            message.setBody(
                                    message.getBody().replace("[application:homeNetworkName]", homeNetworkName)
                            );
                        }
                        PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    }
                }
            } else {
                if (AppState.primaryStore.connectionMode.equals(ConnectionMode.NONE) || AppState.primaryStore.connectionMode.equals(ConnectionMode.CAMERA)) {
                    Message message = Message.findByCode(101);
                    PopupDialog dlg = new PopupDialog(HomeActivity.this, message);
                    dlg.setCanceledOnTouchOutside(false);
                    dlg.show();
                } else {
                    startHomeNetworkSetup();
                }
            }
            value = true;
        } else value = super.onOptionsItemSelected(item);

        return value;
    }

    /**
     * Turns on file logging first. Setup opens only when both CAMERA and ACCESS_COARSE_LOCATION
     * are held, after sessionExpired from BaseActivity is set. Otherwise both permissions are
     * requested under code 2, and onRequestPermissionsResult continues from there.
     */
    private void startHomeNetworkSetup() {
        AppLog.setFileLoggingEnabled(true);
        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA) &&
                PermissionUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Intent startSetupActivity = new Intent(HomeActivity.this, SetupHomeNetworkActivity.class);
            sessionExpired = true;
            startActivity(startSetupActivity);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean locationGranted = true;

        // Code 1 is the audio request from onResume. Anything but exactly one granted result,
        // including the empty result of a cancelled request, shows message 162.
        if (requestCode==1) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // audio permission was not granted
                Message message = Message.findByCode(162);
                PopupDialog dlg = new PopupDialog(this, message);
                dlg.setCanceledOnTouchOutside(false);
                dlg.show();
            }
        } else if (requestCode==2) {
            // Code 2 requested CAMERA then ACCESS_COARSE_LOCATION, so index 1 holds the location
            // result, and only that result decides whether setup opens.
            if (grantResults.length<2 || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                locationGranted = false;
            }
            if (locationGranted) {
                Intent startSetupActivity = new Intent(this, SetupHomeNetworkActivity.class);
                sessionExpired = true;
                startActivity(startSetupActivity);
            }
        }
    }

    /**
     * Starts CameraStatusService and reschedules itself 60 seconds later from finally. An
     * exception from startService is swallowed and never ends the loop; onPause stops it with
     * removeCallbacks.
     */
    Runnable statusPollRunnable = new Runnable() {
        public void run() {
            try {
                startService(new Intent(HomeActivity.this, CameraStatusService.class));
            } catch (Exception e) {
            } finally {
                handler.postDelayed(this, 60000L);
            }
        }
    };

}
