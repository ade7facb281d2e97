/*
 * Robolectric tests that drive the app from login through Home into the live view, the split
 * screen, the background-audio service and network-change handling, all talking to StandIns.server
 * and StandIns.device. Each test registers its own user and cameras through logIn, then moves
 * between screens with next(), which consumes the intent a screen started and builds the screen it
 * names, so screens come up in the order the app starts them. Static fields in GatewayFactory,
 * BackgroundAudioService, HomeActivity and LocalBroadcastManager outlive a single test in the same
 * JVM, so setUp clears them first. Helpers build touches, pinches, slider moves and microphone
 * input. Checks that depend on streams, uploads or service work poll through StandIns.waitFor
 * rather than asserting at once.
 */
package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.gateway.Gateway;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.receiver.NetworkChangeReceiver;
import com.telsarel.mscsecure.service.BackgroundAudioService;
import com.telsarel.mscsecure.service.NetworkStateService;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import veg.mediaplayer.sdk.MediaPlayer;

/** Jobs 7 (live view), 8 (split screen), 9 (background audio) and 17 (network changes). */
@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {
    // Cameras registered besides the device stand-in: not on the LAN, reached through /connectionstring
    private static final String YARD = "0A0B0C0D0E10", SHED = "0A0B0C0D0E11", GATE = "0A0B0C0D0E12";

    /**
     * The application context every test uses to reach system services, so shadowed managers set
     * here are the ones the app's code reads.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // StandIns.start must run first: setUnit and every later call on StandIns.device and
        // StandIns.server act on what it prepares.
        StandIns.start();
        // A fresh app gets a fresh LocalBroadcastManager: screens of earlier tests stay registered in the old one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Resets the unit's MAC and key, because one test replaces the key with a
        // reserved-character one and later tests expect StandIns.KEY again.
        StandIns.device.setUnit(StandIns.MAC, StandIns.KEY);
        // other screens (camera settings, settings) leave a Home restart pending
        HomeActivity.restartPending = false;
        // Every test starts on the home Wi-Fi; updateNetworkState then makes NetworkUtils read
        // that state before any screen asks for it.
        network(ConnectivityManager.TYPE_WIFI);
        NetworkUtils.updateNetworkState(app);
        // Gateways are static, so without clearing them a gateway left READY or STOPPED by an
        // earlier test would satisfy this test's state checks.
        GatewayFactory.primary = null;
        GatewayFactory.secondary = null;
        // The static running flag would otherwise carry over from a background-audio test.
        BackgroundAudioService.isRunning = false;
        // The phone plays the raw alert sounds: each lasts ten minutes here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    /**
     * Clears the broadcast manager again, so receivers that this test's screens left registered
     * cannot receive broadcasts sent by the next test.
     */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The phone's network: Wi-Fi on the home network, mobile data, or none (-1). */
    private void network(int type) {
        // A negative type leaves no active network, so the app sees no connection at all. Any
        // other type is reported as connected. Only Wi-Fi also gets the home SSID; mobile and none
        // get an empty SSID, which does not match the home network.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(type == ConnectivityManager.TYPE_WIFI ? StandIns.HOME_SSID : "");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Porch is the device stand-in on the LAN (pan/tilt unit); the other cameras are online elsewhere. */
    private static ActivityController<HomeActivity> logIn(String email, String... others) throws Exception {
        // Every camera gets the same password and name pattern; only the email tells the users of
        // different tests apart.
        StandIns.server.addUser(email, "pw123456", "Live", "User");
        StandIns.server.addDevice(email, StandIns.MAC, StandIns.KEY, "Porch", 1, 6, "127.0.0.1", true);
        StandIns.server.deviceOnline(StandIns.MAC, "127.0.0.1", StandIns.device.getRtspPort(), StandIns.device.getHttpPort());
        for (String mac : others) {
            StandIns.server.addDevice(email, mac, StandIns.KEY, mac.equals(YARD) ? "Yard" : "Shed", 1, 6, "127.0.0.2", true);
            StandIns.server.deviceOnline(mac, "127.0.0.2", StandIns.device.getRtspPort(), StandIns.device.getHttpPort());
        }
        SplashActivity splash = StandIns.logIn(email, "pw123456");
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs the whole create, start and resume sequence, so the returned Home is
        // showing and its tiles are built.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup();
    }

    /** Waits for the screen that one started, takes it to the background and starts the new one. */
    private static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> type) throws Exception {
        // The start may come from a background thread after a network reply, so the method polls
        // until it appears. peek leaves the intent queued for the get on the next line.
        StandIns.waitFor(() -> shadowOf(from.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pausing and stopping the old screen before building the new one matches how the system
        // backgrounds it, so onPause and onStop logic runs in the order the app sees on a device.
        from.pause().stop();
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Taps a camera tile on Home and returns the live view it opened. */
    private static ActivityController<VideoPlayerActivity> liveView(ActivityController<HomeActivity> home, int tile) throws Exception {
        home.get().iconList.getChildAt(tile).performClick();
        final ActivityController<VideoPlayerActivity> player = next(home, VideoPlayerActivity.class);
        // Returns only once the player view is visible, that is once the screen has switched from
        // waiting to playing. Tests can then use the controls right away.
        StandIns.waitFor(() -> player.get().findViewById(R.id.playerView).getVisibility() == View.VISIBLE);
        return player;
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // A single-pointer event at (5, 5) with both times equal to now. Views that check only the
        // action and count do not care about the position.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, 5, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** Moves a slider as a finger would. */
    private static void slide(View view, int value) {
        // The listener is read from the shadow because SeekBar has no public getter for it.
        SeekBar bar = (SeekBar) view;
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // setProgress by itself reports the change with fromUser false. The explicit call with
        // true, placed between start and stop tracking, lets code that checks fromUser treat this
        // as a drag.
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
    }

    /** Two fingers on the view, one above the other: put down the first span apart, moved through the others, lifted. */
    private static void pinch(View view, int... spans) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // The loop runs from -1 to spans.length, one event more than there are spans at each end.
        // For spans 400, 500, 1000, 2000 it sends: i=-1 DOWN with one finger at span 400; i=0
        // POINTER_DOWN for finger index 1 at span 400; i=1 to 3 MOVE at 500, 1000, 2000; i=4 UP
        // with one finger at 2000. The clamped index is what makes the first and last events reuse
        // the end spans.
        for (int i = -1; i <= spans.length; i++) {
            int span = spans[Math.max(0, Math.min(i, spans.length - 1))];
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = at[1].x = 160;
            // Both fingers are on x=160, centred on y=300. Span 2000 puts them at y=-700 and
            // y=1300, so points outside the view are allowed.
            at[0].y = 300 - span / 2;
            at[1].y = 300 + span / 2;
            int action = i < 0 ? MotionEvent.ACTION_DOWN : i == spans.length ? MotionEvent.ACTION_UP
                    : i > 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            // The pointer count is 1 for the first DOWN and the final UP, and 2 otherwise. obtain
            // reads only that many entries from the two-element arrays.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, i < 0 || i == spans.length ? 1 : 2, fingers, at, 0, 0,
                    1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /** The microphone hears the samples 0, 32767, -32768, 1000 over and over. */
    private static void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Each 16-bit sample is written little-endian, low byte first; 32767 becomes 0xFF
                // then 0x7F. The pattern restarts at the first sample on every read, since i
                // counts from 0 each call.
                short[] samples = {0, 32767, -32768, 1000};
                for (int i = 0; i < size / 2; i++) {
                    data[offset + 2 * i] = (byte) samples[i % 4];
                    data[offset + 2 * i + 1] = (byte) (samples[i % 4] >> 8);
                }
                // Reports a full buffer, so a reader never sees a short read. With an odd size the
                // last byte is reported as filled but is left unwritten.
                return size;
            }
        });
    }

    private static boolean dialogShows(String text) {
        // Only the most recently created dialog is checked. A matching dialog that a later one
        // replaced no longer counts, and neither does one that is dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && StandIns.text(dialog.getWindow().getDecorView()).contains(text);
    }

    /** The next service of the given class started (or stopped) anywhere in the app. */
    private static Intent service(Class<?> type, boolean started) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Consumes intents from the app's queue of started or stopped services until one of the
        // given class turns up. Intents for other services are dropped along the way, and a second
        // call returns the next matching one rather than the same one.
        for (Intent intent; (intent = started ? shadow.getNextStartedService() : shadow.getNextStoppedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not " + (started ? "started: " : "stopped: ") + type.getSimpleName());
    }

    /** Leaves the live view with background audio on; the system then starts the audio service. */
    private ServiceController<BackgroundAudioService> backgroundAudio(ActivityController<VideoPlayerActivity> player) {
        player.pause().stop();
        // Stopping the live view is what makes the app ask for the service. The service is then
        // built from that exact intent and given start id 1, as the system would. Later starts use
        // higher ids.
        ServiceController<BackgroundAudioService> audio = Robolectric.buildService(BackgroundAudioService.class,
                service(BackgroundAudioService.class, true)).create().startCommand(0, 1);
        assertTrue(BackgroundAudioService.isRunning);
        assertTrue(BackgroundAudioService.isPlaying);
        return audio;
    }

    @Test
    public void liveViewPlaysTheCameraAndItsControlsReachIt() throws Exception {
        ActivityController<HomeActivity> home = logIn("live@t.test");
        // Counted before the tile is tapped, so the +1 check below isolates the connection this
        // live view opens.
        int streams = StandIns.device.rtspConnections();
        VideoPlayerActivity player = liveView(home, 0).get();
        assertEquals(Gateway.Type.LOCAL, GatewayFactory.primary.type);
        // The player plays the camera's stream through the gateway's own relay
        String url = GatewayFactory.primary.streamUrl;
        // The URL must carry admin and the key as credentials and point to a port on 127.0.0.1.
        // The next assertion requires that port to differ from the camera's RTSP port, so playback
        // goes through the gateway's relay and not straight to the camera.
        assertTrue(url, url.matches("rtsp://admin:" + StandIns.KEY + "@127\\.0\\.0\\.1:\\d+/live/main"));
        assertFalse(url, url.contains(":" + StandIns.device.getRtspPort() + "/"));
        assertEquals(streams + 1, StandIns.device.rtspConnections());
        assertEquals("Porch - Home network\n", StandIns.text(player.getWindow().getDecorView()));

        // A tap on the picture shows the controls
        tap(player.findViewById(R.id.surfaceViewResizeableContainer));
        assertTrue(player.findViewById(R.id.overlay_control_container).isShown());

        // Snapshot: a PNG in Pictures/LensBoxPhoto
        View snapshot = player.findViewById(R.id.vp_snapshot_button);
        snapshot.performClick();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "LensBoxPhoto");
        // The button stays disabled while the snapshot is taken. Its return to enabled marks that
        // the file is written and the directory can be read.
        StandIns.waitFor(() -> snapshot.isEnabled());
        File[] shots = dir.listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("Porch-\\d{14}\\.png"));
        // Only the first four bytes of the PNG signature are compared.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(Files.readAllBytes(shots[0].toPath()), 4));

        // Push-to-talk: the microphone's samples reach the camera as G.711 mu-law
        microphone();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is noted before talking, because the talk session changes it and must
        // give it back on release.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        View talk = player.findViewById(R.id.vp_talk_solo_button);
        touch(talk, MotionEvent.ACTION_DOWN);
        // Polls until at least 640 bytes of talkback have been uploaded, so the release below ends
        // a session that has already sent audio.
        StandIns.waitFor(() -> StandIns.device.uploaded("/cgi-bin/talkback.cgi").length >= 640);
        touch(talk, MotionEvent.ACTION_UP);
        // The talk ends and gives the sound back
        StandIns.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume);
        // The first four uploaded bytes correspond one to one to the four microphone samples in
        // order. This shows one byte per sample starting from the first sample, with nothing sent
        // ahead of the audio.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0x80, 0x00, (byte) 0xCE},
                Arrays.copyOf(StandIns.device.uploaded("/cgi-bin/talkback.cgi"), 4));

        // Pan/tilt: a tap on the left arrow moves the camera 4 steps left
        tap(player.findViewById(R.id.vp_pan_left_button));
        // The exact request text includes the admin credentials, so both the step count and the
        // authentication are checked.
        StandIns.waitFor(() -> StandIns.device.requests().contains(
                "GET /cgi-bin/ptz.cgi?action=left&steps=4 auth=admin:" + StandIns.KEY));

        // Brightness and volume sliders
        player.findViewById(R.id.vp_brightness_button).performClick();
        assertTrue(player.findViewById(R.id.vp_brightness_bar).isShown());
        slide(player.findViewById(R.id.vp_brightness_bar), 30);
        // The slider position is a percentage: progress 30 becomes screenBrightness 0.3 and is
        // also saved in settings as 30.
        assertEquals(0.3f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(30, (int) AppState.settings.getBrightnessLevel());
        player.findViewById(R.id.vp_volume_button).performClick();
        slide(player.findViewById(R.id.vp_volume_seekbar), 20);
        // The volume slider is also a percentage of the stream maximum. With a maximum of 15,
        // progress 20 gives round(3.0) = 3.
        assertEquals(Math.round(0.2f * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Home
        player.findViewById(R.id.vp_home_button).performClick();
        StandIns.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The flags must be exactly these two, so Home opens as a fresh task rather than on top of
        // the live view.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void talkAsksForTheMicrophoneZoomComesBackAndASnapshotWaitsForAFrame() throws Exception {
        VideoPlayerActivity player = liveView(logIn("controls@t.test"), 0).get();
        // Two fingers spread from 500 to 2000 px apart zoom to a quarter; pinched back from 1800 to 450, to the whole
        View picture = player.findViewById(R.id.surfaceViewResizeableContainer);
        View surface = ((MediaPlayer) player.findViewById(R.id.playerView)).getSurfaceView();
        // Spreading the fingers from 500 to 2000 apart must leave the surface scaled to 0.25.
        // Pinching back from 1800 to 450 must return it to 1.0. Both checks read scaleX of the
        // player's inner surface view, not of the container that received the touches.
        pinch(picture, 400, 500, 1000, 2000);
        assertEquals(0.25f, surface.getScaleX(), 0.001f);
        pinch(picture, 2000, 1800, 900, 450);
        assertEquals(1f, surface.getScaleX(), 0.001f);

        // The first press asks for the microphone; the user lets go and refuses
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        View talk = player.findViewById(R.id.vp_talk_solo_button);
        tap(talk);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the refusal is delivered by calling
        // the callback with the request code the screen used.
        player.onRequestPermissionsResult(shadowOf(player).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        // Allowed later, the next press talks
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A fixed volume of 7 gives a known value to wait for once talking has ended.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // A baseline, because the same path was already written to earlier in the app's life; the
        // wait below counts only new bytes.
        int sent = StandIns.device.uploaded("/cgi-bin/talkback.cgi").length;
        touch(talk, MotionEvent.ACTION_DOWN);
        StandIns.waitFor(() -> StandIns.device.uploaded("/cgi-bin/talkback.cgi").length >= sent + 640);
        touch(talk, MotionEvent.ACTION_UP);
        StandIns.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);

        // Back closes the stream: a snapshot finds no frame, and the button works again
        player.onBackPressed();
        View snapshot = player.findViewById(R.id.vp_snapshot_button);
        snapshot.performClick();
        // With no frame to capture, the snapshot must still re-enable its button rather than leave
        // it disabled.
        StandIns.waitFor(() -> snapshot.isEnabled());
    }

    @Test
    public void talkReachesEachKindOfUnitWhateverItsKeyAndALockGivesTheSoundBack() throws Exception {
        // The reserved key contains + and &, and the longer key is 20 characters. Porch, Yard and
        // Gate are tiles 0, 1 and 2, in the order they are added.
        String email = "talkunits@t.test", reserved = "KEY+12&34", longer = "KEY12345KEY12345KEY1";
        // Porch talks back and has a key with characters a query reserves; Yard takes one transfer
        // and has a longer key; Gate is a lock
        StandIns.device.setUnit(StandIns.MAC, reserved);
        StandIns.server.addUser(email, "pw123456", "Talk", "User");
        StandIns.server.addDevice(email, StandIns.MAC, reserved, "Porch", 1, 6, "127.0.0.1", true);
        StandIns.server.addDevice(email, YARD, longer, "Yard", 1, 5, "127.0.0.2", true);
        StandIns.server.addDevice(email, GATE, StandIns.KEY, "Gate", 3, 3, "127.0.0.2", true);
        for (String mac : new String[] {StandIns.MAC, YARD, GATE}) {
            StandIns.server.deviceOnline(mac, mac.equals(StandIns.MAC) ? "127.0.0.1" : "127.0.0.2",
                    StandIns.device.getRtspPort(), StandIns.device.getHttpPort());
        }
        // Logs in without the logIn helper, because this user's cameras have their own keys and
        // the Gate unit, which logIn cannot register.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(StandIns.logIn(email, "pw123456")).getNextStartedActivity()).setup();
        microphone();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        String transfer = "/cgi-bin/transfer_8127";
        // Only bytes added after this point belong to Yard's transfer; the head is read starting
        // at this offset.
        int sent = StandIns.device.uploaded(transfer).length;
        for (int tile = 0; tile < 3; tile++) {
            ActivityController<VideoPlayerActivity> player = liveView(home, tile);
            View talk = player.get().findViewById(R.id.vp_talk_solo_button);
            touch(talk, MotionEvent.ACTION_DOWN);
            if (tile == 0) {
                // The expected request has the key exactly as written in its query, with user
                // deviceadmin rather than admin. The body is matched only by its prefix.
                StandIns.waitFor(() -> StandIns.device.requests().stream().anyMatch(
                        r -> r.startsWith("POST /cgi-bin/talkback.cgi?user=deviceadmin&pwd=" + reserved + " body=")));
            } else if (tile == 1) {
                // held a moment: the transfer is sent when the button is let go
                Thread.sleep(500);
            }
            touch(talk, MotionEvent.ACTION_UP);
            // Every kind of unit, including the Gate lock, must give the volume back to 7 once the
            // button is released.
            StandIns.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7);
            player.get().findViewById(R.id.vp_home_button).performClick();
            // Going back to Home through the home button and next() gives the next iteration a
            // Home whose tiles are live again.
            home = next(player, HomeActivity.class);
        }
        // The transfer's body is the credentials, then whole 320-byte blocks of audio, all of it read
        byte[] all = StandIns.device.uploaded(transfer);
        // The head is the literal "audio:Authorization:", the Base64 of "admin:" plus the longer
        // key, then ";data:". Read as ISO-8859-1, each byte maps to one character, so the lengths
        // match the byte count.
        String head = "audio:Authorization:" + Base64.getEncoder().encodeToString(("admin:" + longer).getBytes()) + ";data:";
        assertEquals(head, new String(all, sent, head.length(), StandardCharsets.ISO_8859_1));
        int audioBytes = all.length - sent - head.length();
        // The audio after the head must be non-empty and a whole number of 320-byte blocks. For
        // example, 960 audio bytes pass and 800 fail.
        assertTrue(String.valueOf(audioBytes), audioBytes > 0 && audioBytes % 320 == 0);
    }

    @Test
    public void remoteLiveViewTimesOutAndLogsOut() throws Exception {
        // On mobile data the home network is not reachable, so even the Yard camera has to be
        // reached remotely.
        network(ConnectivityManager.TYPE_MOBILE);
        NetworkUtils.updateNetworkState(app);
        ActivityController<HomeActivity> home = logIn("liveremote@t.test", YARD);
        ActivityController<VideoPlayerActivity> player = liveView(home, 1);
        assertEquals(Gateway.Type.REMOTE, GatewayFactory.primary.type);
        // The remote gateway is set up by asking the server for a connection string for the Yard
        // MAC.
        assertEquals(YARD, StandIns.server.lastRequest("/connectionstring").get("mac"));
        assertEquals("Yard - Internet\n", StandIns.text(player.get().getWindow().getDecorView()));
        assertTrue(player.get().findViewById(R.id.vp_logout_button).isShown());

        // Left alone for the mobile-data timeout, the view goes Home and tells why
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(AppState.settings.getVideoCellTimeout()));
        assertTrue(player.get().isFinishing());
        home = next(player, HomeActivity.class);
        // Destroying the finished screen lets its teardown run; the gateway must be STOPPED
        // afterwards.
        player.destroy();
        assertEquals(Gateway.State.STOPPED, GatewayFactory.primary.state);
        // The expected dialog text is the body of message code 133, looked up through Message
        // rather than written into the test.
        String timedOut = Message.findByCode(133).getBody();
        StandIns.waitFor(() -> dialogShows(timedOut));
        ShadowDialog.getLatestDialog().dismiss();

        // Again, and log out
        player = liveView(home, 1);
        player.get().findViewById(R.id.vp_logout_button).performClick();
        // The logout start is read at once, without waiting, so the button must start Splash
        // during the click itself.
        Intent intent = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(player.get().isFinishing());
    }

    /**
     * Clicks every tile whose text is exactly the label followed by a newline. It does not stop at
     * the first match, and it does nothing if no tile matches.
     */
    private static void tapTile(ActivityController<HomeActivity> home, String label) {
        for (int i = 0; i < home.get().iconList.getChildCount(); i++) {
            if (StandIns.text(home.get().iconList.getChildAt(i)).equals(label + "\n")) {
                home.get().iconList.getChildAt(i).performClick();
            }
        }
    }

    /** Whether both split-screen players play a stream. */
    private static boolean bothPlay(ActivityController<SplitscreenVideoActivity> split, boolean play) {
        // A video shot taken at (-1, -1) is used as a probe: non-null means the player has a frame
        // to give. With play true both must return one; with play false both must return null.
        MediaPlayer one = split.get().findViewById(R.id.playerView1), two = split.get().findViewById(R.id.playerView2);
        return (one.getVideoShot(-1, -1) != null) == play && (two.getVideoShot(-1, -1) != null) == play;
    }

    @Test
    public void splitScreenOfTwoOnlineCamerasWarnsWhenTheirStreamsDrop() throws Exception {
        ActivityController<HomeActivity> home = logIn("splittwo@t.test", YARD);
        // With exactly two online cameras the tile goes straight to the split screen, with no
        // picker.
        tapTile(home, "Split screen");
        ActivityController<SplitscreenVideoActivity> split = next(home, SplitscreenVideoActivity.class);
        // Both gateways must already be READY when the screen is built, with Porch as primary and
        // Yard as secondary.
        assertEquals(Gateway.State.READY, GatewayFactory.primary.state);
        assertEquals("Porch", GatewayFactory.primary.getCamera().getName());
        assertEquals(Gateway.State.READY, GatewayFactory.secondary.state);
        assertEquals("Yard", GatewayFactory.secondary.getCamera().getName());
        StandIns.waitFor(() -> bothPlay(split, true));

        // The camera drops its streams: the alarm sounds and "Connection lost" shows
        StandIns.device.dropStreams();
        StandIns.waitFor(() -> dialogShows("Connection lost"));
        // The alarm comes from the media player in AppState, which the info provider from setUp
        // has made ten minutes long. It is therefore still playing when checked.
        assertTrue(AppState.mediaPlayer.isPlaying());
        // Once the alarm ends, the volume task lets the player go
        AppState.mediaPlayer.stop();
        // Once the alarm is stopped, the player reference must be cleared to null rather than
        // kept.
        StandIns.waitFor(() -> AppState.mediaPlayer == null);
    }

    @Test
    public void splitScreenPicksTwoCamerasPlaysBothAndLeavesQuietly() throws Exception {
        ActivityController<HomeActivity> home = logIn("split@t.test", YARD, SHED);
        // Three online cameras: the tile opens the picker
        tapTile(home, "Split screen");
        ActivityController<SplitscreenPickerActivity> picker = next(home, SplitscreenPickerActivity.class);
        // The picker has three buttons whose text is a camera name. Only the buttons showing Porch
        // and Yard are clicked, whatever order the picker uses.
        for (int id : new int[] {R.id.button_camera_one, R.id.button_camera_two, R.id.button_camera_three}) {
            TextView button = picker.get().findViewById(id);
            if (button.getText().toString().matches("Porch|Yard")) {
                button.performClick();
            }
        }
        // The two picks come back to Home, which opens both gateways
        int streams = StandIns.device.rtspConnections();
        home = next(picker, HomeActivity.class);
        ActivityController<SplitscreenVideoActivity> split = next(home, SplitscreenVideoActivity.class);
        assertEquals("Porch", GatewayFactory.primary.getCamera().getName());
        assertEquals(Gateway.Type.LOCAL, GatewayFactory.primary.type);
        assertEquals("Yard", GatewayFactory.secondary.getCamera().getName());
        assertEquals(Gateway.Type.REMOTE, GatewayFactory.secondary.type);
        View one = split.get().findViewById(R.id.playerView1), two = split.get().findViewById(R.id.playerView2);
        StandIns.waitFor(() -> StandIns.device.rtspConnections() == streams + 2 && one.isShown() && two.isShown()
                && bothPlay(split, true));

        // Back: the wait popup, then Home; the streams end with no alarm and no "Connection lost"
        split.get().onBackPressed();
        // Three seconds on the main looper's clock lets the wait popup run its course before the
        // screen finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(split.get().isFinishing());
        next(split, HomeActivity.class);
        // Both players must lose their frames after the return Home.
        StandIns.waitFor(() -> bothPlay(split, false));
        // The player's reader thread queues its code just after it stops playing: let that reach the screen
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // No alarm may remain, and the "Connection lost" dialog must not show, so streams ended by
        // the user are not treated as lost.
        assertNull(AppState.mediaPlayer);
        assertFalse(dialogShows("Connection lost"));
    }

    @Test
    public void remoteSplitScreenTimesOut() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        NetworkUtils.updateNetworkState(app);
        ActivityController<HomeActivity> home = logIn("splitremote@t.test", YARD);
        tapTile(home, "Split screen");
        ActivityController<SplitscreenVideoActivity> split = next(home, SplitscreenVideoActivity.class);

        // Left alone for the mobile-data timeout, the split screen goes Home and tells why
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(AppState.settings.getVideoCellTimeout()));
        // As in the single live view, the mobile-data timeout ends the split screen and the
        // timed-out message appears on Home.
        assertTrue(split.get().isFinishing());
        next(split, HomeActivity.class);
        String timedOut = Message.findByCode(133).getBody();
        StandIns.waitFor(() -> dialogShows(timedOut));
    }

    @Test
    public void splitScreenPickerCancelledLeavesACameraTileToItsLiveView() throws Exception {
        ActivityController<HomeActivity> home = logIn("splitcancel@t.test", YARD, SHED);
        tapTile(home, "Split screen");
        ActivityController<SplitscreenPickerActivity> picker = next(home, SplitscreenPickerActivity.class);
        picker.get().findViewById(R.id.button_camera_choose_cancel).performClick();
        assertTrue(picker.get().isFinishing());
        // The cancelled picker is destroyed and Home is restarted by hand, because Robolectric
        // does not run the system's return to the previous screen.
        picker.pause().stop().destroy();
        home.restart().resume();

        // Back on Home, the Porch tile opens Porch's live view alone
        liveView(home, 0);
        assertEquals("Porch", GatewayFactory.primary.getCamera().getName());
        // After a cancel no second gateway is left behind, so a single tile opens just one.
        assertNull(GatewayFactory.secondary);
    }

    @Test
    public void backgroundAudioShowsANotificationWhoseButtonStopsIt() throws Exception {
        AppState.settings.setUseBackgroundAudio(true);
        ActivityController<VideoPlayerActivity> player = liveView(logIn("background@t.test"), 0);
        ServiceController<BackgroundAudioService> audio = backgroundAudio(player);
        Notification notification = shadowOf(audio.get()).getLastForegroundNotification();
        // The notification's remote views are inflated into a throwaway parent so their text can
        // be read. The Stop button's label is removed before comparing.
        View shown = notification.contentView.apply(app, new FrameLayout(app));
        assertEquals("Camera audio\nPorch\n", StandIns.text(shown).replace("Stop\n", ""));
        MediaPlayer playing = player.get().findViewById(R.id.playerView);
        assertTrue(playing.getVideoShot(-1, -1) != null);
        // The count of streams open now, so the check below can require exactly one to close.
        int streams = StandIns.device.rtspOpen();

        shown.findViewById(R.id.notification_button).performClick();
        // The button is expected to send a new start to the same service, delivered here with
        // start id 2. The service must stop itself in answer.
        audio.withIntent(service(BackgroundAudioService.class, true)).startCommand(0, 2);
        assertTrue(shadowOf(audio.get()).isStoppedBySelf());
        audio.destroy();
        assertFalse(BackgroundAudioService.isRunning);
        assertFalse(BackgroundAudioService.isPlaying);
        assertEquals(Gateway.State.STOPPED, GatewayFactory.primary.state);
        // The camera's stream is closed and the paused live view's player no longer plays
        StandIns.waitFor(() -> StandIns.device.rtspOpen() == streams - 1 && playing.getVideoShot(-1, -1) == null);
        // Back in the live view there is no stream left to play
        player.start().resume();
        // Coming back to the stopped live view must finish it, since no stream is left to resume.
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void backgroundAudioStartedTwiceLetsThePhoneSleepAndALaterCallLeavesTheLiveViewPlaying() throws Exception {
        AppState.settings.setUseBackgroundAudio(true);
        ActivityController<VideoPlayerActivity> player = liveView(logIn("twice@t.test"), 0);
        // Left, back before the service came up, and left again: the service is started twice
        player.pause().stop();
        // The first start intent is held back so the service can be created from it after the
        // second leave, as if the system were slow to bring it up.
        Intent first = service(BackgroundAudioService.class, true);
        player.start().resume();
        player.pause().stop();
        ServiceController<BackgroundAudioService> audio = Robolectric.buildService(BackgroundAudioService.class, first)
                .create().startCommand(0, 1);
        // The latest wake lock is captured after the first start command; the second start must
        // not leave it held.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        audio.withIntent(service(BackgroundAudioService.class, true)).startCommand(0, 2);

        // Back in the live view, which stops the service: no wake lock is left held
        player.start().resume();
        // Asserts that resuming the live view asked for the service to stop.
        service(BackgroundAudioService.class, false);
        audio.destroy();
        assertFalse(lock.isHeld());
        // Both the lock from the first start and the latest lock created must be released, so a
        // lock from either start cannot keep the phone awake.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // A call rings while the live view plays: the stopped service does not end the stream
        MediaPlayer playing = player.get().findViewById(R.id.playerView);
        StandIns.waitFor(() -> playing.getVideoShot(-1, -1) != null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Idling the main looper delivers the call-state change to any listener. The primary
        // gateway must stay READY, so a call does not end the stream while only the stopped
        // service would have reacted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Gateway.State.READY, GatewayFactory.primary.state);
    }

    @Test
    public void networkChangesStopBackgroundAudioAndRestartAtSplash() throws Exception {
        AppState.settings.setUseBackgroundAudio(true);
        ActivityController<VideoPlayerActivity> player = liveView(logIn("network@t.test"), 0);
        ServiceController<BackgroundAudioService> audio = backgroundAudio(player);
        // The state service runs for the whole test and is destroyed in finally, so its work ends
        // even if an assertion fails.
        ServiceController<NetworkStateService> state = Robolectric.buildService(NetworkStateService.class).create()
                .startCommand(0, 1);
        try {

        // The connection is lost: the receiver stops the background audio
        network(-1);
        // Robolectric does not broadcast network changes by itself, so the test sends the
        // connectivity action after each change it makes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectionMode.NONE, AppState.primaryStore.mode);
        assertFalse(BackgroundAudioService.isPlaying);
        assertEquals(Gateway.State.STOPPED, GatewayFactory.primary.state);
        // The receiver must also have asked for the audio service to stop; the service is then
        // destroyed by hand.
        service(BackgroundAudioService.class, false);
        audio.destroy();

        // Mobile data comes up: the state service notices, and the receiver restarts the app at Splash
        network(ConnectivityManager.TYPE_MOBILE);
        // Polls until the state service records REMOTE mode. This happens without a broadcast, and
        // only then is the broadcast sent.
        StandIns.waitFor(() -> AppState.primaryStore.mode == ConnectionMode.REMOTE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Polls because the restart may happen after the broadcast returns. It needs a Splash
        // start with exactly the new-task and clear-task flags.
        StandIns.waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return intent != null && intent.getComponent().getClassName().equals(SplashActivity.class.getName())
                    && intent.getFlags() == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        });
        // After the restart the receiver's networkChanged flag must be reset, so the same change
        // is not acted on twice.
        assertFalse(NetworkChangeReceiver.networkChanged);
        } finally {
            state.destroy();
        }
    }
}
