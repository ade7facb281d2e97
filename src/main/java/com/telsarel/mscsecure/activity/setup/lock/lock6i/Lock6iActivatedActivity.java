/*
 * Runs the home-network step of lock setup inside the base setup wizard. startDeviceSearch asks
 * the device for the WiFi networks it can see, and SurveyCallback looks for the chosen network
 * among them. When it is found, SurveyCallback waits 5 seconds and then sends the network name,
 * password and iestat value to the device; ConnectCallback handles the reply. When the network is
 * not found or the survey fails, onConnectionRetry rejoins the saved network and checks the device
 * connection. The fields it uses (networkName, networkPassword, homeNetworkIestat, setupData,
 * handler) are inherited and shared across these callbacks.
 */
package com.telsarel.mscsecure.activity.setup.lock.lock6i;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.activity.setup.base.DeviceActivatedActivity;
import com.telsarel.mscsecure.activity.setup.base.PrepareDeviceActivity;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.model.WifiNetwork;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Featuring:
 * Device Search
 * Network Pass
 * Device Connection
 */
public class Lock6iActivatedActivity extends DeviceActivatedActivity {

    /**
     * Matches the device's survey list against networkName with an exact, case-sensitive equals
     * and stops at the first match, so the iestat of that entry is what gets sent to the device.
     */
    private final class SurveyCallback implements Callback<List<WifiNetwork>> {
        @Override
        public final void success(List<WifiNetwork> wifiNetworks, Response response) {
            boolean found = false;

            // An empty list leaves found false, which leads to onConnectionRetry; a null list
            // would throw here.
            for (int i = 0; i < wifiNetworks.size(); i++) {
                if (wifiNetworks.get(i).name.equals(networkName)) {
                    homeNetworkIestat = wifiNetworks.get(i).iestat;
                    // Strips quotes and braces and turns colons into '=', so a debug string like
                    // {"name":"x"} is logged as name=x.
                    AppLog.logMessage("SiteSurvey: " + wifiNetworks.get(i).printDebug().replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(":", "="));
                    found = true;
                    break;
                }
            }

            if (found) {
                addStatus(2, "Finding " + setupData.getNetworkName() + " Success");
                addStatus(3, "Passing WiFi Password to Device");

                // Both step-3 status lines are added at once, before the delayed send actually
                // happens.
                addStatus(3, "Device Connection in Progress");

                // Send the network credentials to the device after a delay
                new android.os.Handler().postDelayed(new Runnable() {
                    public final void run() {
                        // The delayed task reads networkName, networkPassword and homeNetworkIestat
                        // when it runs, 5000 ms after scheduling, not when it is posted.
                        final String payload = "{\"name\":\"" + networkName.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"passwd\":\"" +
                                networkPassword.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"iestat\":\"" + homeNetworkIestat + "\"}";

                        // The payload escapes backslashes before quotes; for a password my"pw this
                        // gives my\"pw, while the reverse order would double the inserted
                        // backslash and end the JSON string early; iestat is inserted unescaped.
                        ApiManager.getLock6iClientNetworkService().setLock6iClientNetwork("webwifi", "connect",
                                setupData.getHttpUserName(), setupData.getKey(), payload, connectCallback);
                    }
                }, 5000);

            } else {
                // Network not in the survey: fall back to reconnecting the phone and checking the
                // device.
                onConnectionRetry();
            }
        }

        @Override
        public final void failure(RetrofitError error) {
            AppLog.logMessage("SiteSurvey: false");

            onConnectionRetry();
        }
    }

    /**
     * One instance serves every survey request, so repeated searches share it.
     */
    private Lock6iActivatedActivity.SurveyCallback surveyCallback = new Lock6iActivatedActivity.SurveyCallback();

    /**
     * Uses the raw Callback type and ignores the response body; only success or failure decides
     * the next step.
     */
    final class ConnectCallback implements Callback {
        @Override
        public final void success(Object obj, Response response) {
            ensureCameraConnected();
        }

        @Override
        public final void failure(RetrofitError error) {
            checkDeviceConnection();
        }
    }

    /**
     * Passed to the delayed connect request scheduled in SurveyCallback.
     */
    ConnectCallback connectCallback = new ConnectCallback();

    @Override
    public final void onCameraWifiReady() {

        // Status and congrats screen updates are posted through handler, so they run on that
        // handler's thread and not on the caller's.
        handler.post(new Runnable() {
            @Override
            public final void run() {
                addStatusHighlighted(5, "Device Connection Success");
                showCongratsScreen();
            }
        });
    }

    //================================================================
    // Setup Wizard
    //================================================================

    @Override
    public final void onRegisterRetry() {

        // Clears the collected setup data before going home, so a new registration starts empty;
        // finish removes this screen from the back stack.
        SetupData.reset();

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public final void handleBack() {
        // Back returns to the device-preparation step instead of popping the activity stack.
        Intent intent = new Intent(this, PrepareDeviceActivity.class);
        startActivity(intent);
        finish();
    }

    //================================================================
    // Setup Steps
    //================================================================

    @Override
    public final void startSetup() {

        // This local shadows the networkName field and is only used for logging.
        String networkName = setupData.getNetworkName();
        setupData.getMac();

        Crashlytics.log("Lock6iActHomeNetwork: " + networkName);
        AppLog.logEntry(currentAccount.getUserGroup(), "HomeNetwork: " + networkName);
    }

    /*
        Device Search
     */
    @Override
    public final void startDeviceSearch() {
        // Survey results go to surveyCallback, which continues the flow.
        ApiManager.getLock6iClientNetworkService().lock6iWifiSurvey("webwifi", "list",
                setupData.getHttpUserName(), setupData.getKey(), surveyCallback);
    }

    /*
        Device Connection
     */
    @Override
    public final void onConnectionRetry() {
        // On Marshmallow and above, release the process network binding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // bindProcessToNetwork(null) clears any network the process was bound to, so traffic
            // follows the default network again before the saved network is rejoined.
            ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
            connectivityManager.bindProcessToNetwork(null);
        }

        NetworkUtils.connectToSavedNetwork(context, networkName);

        // Runs right after asking to reconnect, without waiting for the connection to come up.
        checkDeviceConnection();
    }

    /**
     * In camera mode the success dialog shows after a network state refresh; otherwise the flow
     * leaves through openCloseAddDevice.
     */
    public final void checkDeviceConnection() {
        // In camera mode the network state is refreshed and successDialog shown; in any other mode
        // the flow goes to openCloseAddDevice.
        if (AppState.primaryStore.mode == ConnectionMode.CAMERA) {
            NetworkUtils.updateNetworkState(context);
            successDialog.show();
            return;
        }
        openCloseAddDevice();
    }
}
