/*
 * Runs setup for a second camera model once the phone has joined the camera's access point. The
 * camera is asked for the Wi-Fi networks it can see, and the home network is found by exact name.
 * Its name, password and that network's iestat value are sent to the camera as a hand-built JSON
 * string. SiteSurveyCallback and SetRouterCallback chain through the activity's fields, and
 * failures go to onConnectionRetry. onCameraWifiReady starts a background task that looks up the
 * camera's IP by MAC for up to four attempts and then registers the account.
 */
package com.telsarel.mscsecure.activity.setup.camera.h210;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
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
import com.telsarel.mscsecure.util.CameraDiscovery;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraH210ActivatedActivity extends DeviceActivatedActivity {

    /**
     * Both outcomes of the connect request log and move to the confirm screen.
     */
    final class SetRouterCallback implements Callback {
        private SetRouterCallback() {
        }

        @Override
        public final void success(Object obj, Response response) {
                AppLog.logMessage("SetHomeRouter: true");
            CameraH210ActivatedActivity.this.showConfirmScreen();

        }
        @Override
        public final void failure(RetrofitError retrofitError) {
                AppLog.logMessage("SetHomeRouter: true");
            CameraH210ActivatedActivity.this.showConfirmScreen();
        }
    }

    /**
     * Searches the camera's survey list for the first network whose name equals networkName
     * exactly, and keeps its iestat for the connect request.
     */
    private final class SiteSurveyCallback implements Callback {
        private SiteSurveyCallback() {
        }
        @Override
        public final void success(Object obj, Response response) {
            boolean found = false;
            List list = (List) obj;
            int i = 0;

            while (i < list.size()) {
                if (((WifiNetwork) list.get(i)).name.equals(networkName)) {
                    homeNetworkIestat = ((WifiNetwork) list.get(i)).iestat;
                    // Quotes and braces are removed and colons become equals signs, so
                    // {"name":"Home"} is logged as name=Home.
                    AppLog.logMessage("SiteSurvey: " + ((WifiNetwork) list.get(i)).printDebug().replaceAll("\"", "").replaceAll("\\{", "").replaceAll("\\}", "").replaceAll(":", "="));
                    found = true;
                    break;
                }
                i++;
            }
            if (found) {
                addStatus(2, getString(R.string.finding) + " " + setupData.getNetworkName() + getString(R.string.success));
                addStatus(3, getString(R.string.passing_wifi_password_to_device));
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Backslashes are escaped before quotes, so the backslashes added for
                        // quotes are not doubled. A password a"b\c becomes a\"b\\c inside the
                        // JSON.
                        ApiManager.getCameraH210ClientNetworkService().setCameraH210ClientNetwork("webwifi", "connect", setupData.getHttpUserName(), setupData.getKey(), "{\"name\":\"" + networkName.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"passwd\":\"" + networkPassword.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"iestat\":\"" + homeNetworkIestat + "\"}", setRouterCallback);
                    }
                }, 5000);
            } else {
                // The home network is not in the survey list, so setup falls back to the retry
                // path.
                onConnectionRetry();
            }
        }

        @Override
        public final void failure(RetrofitError retrofitError) {
            AppLog.logMessage("SiteSurvey: false");
            onConnectionRetry();
        }
    }

    /**
     * Looks up the camera's IP by MAC up to four times, 15 s apart. It also accepts a local IP
     * that is set elsewhere while it waits.
     */
    private final class FindIpTask extends AsyncTask<String, String, String> {
        private FindIpTask() {
        }

        @Override
        protected final String doInBackground(String... macs) {
            String mac = macs[0];
            setupData.setLocalIP("NOT_FOUND");
            int i = 0;
            while (i < 4) {
                String findIpByMac = CameraDiscovery.findIpByMac(mac);
                if (!findIpByMac.equals("NOT_FOUND")) {
                    return findIpByMac;
                }
                if (setupData.getLocalIP().equals("NOT_FOUND")) {
                    // checkDeviceOnline runs once, during the second attempt.
                    if (i == 1) {
                        checkDeviceOnline();
                    }
                    // The status update is posted through handler rather than run directly on this
                    // background thread.
                    handler.post(new StatusRunnable(i));
                    i++;
                    if (i != 4) {
                        try {
                            Thread.sleep(15000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    return setupData.getLocalIP();
                }
            }
            return "NOT_FOUND";
        }

        /**
         * Runs on the UI thread; only a real IP is stored and leads to account registration.
         */
        @Override
        protected final void onPostExecute(String ip) {
            if (ip.equals("NOT_FOUND")) {
                openCloseAddDevice();
                return;
            }
            setupData.setLocalIP(ip);
            registerAccount();
        }

        // Shows which search attempt is running
        private final class StatusRunnable implements Runnable {
            int attempt;

            StatusRunnable(int attempt) {
                this.attempt = attempt;
            }

            @Override
            public final void run() {
                addStatus(4, getString(R.string.finding_camera_attempt) + (attempt + 1));
            }
        }
    }


    /**
     * Both callbacks are created once per activity and reused for every request.
     */
    SetRouterCallback setRouterCallback = new SetRouterCallback();
    private SiteSurveyCallback siteSurveyCallback = new SiteSurveyCallback();

    @Override
    public final void startSetup() {
        String networkName = this.setupData.getNetworkName();
        String mac = this.setupData.getMac();
        Crashlytics.log("CameraH210ActHomeNetwork: " + networkName);
        AppLog.logEntry(this.account.getUserGroup(), "HomeNetwork: " + networkName);
        // Example: MAC AABBCCDDEEFF gives Msc-DDEEFF. The MAC needs at least 12 characters, or
        // substring throws.
        String accessPointName = "Msc-" + mac.substring(6, 12);
        // Runs before joining the camera's access point, which this model joins through
        // connectWifiSecured.
        NetworkUtils.saveOriginalPriority(this);
        NetworkUtils.connectWifiSecured(this, accessPointName, "12345678", "WPA");
    }

    @Override
    public final void startDeviceSearch() {
        // Requests the survey list with the "webwifi" and "list" arguments; the reply goes to
        // SiteSurveyCallback.
        ApiManager.getCameraH210ClientNetworkService().cameraH210WifiSurvey("webwifi", "list", this.setupData.getHttpUserName(), this.setupData.getKey(), this.siteSurveyCallback);
    }

    @Override
    public final void onCameraWifiReady() {
        new FindIpTask().execute(new String[]{this.setupData.getMac()});
    }

    @Override
    public final void onRegisterRetry() {
        // Clears all setup state and returns to the home screen, without retrying registration
        // here.
        SetupData.reset();
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    @Override
    public final void onConnectionRetry() {
        // On API 23 and later, binding to null releases any per-network binding before the phone
        // reconnects to the saved network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).bindProcessToNetwork(null);
        }
        NetworkUtils.connectToSavedNetwork(this.context, this.networkName);
        // In camera connection mode the retry ends with the success dialog; in any other mode
        // openCloseAddDevice is called.
        if (AppState.primaryStore.mode == ConnectionMode.CAMERA) {
            NetworkUtils.updateNetworkState(this.context);
            this.successDialog.show();
            return;
        }
        openCloseAddDevice();
    }

    @Override
    public final void handleBack() {
        // Back always returns to the device preparation screen and closes this one.
        startActivity(new Intent(this, PrepareDeviceActivity.class));
        finish();
    }
}
