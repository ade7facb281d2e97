/*
 * Runs setup for one camera model once the phone has joined the camera's own access point. The
 * camera is asked to scan for Wi-Fi, and its text reply is parsed to find the home network's type,
 * encryption and auth codes. The home network name and password are then sent to the camera
 * Base64-encoded. Retrofit callbacks chain these steps and share the parsed lists and codes
 * through the activity's fields, and any failure in the chain goes to onConnectionRetry.
 * onCameraWifiReady starts a background task that looks up the camera's IP by MAC and then
 * registers the account.
 */
package com.telsarel.mscsecure.activity.setup.camera.a8704;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.activity.setup.base.DeviceActivatedActivity;
import com.telsarel.mscsecure.activity.setup.base.PrepareDeviceActivity;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.util.CameraDiscovery;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CameraA8704ActivatedActivity extends DeviceActivatedActivity {

    /**
     * Both outcomes of the set-Wi-Fi request log and move to the confirm screen, so setup
     * continues whether or not the camera replied.
     */
    final class SetRouterCallback implements Callback {
        private SetRouterCallback() {
        }

        @Override
        public final void success(Object obj, Response response) {
                AppLog.logMessage("SetHomeRouter: true");
            CameraA8704ActivatedActivity.this.showConfirmScreen();

        }
        @Override
        public final void failure(RetrofitError retrofitError) {
                AppLog.logMessage("SetHomeRouter: true");
            CameraA8704ActivatedActivity.this.showConfirmScreen();
        }
    }

    /**
     * First step of the scan chain. A reply containing "ok" means the scan was accepted, and only
     * then is the result fetched with the same user name and key. Any other reply, or a transport
     * error, retries the connection.
     */
    public final class WifiScanCallback implements Callback {
        @Override
        public final void success(Object obj, Response response) {
            String reply = (String) obj;
            if (reply != null && reply.contains("ok")) {
                ApiManager.getCameraClientNetworkServiceApx().cameraWifiScanResult(CameraA8704ActivatedActivity.this.setupData.getHttpUserName(), CameraA8704ActivatedActivity.this.setupData.getKey(), CameraA8704ActivatedActivity.this.wscanResultCallback);
            } else {
                CameraA8704ActivatedActivity.this.onConnectionRetry();
            }
        }

        @Override
        public final void failure(RetrofitError retrofitError) {
            CameraA8704ActivatedActivity.this.onConnectionRetry();
        }
    }

    /**
     * Parses the scan result into four parallel lists, where equal indexes describe the same
     * network, then picks the entry whose SSID matches the home network.
     */
    private final class WifiScanResultCallback implements Callback {
        private WifiScanResultCallback() {
        }

        @Override
        public final void success(Object obj, Response response) {
            String reply = (String) obj;
            try {
                if (reply != null) {
                    // The camera answers with "var key[index]=value;" statements
                    String[] entries = reply.replace("var ", "").replace("\n", "").split(";");
                    int length = entries.length;
                    for (int i = 0; i < length; i++) {
                        // An entry splits only when its bracket index equals (i - 7) / 4 with
                        // Java's truncating division. For example, i = 4 through 10 must carry [0]
                        // and i = 11 through 14 must carry [1], while i = 0 to 3 look for [-1].
                        String[] pair = entries[i].split("\\[" + ((i - 7) / 4) + "\\]=");
                        // A one-piece split means the entry had no matching index marker, so it is
                        // skipped.
                        if (!(pair == null || pair.length == 1)) {
                            if (pair[0].equals(keyNetworkType)) {
                                networkTypes.add(pair[1]);
                            } else if (pair[0].equals(keyEncryptionType)) {
                                encryptionTypes.add(pair[1]);
                            } else if (pair[0].equals(keyAuthMode)) {
                                authModes.add(pair[1]);
                            } else if (pair[0].equals(keySsid)) {
                                ssids.add(pair[1]);
                            }
                        }
                    }
                } else {
                    onConnectionRetry();
                    return;
                }
            } catch (Exception e) {
                onConnectionRetry();
                e.printStackTrace();
                return;
            }
            boolean found = false;
            int index = 0;

            // The lists are fields and are not cleared here, so entries from an earlier scan stay
            // ahead of newer ones, and the first match by index wins. The three codes are read
            // from the same index of the other lists.
            while (index < ssids.size()) {
                String ssid = ssids.get(index);
                // SSIDs are reported in quotes
                if (ssid.substring(1, ssid.length() - 1).equals(networkName)) {
                    found = true;
                    networkType = Integer.parseInt(networkTypes.get(index));
                    encryptionType = Integer.parseInt(encryptionTypes.get(index));
                    authMode = Integer.parseInt(authModes.get(index));
                    break;
                }
                index++;
            }
            if (found) {
                addStatus(2, getString(R.string.finding) + setupData.getNetworkName() + getString(R.string.success));
                addStatus(3, getString(R.string.passing_wifi_password_to_device));
                Handler handler = new Handler();
                // The Wi-Fi settings are sent five seconds after the status lines appear, on the
                // thread that runs this callback, where the Handler was created.
                handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        // Base64.DEFAULT ends each encoded value with a line break.
                        ApiManager.getCameraClientNetworkServiceApx()
                                .setCameraWifi(1, networkType, encryptionType, authMode, wifiChannel, Base64.encodeToString(networkName.getBytes(), Base64.DEFAULT), Base64.encodeToString(networkPassword.getBytes(), Base64.DEFAULT), wifiFlag, setupData.getHttpUserName(), setupData.getKey(), setRouterCallback);
                    }
                }, 5000);
                return;
            }
            // No SSID matched the home network name, so setup falls back to the retry path.
            onConnectionRetry();
        }

        @Override
        public final void failure(RetrofitError retrofitError) {
            AppLog.logMessage("SiteSurvey: false");
            onConnectionRetry();
        }
    }


    /**
     * Looks up the camera's IP by MAC in the background. It also accepts a local IP that is set
     * elsewhere while it waits.
     */
    private final class FindIpTask extends AsyncTask<String, String, String> {
        private FindIpTask() {
        }

        @Override
        protected final String doInBackground(String... macs) {
            String mac = macs[0];
            // Reset to the sentinel first, so that a value stored during the wait loop can be told
            // apart below.
            setupData.setLocalIP("NOT_FOUND");
            int i = 0;
            // Runs up to four lookups with 15 s sleeps between them but not after the last, so a
            // full miss waits about 45 s plus lookup time.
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
         * Runs on the UI thread with either a real IP or the sentinel; only a real IP is stored
         * and leads to account registration.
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
     * Variable names used in the scan reply, matched against the text that comes before the
     * bracketed index.
     */
    private final String keyNetworkType = "ret_wscan_nettype";
    private final String keyEncryptionType = "ret_wscan_enctype";
    private final String keyAuthMode = "ret_wscan_authmode";
    private final String keySsid = "ret_wscan_ssid";

    /**
     * Codes of the matched home network, filled by WifiScanResultCallback and passed to
     * setCameraWifi together with wifiChannel and wifiFlag.
     */
    int networkType = 0;
    int encryptionType = 0;
    int authMode = 0;
    int wifiChannel = 1;
    int wifiFlag = 0;

    /**
     * One list per key, in the order the scan reply lists its entries.
     */
    private ArrayList<String> networkTypes = new ArrayList();
    private ArrayList<String> encryptionTypes = new ArrayList();
    private ArrayList<String> authModes = new ArrayList();
    private ArrayList<String> ssids = new ArrayList();

    /**
     * Each callback is created once per activity and reused for every request.
     */
    private WifiScanResultCallback wscanResultCallback = new WifiScanResultCallback();
    private WifiScanCallback wscanCallback = new WifiScanCallback();
    SetRouterCallback setRouterCallback = new SetRouterCallback();

    @Override
    public final void startSetup() {
        String networkName = this.setupData.getNetworkName();
        String mac = this.setupData.getMac();
        Crashlytics.log("CameraA8704ActHomeNetwork: " + networkName);
        AppLog.logEntry(this.account.getUserGroup(), "HomeNetwork: " + networkName);
        NetworkUtils.connectWifi(this, "Msc-" + mac.substring(6, 12), "12345678", "WPA");
    }

    @Override
    public final void startDeviceSearch() {
        // Starts the scan chain; the reply goes to WifiScanCallback.
        ApiManager.getCameraClientNetworkServiceApx().cameraWifiScan(this.setupData.getHttpUserName(), this.setupData.getKey(), this.wscanCallback);
    }

    @Override
    public final void onCameraWifiReady() {
        // doInBackground reads only the first element of this array.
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
        // On API 23 and later, binding to null releases any per-network binding, so traffic
        // follows the default network before the phone reconnects to the saved one.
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
