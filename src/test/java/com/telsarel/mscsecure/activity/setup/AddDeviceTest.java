/*
 * End-to-end Robolectric tests of adding a device from Home's add menu. Each goes through the home
 * network and its password, property, device type and unit, a QR scan or a typed MAC and key,
 * naming, /createDevice/ and the activation screen, then back to Home, checking StandIns.server
 * and StandIns.device. The helpers play the user and the phone. logIn puts the phone on a saved,
 * scanned Wi-Fi network and logs in; toQrInfo and scan walk the wizard; confirm answers the
 * connection question. await keeps calling phone(), so the shadowed WifiManager's connection
 * follows whichever network the app last enabled while activation switches networks. setUp and
 * tearDown reset the static flags, SetupData and the system properties the app reads for the
 * camera picture and the discovery address, so every test starts from the same values.
 */
package com.telsarel.mscsecure.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.openhapp.android.R;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.activity.BaseActivity;
import com.telsarel.mscsecure.activity.HomeActivity;
import com.telsarel.mscsecure.activity.setup.base.CaptureActivity;
import com.telsarel.mscsecure.activity.setup.base.PrepareDeviceActivity;
import com.telsarel.mscsecure.activity.setup.base.SelectCameraUnitActivity;
import com.telsarel.mscsecure.activity.setup.base.SelectDeviceActivity;
import com.telsarel.mscsecure.activity.setup.base.SelectLockUnitActivity;
import com.telsarel.mscsecure.activity.setup.base.SelectPropertyActivity;
import com.telsarel.mscsecure.activity.setup.base.SetupHomeNetworkActivity;
import com.telsarel.mscsecure.activity.setup.base.SetupQrInfoActivity;
import com.telsarel.mscsecure.activity.setup.camera.h210.CameraH210ActivatedActivity;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.activity.setup.lock.lock6i.Lock6iActivatedActivity;
import com.telsarel.mscsecure.activity.setup.camera.a8704.CameraA8704ActivatedActivity;
import com.telsarel.mscsecure.activity.setup.base.CloseAddDeviceActivity;
import com.telsarel.mscsecure.activity.setup.base.MacEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Job 15: adding a device from Home's add menu, against the stand-in server and device. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    // a home password may hold a quote and a backslash
    private static final String WIFI_PASSWORD = "home\"pass\\1";

    private Application app;
    /**
     * The shadowed WifiManager. Tests add and enable networks on it and set the connection the app
     * reads.
     */
    private WifiManager wifi;

    @Before
    public void setUp() {
        StandIns.start();
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Static flags outlive a single test, so they are cleared both here and in tearDown.
        HomeActivity.restartPending = false;
        BaseActivity.sessionExpired = false;
        SetupData.reset();
        System.clearProperty("openhapp.camera.image");
    }

    @After
    public void tearDown() {
        // Returns the device to StandIns.MAC and StandIns.KEY, because each test's logIn gives it
        // another unit.
        StandIns.device.setUnit(StandIns.MAC, StandIns.KEY);
        System.clearProperty("openhapp.camera.image");
        // Restores the discovery address that the A8704 test changes to 127.0.0.2.
        System.setProperty("openhapp.discovery.address", "127.0.0.1");
        HomeActivity.restartPending = false;
        BaseActivity.sessionExpired = false;
    }

    @Test
    public void h210CameraByQrCodeIsAddedAndShownOnHome() throws Exception {
        String mac = "A1B2C3000210", key = "QWERTYUIOPAS";
        HomeActivity home = logIn("addh210@t.test", mac, key, StandIns.HOME_SSID);
        SetupQrInfoActivity info = toQrInfo(home, false, app.getString(R.string.choose_camera_unitType_z10));
        // The picture holds the MAC and key in lower case behind "ppp" prefixes. /createDevice/
        // must receive the key in upper case.
        System.setProperty("openhapp.camera.image", qrPicture("ppp" + mac.toLowerCase() + ",ppp" + key.toLowerCase()));
        PrepareDeviceActivity prepare = scan(info, "Porch");
        assertEquals(key, StandIns.server.lastRequest("/createDevice/").get("key"));
        // The z10 tile sends unitType 5 and later leads to the H210 activation screen.
        assertEquals("5", StandIns.server.lastRequest("/createDevice/").get("unitType"));
        prepare.findViewById(R.id.qr_next_button).performClick();
        CameraH210ActivatedActivity act = StandIns.next(prepare, CameraH210ActivatedActivity.class);
        confirm(act);
        // The device was told to join the home SSID with the password typed in toQrInfo, with its
        // quote and backslash intact.
        assertEquals(StandIns.HOME_SSID + "/" + WIFI_PASSWORD, StandIns.device.lastJoin());
        // Waits up to 30 s while phone() follows the app's network switches.
        await(() -> act.findViewById(R.id.congrats_contents).getVisibility() == View.VISIBLE, 30);
        assertEquals("Porch", StandIns.server.getDeviceName(mac));
        assertEquals(StandIns.server.getUserGroup("addh210@t.test"), StandIns.server.getDeviceGroup(mac));
        // The Camera built from the activity and the server's device ID must read the name given
        // in the prompt.
        assertEquals("Porch", new Camera(act, StandIns.server.getDeviceID(mac)).getName());
        assertTrue(StandIns.server.requestLog().contains("POST /connect2"));
        assertTrue(home(act).contains("Porch"));
    }

    @Test
    public void a8704ByTypedMacAndKeyJoinsTheSecondScannedNetworkAndIsFoundThroughTheCloud() throws Exception {
        String mac = "A1B2C3008704", key = "ASDFGHJKLZXC";
        HomeActivity home = logIn("adda8704@t.test", mac, key, "Neighbour-2G");
        SetupQrInfoActivity info = toQrInfo(home, false, app.getString(R.string.choose_camera_unittype_a8704));
        info.findViewById(R.id.next_button).performClick();
        CaptureActivity capture = StandIns.next(info, CaptureActivity.class);
        // no code in sight: after 20 s the MAC and key are typed instead
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        MacEntryActivity entry = StandIns.next(capture, MacEntryActivity.class);
        ((EditText) entry.findViewById(R.id.macField)).setText("a1b2c3oo87o4");
        ((EditText) entry.findViewById(R.id.keyField)).setText(key.toLowerCase());
        // "a1b2c3oo87o4" has the letter o in place of three zeros. It must reach /createDevice/ as
        // A1B2C3008704, which the assertion below checks.
        entry.findViewById(R.id.mac_entry_next_button).performClick();
        nameDialog("Garden");
        // Polled because the name goes to the server before the next screen starts.
        StandIns.waitFor(() -> shadowOf(entry).peekNextStartedActivity() != null);
        assertEquals(mac, StandIns.server.lastRequest("/createDevice/").get("mac"));
        assertEquals(key, StandIns.server.lastRequest("/createDevice/").get("key"));
        PrepareDeviceActivity prepare = StandIns.next(entry, PrepareDeviceActivity.class);
        prepare.findViewById(R.id.qr_next_button).performClick();
        CameraA8704ActivatedActivity act = StandIns.next(prepare, CameraA8704ActivatedActivity.class);
        // this LAN does not carry the discovery request: the camera is found through the cloud
        System.setProperty("openhapp.discovery.address", "127.0.0.2");
        confirm(act);
        // the scan lists the network second: its types are sent, its name and password Base64-encoded
        assertEquals("Neighbour-2G/" + WIFI_PASSWORD, StandIns.device.lastJoin());
        // The parameters are matched with & on both sides, so both must appear between other query
        // parameters of that GET.
        assertTrue(last(StandIns.device.requests(), "/cgi-bin/set_wifi.cgi").contains("&enc_type=3&auth_mode=2&"));
        // on the home network the camera reports itself to the cloud
        StandIns.server.deviceOnline(mac, "127.0.0.1");
        await(() -> act.findViewById(R.id.congrats_contents).getVisibility() == View.VISIBLE, 60);
        assertTrue(StandIns.server.requestLog().contains("GET /deviceOnline"));
        assertEquals(StandIns.server.getUserGroup("adda8704@t.test"), StandIns.server.getDeviceGroup(mac));
        assertTrue(home(act).contains("Garden"));
    }

    @Test
    public void lock6iJoinedByTheUserGetsTheHomeNetworkAndLeadsHome() throws Exception {
        String mac = "A1B2C30006A1", serial = "LOCK6I123456789";
        HomeActivity home = logIn("addlock@t.test", mac, serial, StandIns.HOME_SSID);
        // Passing true picks the Locks tile; "6i" is matched against the tile text as it stands.
        SetupQrInfoActivity info = toQrInfo(home, true, "6i");
        System.setProperty("openhapp.camera.image", qrPicture("ppp" + mac + ",ppp" + serial));
        PrepareDeviceActivity prepare = scan(info, "Front door");
        // The lock path sends deviceType 3 to /createDevice/.
        assertEquals("3", StandIns.server.lastRequest("/createDevice/").get("deviceType"));
        prepare.findViewById(R.id.qr_next_button).performClick();
        Lock6iActivatedActivity act = StandIns.next(prepare, Lock6iActivatedActivity.class);
        // the user puts the phone on the lock's access point
        WifiConfiguration ap = new WifiConfiguration();
        // Quoted the way WifiConfiguration holds an SSID; phone() strips the quotes before
        // joining.
        ap.SSID = "\"Msc-0006A1\"";
        wifi.enableNetwork(wifi.addNetwork(ap), true);
        await(() -> act.findViewById(R.id.congrats_contents).getVisibility() == View.VISIBLE, 60);
        assertEquals(StandIns.HOME_SSID + "/" + WIFI_PASSWORD, StandIns.device.lastJoin());
        // Once the lock has the home network, the phone is back on the home SSID.
        assertEquals(StandIns.HOME_SSID, NetworkUtils.getCurrentSsid(act));
        act.findViewById(R.id.congrats_button).performClick();
        StandIns.next(act, HomeActivity.class);
    }

    @Test
    public void aHomeNetworkTheCameraCannotSeeEndsAtCloseAddDevice() throws Exception {
        String mac = "A1B2C3000404", key = "ZXCVBNMASDFG";
        // "Cafe" is the phone's saved and scanned network, so it becomes the home network chosen
        // in toQrInfo.
        HomeActivity home = logIn("addfail@t.test", mac, key, "Cafe");
        SetupQrInfoActivity info = toQrInfo(home, false, app.getString(R.string.choose_camera_unitType_z10));
        System.setProperty("openhapp.camera.image", qrPicture("ppp" + mac + ",ppp" + key));
        PrepareDeviceActivity prepare = scan(info, "Attic");
        prepare.findViewById(R.id.qr_next_button).performClick();
        CameraH210ActivatedActivity act = StandIns.next(prepare, CameraH210ActivatedActivity.class);
        // the survey has no "Cafe": the phone goes back to it, and OK leads out (once off the access point)
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Message.findByCode(126).getTitle()), 60);
        // Presses OK on the network prompt until the screen starts another activity, for up to 15
        // s. Returning false lets the polling call this again.
        await(() -> {
            if (shadowOf(act).peekNextStartedActivity() != null) return true;
            ShadowDialog.getLatestDialog().findViewById(0).performClick();
            return false;
        }, 15);
        // The device was never given a network to join.
        assertEquals(null, StandIns.device.lastJoin());
        CloseAddDeviceActivity close = StandIns.next(act, CloseAddDeviceActivity.class);
        // CloseAddDeviceActivity opens with message 199. The dialog is confirmed before the close
        // button is pressed.
        assertTrue(StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Message.findByCode(199).getTitle()));
        ShadowDialog.getLatestDialog().findViewById(0).performClick();
        close.findViewById(R.id.close_add_camera_button).performClick();
        StandIns.waitFor(() -> shadowOf(close).peekNextStartedActivity() != null);
        StandIns.next(close, HomeActivity.class);
        // The server holds no group for the MAC afterwards.
        assertEquals(null, StandIns.server.getDeviceGroup(mac));
    }

    @Test
    public void aCameraOfAnotherAccountShowsItsMessageAndGoesHome() throws Exception {
        String mac = "A1B2C3001023", key = "POIUYTREWQLK";
        StandIns.server.addUser("owner1023@t.test", "secret1", "Bo", "Ng");
        // The MAC is registered to owner1023 under the name "Theirs" before this user tries to add
        // it.
        StandIns.server.addDevice("owner1023@t.test", mac, key, "Theirs", 1, 5, "127.0.0.1", true);
        HomeActivity home = logIn("add1023@t.test", mac, key, StandIns.HOME_SSID);
        SetupQrInfoActivity info = toQrInfo(home, false, app.getString(R.string.choose_camera_unitType_z10));
        System.setProperty("openhapp.camera.image", qrPicture("ppp" + mac + ",ppp" + key));
        PrepareDeviceActivity prepare = scan(info, "Mine");
        prepare.findViewById(R.id.qr_next_button).performClick();
        CameraH210ActivatedActivity act = StandIns.next(prepare, CameraH210ActivatedActivity.class);
        confirm(act);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(Message.findByCode(1023).getBody()), 30);
        // Dismissing the dialog and idling the main looper lets the screen react to the dismissal
        // and start Home.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        StandIns.next(act, HomeActivity.class);
        assertEquals("Theirs", StandIns.server.getDeviceName(mac));
        // Neither the server's name nor the app's camera list is changed by the refused attempt.
        for (Camera c : AppState.cameras) assertTrue(!mac.equals(c.getMacAddress()));
    }

    // ------------------------------------------------------------------ the user's and the phone's part

    /** The phone on the given Wi-Fi (saved, in its scan results); the device stand-in is the given unit. */
    private HomeActivity logIn(String email, String mac, String key, String ssid) throws Exception {
        // Every account here uses the password secret1, which the login below repeats.
        StandIns.server.addUser(email, "secret1", "Ann", "Lee");
        StandIns.device.setUnit(mac, key);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Saved and enabled as a configured network, with the SSID in quotes as WifiConfiguration
        // expects.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ssid + "\"";
        wifi.enableNetwork(wifi.addNetwork(saved), true);
        // The same SSID without quotes goes into the scan results, so the app can find the network
        // in a scan.
        ScanResult seen = new ScanResult();
        seen.SSID = ssid;
        seen.frequency = 2437;
        shadowOf(wifi).setScanResults(Collections.singletonList(seen));
        // Turns the enabled network into the current connection before the app starts.
        phone();
        return StandIns.next(StandIns.logIn(email, "secret1"), HomeActivity.class);
    }

    /** The phone joins the network the app last enabled (or the user picked). */
    private void phone() {
        // Gives the id of the last enableNetwork call, whether the app or a test made it, or null
        // when there was none.
        Pair<Integer, Boolean> last = shadowOf(wifi).getLastEnabledNetwork();
        if (last != null) {
            String ssid = shadowOf(wifi).getWifiConfiguration(last.first).SSID.replace("\"", "");
            // The connection info reports its SSID in quotes, so the bare name is quoted again to
            // compare. The phone joins only when the network differs.
            if (!("\"" + ssid + "\"").equals(wifi.getConnectionInfo().getSSID())) {
                joined(ssid);
            }
        }
    }

    private void joined(String ssid) {
        // A new WifiInfo with only the SSID set becomes the connection the app reads.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Waits (the phone following the app's network changes) up to the given seconds. */
    private void await(Callable<Boolean> condition, int seconds) throws Exception {
        // The deadline is in milliseconds; the long literal keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                StandIns.waitFor(() -> {
                    // Each poll first moves the phone to the app's last enabled network, then
                    // tests the condition.
                    phone();
                    return condition.call();
                });
                return;
            } catch (AssertionError e) {
                // An AssertionError from waitFor is retried until this deadline has passed, then
                // rethrown. The last attempt can run past the deadline by one waitFor period.
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    /** Home's add menu through home network, property and device type to the chosen unit's QR info. */
    private SetupQrInfoActivity toQrInfo(HomeActivity home, boolean lock, String unitLabel) throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_add);
        SetupHomeNetworkActivity network = StandIns.next(home, SetupHomeNetworkActivity.class);
        // The scan-results broadcast lets SetupHomeNetworkActivity read the scan set in logIn. The
        // yes button appears only after that.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        StandIns.waitFor(() -> network.findViewById(R.id.yes_button).getVisibility() == View.VISIBLE);
        network.findViewById(R.id.yes_button).performClick();
        // Yes opens the password dialog, where id 100 is the text field and id 0 the OK button.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(100)).setText(WIFI_PASSWORD);
        password.findViewById(0).performClick();
        // The property screen gets no click here: the test expects it to start the device
        // selection by itself.
        SelectPropertyActivity property = StandIns.next(network, SelectPropertyActivity.class);
        SelectDeviceActivity device = StandIns.next(property, SelectDeviceActivity.class);
        // The Locks tile is matched by literal text, the cameras tile by string resource.
        tile(device.findViewById(R.id.thingsGridContainer), lock ? "Locks" : app.getString(R.string.cameras));
        Activity unit = lock ? StandIns.next(device, SelectLockUnitActivity.class) : StandIns.next(device, SelectCameraUnitActivity.class);
        tile(unit.findViewById(lock ? R.id.locksGridContainer : R.id.camerasGridContainer), unitLabel);
        return StandIns.next(unit, SetupQrInfoActivity.class);
    }

    private static void tile(View grid, String label) {
        ViewGroup group = (ViewGroup) grid;
        for (int i = 0; i < group.getChildCount(); i++) {
            // Compares each child's whole text, trimmed, so a label that is only part of a tile's
            // text does not match. The first matching tile is clicked.
            if (StandIns.text(group.getChildAt(i)).trim().equals(label)) {
                group.getChildAt(i).performClick();
                return;
            }
        }
        // The failure message lists all the grid's text, to show which labels were there.
        throw new AssertionError("no tile " + label + " in " + StandIns.text(grid));
    }

    /** From QR info to a scanned code, named device and the answer of /createDevice/. */
    private static PrepareDeviceActivity scan(SetupQrInfoActivity info, String name) throws Exception {
        info.findViewById(R.id.next_button).performClick();
        CaptureActivity capture = StandIns.next(info, CaptureActivity.class);
        // The caller has already set openhapp.camera.image. Once afterScanContainer shows, the
        // name prompt is open.
        StandIns.waitFor(() -> capture.findViewById(R.id.afterScanContainer).getVisibility() == View.VISIBLE);
        nameDialog(name);
        // Polled because the name and /createDevice/ go through the server before
        // PrepareDeviceActivity starts.
        StandIns.waitFor(() -> shadowOf(capture).peekNextStartedActivity() != null);
        return StandIns.next(capture, PrepareDeviceActivity.class);
    }

    /** Waits for the device to be given the home network, then (a minute on) says yes, it's connected. */
    private void confirm(Activity act) throws Exception {
        // Waits up to 60 s for the question while phone() follows the network changes.
        await(() -> act.findViewById(R.id.confirm_cam_connection_container).getVisibility() == View.VISIBLE, 60);
        // Advances the main looper's clock by 60 s before yes is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        act.findViewById(R.id.confirm_yes_button).performClick();
    }

    /** Presses the congrats button and returns the text of the Home screen it leads to. */
    private static String home(Activity act) {
        act.findViewById(R.id.congrats_button).performClick();
        // The congrats button starts Home, and that Home starts another. The text is read from the
        // second one.
        HomeActivity home = StandIns.next(StandIns.next(act, HomeActivity.class), HomeActivity.class);
        return StandIns.text(home.getWindow().getDecorView());
    }

    private static String last(List<String> requests, String path) {
        String found = null;
        for (String r : requests) {
            // Keeps the last GET whose path starts with the given one, so later requests replace
            // earlier ones.
            if (r.startsWith("GET " + path)) found = r;
        }
        // String.valueOf turns no match into the text "null", so callers' contains checks fail
        // instead of throwing.
        return String.valueOf(found);
    }

    /** Types the device name into the name prompt and confirms it. */
    private static void nameDialog(String name) {
        // The name prompt is the latest dialog; id 100 is its field and id 0 its confirming
        // button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(100)).setText(name);
        dialog.findViewById(0).performClick();
    }

    /** A picture with the QR code of the text in its middle, as the phone's camera would see it. */
    private static String qrPicture(String text) throws Exception {
        // A 200×200 code is drawn at offset 100 in a 400×400 white bitmap, leaving a white margin
        // on every side.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                if (m.get(x, y)) bitmap.setPixel(100 + x, 100 + y, Color.BLACK);
            }
        }
        // Written to a temporary PNG that is deleted when the JVM exits. The returned path is what
        // callers put into openhapp.camera.image.
        File file = File.createTempFile("qrcode", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }
}
