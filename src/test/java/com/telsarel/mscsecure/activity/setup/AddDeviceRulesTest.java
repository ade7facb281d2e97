/*
 * Robolectric tests of the checks the add-device wizard applies: reading scanned QR text,
 * validating a typed MAC and key or serial, choosing the activation screen from device and unit
 * type, showing the server's refusal of a key, and Back navigation. SetupData is a shared
 * singleton. Each helper sets the device type, and sometimes the unit type, on it before building
 * the screen under test, so setUp resets it first. setUp also makes Wi-Fi the active network on
 * the shadowed ConnectivityManager; tests that need no network or mobile data replace that later
 * through cm. Outcomes are read from the latest dialog's text against Message titles, from view
 * visibility and from the next started activity.
 */
package com.telsarel.mscsecure.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.activity.setup.base.CaptureActivity;
import com.telsarel.mscsecure.activity.setup.base.MacEntryActivity;
import com.telsarel.mscsecure.activity.setup.base.PrepareDeviceActivity;
import com.telsarel.mscsecure.activity.setup.base.SetupQrInfoActivity;
import com.telsarel.mscsecure.activity.setup.camera.a8704.CameraA8704ActivatedActivity;
import com.telsarel.mscsecure.activity.setup.camera.h210.CameraH210ActivatedActivity;
import com.telsarel.mscsecure.activity.setup.lock.lock6i.Lock6iActivatedActivity;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.util.ValidationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import eu.branebex.labs.android.camview.ScannerLiveView;

/** Job 15: the rules the add-device wizard rests on (QR text, MAC / key / serial checks, routing). */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceRulesTest {
    /**
     * Kept so tests can replace the active network (with none, or with mobile data) after setUp
     * put the phone on Wi-Fi.
     */
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        StandIns.useServer();
        // Clears device and unit types left by a previous test, since every helper writes into the
        // same SetupData instance.
        SetupData.reset();
        // Cleared so that no QR picture path set by another test reaches the scanner screens.
        System.clearProperty("openhapp.camera.image");
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // as on a phone, starting an intent that no activity takes throws
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Default state for every test: connected over Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void qrCodesAreTwoPrefixedValuesAMacAndAKeyOrSerial() throws Exception {
        // Each code breaks one rule: no comma between the values, two-character prefixes where
        // three are stripped, a camera key with digits, a ten-character MAC, and an empty MAC.
        String[] rejected = {"A1B2C3D4E5F6QWERTYUIOPAS", "ppA1B2C3D4E5F6,ppQWERTYUIOPAS", "pppA1B2C3D4E5F6,pppQWERTYUIOP12",
                "pppA1B2C3D4E5,pppQWERTYUIOPAS", "ppp,pppQWERTYUIOPAS"};
        for (String code : rejected) {
            CaptureActivity capture = capture(1);
            scanned(capture, code);
            // The code itself is the assertion message, so a failure names the code that was
            // wrongly accepted.
            assertEquals(code, View.GONE, capture.findViewById(R.id.afterScanContainer).getVisibility());
        }
        CaptureActivity capture = capture(1);
        // The first three characters of each value are dropped, whatever they are ("M: " here,
        // "ppp" elsewhere). Letters are upper-cased and parts after the second value are ignored,
        // so "M: a1b2c3d4e5f6" shows as A1B2C3D4E5F6.
        scanned(capture, "M: a1b2c3d4e5f6,K: qwertyuiopas,extra");
        assertEquals(View.VISIBLE, capture.findViewById(R.id.afterScanContainer).getVisibility());
        assertEquals("A1B2C3D4E5F6", ((TextView) capture.findViewById(R.id.macField)).getText().toString());
        assertEquals("QWERTYUIOPAS", ((TextView) capture.findViewById(R.id.keyField)).getText().toString());
        // A good scan also opens the message 165 dialog; named() fills that dialog's field with id
        // 100.
        assertTrue(dialogText().contains(Message.findByCode(165).getTitle()));
        // a lock's serial: 15 letters or digits
        CaptureActivity lock = capture(3);
        // For device type 3 the second value is a 15-character serial that may hold digits;
        // "abcde12345fghij" is shown upper-cased as ABCDE12345FGHIJ.
        scanned(lock, "pppA1B2C3D4E5F6,pppabcde12345fghij");
        assertEquals("ABCDE12345FGHIJ", ((TextView) lock.findViewById(R.id.keyField)).getText().toString());
    }

    @Test
    public void typedMacAndKeyAreCheckedWithTheirMessages() throws Exception {
        MacEntryActivity entry = macEntry(1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.key_hint),
                ((TextView) entry.findViewById(R.id.keyField_label_text)).getText().toString());
        // The returned codes map each input to its message. An empty MAC gives 209. A
        // ten-character MAC, a MAC with the non-hex G, or a camera key with digits give 125. A
        // valid pair gives 165, which stays open for the name.
        assertEquals(209, typed(entry, "", "QWERTYUIOPAS"));
        assertEquals(125, typed(entry, "A1B2C3D4E5", "QWERTYUIOPAS"));
        assertEquals(125, typed(entry, "A1B2C3D4E5G6", "QWERTYUIOPAS"));
        assertEquals(125, typed(entry, "A1B2C3D4E5F6", "QWERTY123456"));
        assertEquals(165, typed(entry, "a1b2c3d4eof6", "qwertyuiopas"));
        // a camera's MAC reads O as 0 and its key in capitals
        assertEquals("A1B2C3D4E0F6", SetupData.getInstance().getMac());
        assertEquals("QWERTYUIOPAS", SetupData.getInstance().getKey());
        // with the phone off the network the name is not sent
        shadowOf(cm).setActiveNetworkInfo(null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(100)).setText("Hall");
        // Id 100 is the dialog's text field and id 0 its confirming button, the same ids named()
        // uses.
        ShadowDialog.getLatestDialog().findViewById(0).performClick();
        assertTrue(dialogText().contains(Message.findByCode(126).getTitle()));

        MacEntryActivity lock = macEntry(3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.serial_hint),
                ((TextView) lock.findViewById(R.id.keyField_label_text)).getText().toString());
        // A 14-character serial and one ending in a hyphen both give 125. A 15-character
        // lower-case serial gives 165 and is stored as typed, unlike the upper-cased camera key.
        assertEquals(125, typed(lock, "A1B2C3D4E5F6", "ABCDE12345FGHI"));
        assertEquals(125, typed(lock, "A1B2C3D4E5F6", "ABCDE12345FGHI-"));
        assertEquals(165, typed(lock, "A1B2C3D4E5F6", "abcde12345fghij"));
        assertEquals("abcde12345fghij", SetupData.getInstance().getKey());
        // With device type 2 both validators return false, even for the MAC that was accepted
        // above for types 1 and 3.
        assertFalse(ValidationUtils.isValidMacAddress(2, "A1B2C3D4E5F6"));
        assertFalse(ValidationUtils.isValidSerialNumber(2, "QWERTYUIOPAS"));
    }

    @Test
    public void prepareOpensTheActivationOfTheDeviceAndUnitTypeOnWifi() throws Exception {
        // Unit 5 of type 1 leads to the H210 screen, unit 6 of type 1 to the A8704 screen, and
        // unit 3 of type 3 to the 6i lock screen.
        assertEquals(CameraH210ActivatedActivity.class.getName(), prepared(1, 5));
        assertEquals(CameraA8704ActivatedActivity.class.getName(), prepared(1, 6));
        assertEquals(Lock6iActivatedActivity.class.getName(), prepared(3, 3));
        // a unit with no activation screen: the toast says so and the step stays
        assertNull(prepared(3, 1));
        assertEquals("Setup Activity not yet defined for this unit.", ShadowToast.getTextOfLatestToast());
        // off Wi-Fi it asks for a network, again on OK while there is none
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Only the device type is set here; SetupData still holds unit type 1 from the prepared(3,
        // 1) call above.
        SetupData.getInstance().setDeviceType(1);
        PrepareDeviceActivity prepare = Robolectric.buildActivity(PrepareDeviceActivity.class).setup().get();
        // On mobile data, building the screen opens message 126 at once. The first dialog is kept
        // so it can be told apart from the one shown after OK.
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains(Message.findByCode(126).getTitle()));
        first.findViewById(0).performClick();
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
        // While off Wi-Fi, Next starts no activity.
        prepare.findViewById(R.id.qr_next_button).performClick();
        assertNull(shadowOf(prepare).getNextStartedActivity());
    }

    @Test
    public void aKeyTheServerRefusesShowsItsMessage() throws Exception {
        StandIns.server.addUser("keyowner@t.test", "secret1", "Bo", "Ng");
        // Another account owns this MAC with the key QWERTYUIOPAS, so a different key for it is
        // refused only by the server.
        StandIns.server.addDevice("keyowner@t.test", "A1B2C3001012", "QWERTYUIOPAS", "Theirs", 1, 5, "127.0.0.1", true);
        // a MAC the server knows with another key, typed and then scanned
        SetupData.getInstance().setUnitType(5);
        MacEntryActivity entry = macEntry(1);
        // The local checks pass with 165. The server's refusal comes only after the name is sent,
        // inside named().
        assertEquals(165, typed(entry, "A1B2C3001012", "ASDFGHJKLZXC"));
        named(entry, "Mine");
        // The scanned path is checked the same way, on a new CaptureActivity that reads the same
        // SetupData, with unit type 5 still set.
        CaptureActivity capture = capture(1);
        scanned(capture, "pppA1B2C3001012,pppASDFGHJKLZXC");
        named(capture, "Mine");
    }

    @Test
    public void backLeavesForTheStepBefore() throws Exception {
        // the system Back key on the scanner goes back to the QR info screen
        CaptureActivity capture = capture(1);
        // Both the down and up events are dispatched to the window, the pair a key press produces.
        View decor = capture.getWindow().getDecorView();
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(SetupQrInfoActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(capture.isFinishing());
        // QR info brought back after the phone ended the app knows no device type: Back only closes it
        SetupData.reset();
        // Built after the reset, so it has no device type. Its back button must start nothing and
        // only finish the screen.
        SetupQrInfoActivity info = Robolectric.buildActivity(SetupQrInfoActivity.class).setup().get();
        info.findViewById(R.id.back_button).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        assertTrue(info.isFinishing());
    }

    /** Names the device in the prompt; the server refuses the key, so its message shows and the step stays. */
    private static void named(Activity step, String name) throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(100)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(0).performClick();
        // Waits for the 1012 title because the server answers asynchronously. No next activity
        // afterwards means the step stays on screen.
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1012).getTitle()));
        assertNull(shadowOf(step).getNextStartedActivity());
    }

    private static CaptureActivity capture(int deviceType) {
        // The type is set before setup() because the screen is built from it; type 3, for example,
        // expects a serial instead of a key.
        SetupData.getInstance().setDeviceType(deviceType);
        return Robolectric.buildActivity(CaptureActivity.class).setup().get();
    }

    /** What the scanner reports when it reads the code. */
    private static void scanned(CaptureActivity capture, String code) throws Exception {
        // No camera frame is decoded here. The listener the screen registered is read through
        // reflection from ScannerLiveView's non-public field "listener" and called as the scanner
        // would call it.
        Field listener = ScannerLiveView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ScannerLiveView.ScannerViewEventListener) listener.get(capture.findViewById(R.id.scanner_view))).onCodeScanned(code);
    }

    private static MacEntryActivity macEntry(int deviceType) {
        // Same ordering rule as capture(): the device type must be in SetupData before the screen
        // is built.
        SetupData.getInstance().setDeviceType(deviceType);
        return Robolectric.buildActivity(MacEntryActivity.class).setup().get();
    }

    /** Types the values, presses Next and returns the code of the message shown. */
    private static int typed(MacEntryActivity entry, String mac, String key) {
        ((EditText) entry.findViewById(R.id.macField)).setText(mac);
        ((EditText) entry.findViewById(R.id.keyField)).setText(key);
        // The dialog is read right after the click. This holds because the checks for these codes
        // run without the server.
        entry.findViewById(R.id.mac_entry_next_button).performClick();
        String text = dialogText();
        // Codes are tried in the order 125, 165, 209, and the first whose title appears in the
        // latest dialog is returned.
        for (int code : new int[] {125, 165, 209}) {
            if (text.contains(Message.findByCode(code).getTitle())) {
                // The 125 and 209 dialogs are dismissed so the next call starts clean. The 165
                // dialog stays open because it holds the name field that later steps fill.
                if (code != 165) ShadowDialog.getLatestDialog().dismiss();
                return code;
            }
        }
        // If no known title matches, the whole dialog text becomes the failure message.
        throw new AssertionError(text);
    }

    /** The activation screen the prepare step opens for the type and unit, or null. */
    private static String prepared(int deviceType, int unitType) {
        SetupData.getInstance().setDeviceType(deviceType);
        SetupData.getInstance().setUnitType(unitType);
        // Both types must already be in SetupData when the screen is built, since it chooses the
        // next screen from them.
        Activity prepare = Robolectric.buildActivity(PrepareDeviceActivity.class).setup().get();
        prepare.findViewById(R.id.qr_next_button).performClick();
        android.content.Intent next = shadowOf(prepare).getNextStartedActivity();
        // Returns the class name of the started activity, or null when nothing started, as for
        // unit 1 of type 3.
        return next == null ? null : next.getComponent().getClassName();
    }

    private static String dialogText() {
        // Reads the most recent dialog, which may already be dismissed. Callers that need an open
        // one check isShowing, and this throws if no dialog was ever shown.
        return StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
