/*
 * Plays two camera streams side by side, one per player view, opened from the primary and
 * secondary gateways held in GatewayFactory. onCreate sends the user to the splash screen when
 * either gateway is missing. onResume opens both streams, arms a remote-only inactivity timeout
 * and registers the videoLost receiver. onPause stops both gateways and finishes, so each visit
 * starts again from onCreate. Player status codes come in through Status, are posted to
 * messageHandler and handled on the main thread, where stop and disconnect codes close both
 * players and may raise an alert and error popup; several paths go home and broadcast an
 * "infoPopup" code after a delay.
 */
package com.telsarel.mscsecure.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.gateway.Gateway;
import com.telsarel.mscsecure.gateway.GatewayException;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.receiver.NetworkChangeReceiver;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import java.io.IOException;
import java.nio.ByteBuffer;

import veg.mediaplayer.sdk.MediaPlayer;

@SuppressLint("Registered")
public class SplitscreenVideoActivity extends BaseActivity implements
        MediaPlayer.MediaPlayerCallback {

    /**
     * Log tag shared by every Log call in the activity and its inner classes.
     */
    private final String tag = SplitscreenVideoActivity.class.getSimpleName();

    private DisplayMetrics displayMetrics;
    private Account account;
    private Camera primaryCamera;
    private Camera secondaryCamera;
    /**
     * These statics are refreshed from settings in each onResume and read by playAlertSound;
     * alertAudioManager is static so the static VolumeRestoreTask can restore the volume without
     * holding the activity.
     */
    public static String soundTone;
    public static Integer connectionLostVolume;
    public static Boolean soundVibrate;
    public static AudioManager alertAudioManager;

    /**
     * Bound to the thread that builds the activity; onResume posts timeoutRunnable to it only for
     * remote sessions, and onPause removes it.
     */
    private final Handler timeoutHandler = new Handler();
    /**
     * Fires when a remote session has been viewed for the configured number of minutes: goes home,
     * stops status handling and finishes.
     */
    private Runnable timeoutRunnable = new Runnable() {
        public void run() {

            Intent intentPopup = new Intent(SplitscreenVideoActivity.this, HomeActivity.class);
            startActivity(intentPopup);
            // Status drops every later player notification once this is null, so callbacks
            // arriving during teardown touch no views.
            messageHandler = null;
            finish();

            // The timeout popup (code 133) is broadcast 2.5 s after switching home.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(2500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Uses the application context because the activity has already finished by
                    // the time the thread wakes.
                    Intent showTimeoutIntent = new Intent("infoPopup");
                    showTimeoutIntent.putExtra("popup_code", 133);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(showTimeoutIntent);
                }
            }).start();
        }
    };
    /**
     * Minutes, not milliseconds; onResume multiplies by 60 * 1000 before posting the timeout.
     */
    private Integer wifiTimeout;
    private Integer cellTimeout;
    /**
     * Read by showFailurePopup to choose the info popup code; null is treated like any unknown
     * code and maps to 146.
     */
    private Integer errorCode;

    /**
     * The message handler cancels it by setting its own flag and also calling cancel(true); the
     * interrupt is what wakes the task from its wait.
     */
    private AnimationTask animationTask = null;

    private MediaPlayer playerView1 = null;
    private MediaPlayer playerView2 = null;

    public PopupDialog dialog;

    public Handler dialogHandler;
    /**
     * Seconds before the error and wait popups hand over to the home screen; set to 3 in onCreate.
     */
    public int popupDelay;
    /**
     * BUSY makes the stop and disconnect cases in messageHandler skip their close-and-popup work;
     * IDLE lets them run.
     */
    private int playerState = PlayerState.IDLE;
    private int volumeState = VolumeState.HIDDEN;

    /**
     * Holds the status code of the most recently posted player notification.
     */
    private int lastMessageWhat = 0;

    /**
     * Shows a 200 by 200, button-less, non-cancelable popup, then posts errorHomeRunnable after
     * popupDelay seconds (3000 ms with the delay of 3). Called directly by showFailurePopup and
     * attached to the OK button of the code 147 disconnect popup.
     */
    View.OnClickListener errorClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog 							= new PopupDialog(SplitscreenVideoActivity.this, "", "");
            dialog.background 				= getResources().getDrawable(R.drawable.popup_back_prpl);
            dialog.width 					= 200;
            dialog.height 					= 200;
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
            dialog.setCancelable(false);
            // With no buttons and cancel disabled, the popup can only go away through the timed
            // return home.
            dialog.buttons 					= new PopupDialog.DialogButton[0];
            // Showing a dialog on a finishing activity is skipped; the delayed return home below
            // is still posted either way.
            if (!SplitscreenVideoActivity.this.isFinishing()) {
                dialog.show();
            }

            // A fresh Handler on each click, so a runnable posted by an earlier click is not
            // removed by this one.
            dialogHandler = new Handler();
            dialogHandler.postDelayed(errorHomeRunnable, popupDelay * 1000);

        }
    };

    /**
     * Used by onBackPressed: shows a progress dialog and goes home after popupDelay seconds
     * instead of finishing at once.
     */
    View.OnClickListener waitClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            dialog = new ProgressDialog(SplitscreenVideoActivity.this);
            if (!SplitscreenVideoActivity.this.isFinishing()) {
                dialog.show();
            }

            dialogHandler = new Handler();
            dialogHandler.postDelayed(waitHomeRunnable, popupDelay * 1000);

        }
    };

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            // Restarts the activity with its current intent, which onNewIntent keeps up to date.
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    };

    /**
     * Button listener for the code 146 popups: clears the task, opens the splash screen and stops
     * further status handling.
     */
    View.OnClickListener splashClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            Log.i(tag, "Back to splash activity 1");

            Intent splashIntent = new Intent(SplitscreenVideoActivity.this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splashIntent);
            messageHandler = null;
            finish();

            Log.i(tag, "Back to splash activity 2");

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        account = new Account(SplitscreenVideoActivity.this);
        title = getString(R.string.home_splitscreen_label);

        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        setContentView(R.layout.activity_splitscreen_port);

        alertAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The literal comparison is always false, so popupDelay is always 3 here.
        popupDelay = "production".equals("dev") ? 0 : 3;

        int brightnessValue = AppState.settings.getBrightnessLevel();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The setting is a percentage; dividing by 100.0 keeps the fraction, e.g. 75 becomes 0.75,
        // where integer division would give 0 for anything under 100.
        params.screenBrightness = (float) (brightnessValue / 100.0);
        getWindow().setAttributes(params);

        // Keeps the display awake while the streams are on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The | operator evaluates both sides, which have no side effects. This is true when either
        // gateway is null.
        boolean streamUrlMissing = GatewayFactory.primary == null | GatewayFactory.secondary == null;

        // With a gateway missing there is nothing to play; the mode is resolved only for the
        // warning log and stays empty for any other mode.
        if (streamUrlMissing) {
            String networkMode = "";

            if (AppState.primaryStore.mode == ConnectionMode.CAMERA) {
                networkMode = "CAMERA";
            } else if (AppState.primaryStore.mode == ConnectionMode.LOCAL) {
                networkMode = "LOCAL";
            } else if (AppState.primaryStore.mode == ConnectionMode.REMOTE) {
                networkMode = "REMOTE";
            } else if (AppState.primaryStore.mode == ConnectionMode.NONE) {
                networkMode = "NONE";
            }

            Log.w(tag, "userID=" + account.getUserId() +
                    " networkMode=" + networkMode);

            Intent splashIntent = new Intent(SplitscreenVideoActivity.this, SplashActivity.class);
            splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(splashIntent);
            // Finishing inside onCreate makes the system skip onStart and onResume, which use the
            // gateways and player views without null checks.
            finish();

        } else {
            // Camera records are built from the device id each gateway reports.
            primaryCamera = new Camera(SplitscreenVideoActivity.this, GatewayFactory.primary.getCamera().getDeviceId());
            secondaryCamera = new Camera(SplitscreenVideoActivity.this, GatewayFactory.secondary.getCamera().getDeviceId());

            playerView1 = (MediaPlayer) findViewById(R.id.playerView1);
            // A transparent surface format keeps the surface from drawing opaque before video
            // arrives; the same format is set again on VRP_NEED_SURFACE.
            playerView1.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);

            playerView2 = (MediaPlayer) findViewById(R.id.playerView2);
            playerView2.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
        }
    }

    /**
     * Shows a wait popup and then takes the user back to the home screen
     */
    @Override
    public void onBackPressed() {

        // Passing null is fine because the listener never reads its View argument.
        waitClickListener.onClick(null);

    }

    @Override
    protected void onStart() {

        super.onStart();

        // The views stay null when onCreate redirected to the splash screen.
        if (playerView1 != null) {
            playerView1.onStart();
        }

        if (playerView2 != null) {
            playerView2.onStart();
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (playerView1 != null) {
            playerView1.onStop();
        }

        if (playerView2 != null) {
            playerView2.onStop();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Keeps getIntent current so retryClickListener restarts with the latest intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {

        super.onResume();

        // No null check here; this relies on onCreate having found both views, since the splash
        // redirect finishes before onResume.
        playerView1.onResume();
        playerView2.onResume();

        // Re-read on every resume so settings changes take effect before the next alert.
        soundTone 				= AppState.settings.getSoundTone();
        connectionLostVolume 	= AppState.settings.getConnectionLostVolume();
        soundVibrate 			= AppState.settings.getSoundVibrate();

        // main activities broadcast receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(videoLostReceiver, new IntentFilter("videoLost"));

        // Only remote sessions time out. For example, a Wi-Fi timeout of 5 posts the runnable
        // 300000 ms ahead, while cellular networks use cellTimeout.
        if (NetworkUtils.isRemote()) {
            wifiTimeout = AppState.settings.getVideoWiFiTimeout();
            cellTimeout = AppState.settings.getVideoCellTimeout();

            // start the activity timeout countdown
            if (NetworkUtils.isConnectedToWifi(this)) {
                timeoutHandler.postDelayed(timeoutRunnable, wifiTimeout * 60 * 1000);
            } else {
                timeoutHandler.postDelayed(timeoutRunnable, cellTimeout * 60 * 1000);
            }
        }

        // Both gateways must be active; otherwise status handling is cut off and the activity
        // finishes without opening either player.
        if (!GatewayFactory.primary.state.equals(Gateway.State.STOPPED)
                && !GatewayFactory.secondary.state.equals(Gateway.State.STOPPED)) {

            try {
                // an rtsp gateway address sends the user back home
                if (GatewayFactory.primary.getHttpAddress().contains("rtsp")
                        || GatewayFactory.secondary.getHttpAddress().contains("rtsp")) {

                    Intent intentPopup = new Intent(this, HomeActivity.class);
                    intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intentPopup);
                }

            } catch (GatewayException exception) {

                Log.i(tag, "gatewayException: " + exception.getMessage());
                showFailurePopup();
                return;
            }

            Log.i(tag, "starting video with url " + GatewayFactory.primary.streamUrl);

            // The view is kept invisible until the player asks for a surface; this activity is
            // passed as the callback that receives Status and OnReceiveData.
            if (GatewayFactory.primary.state.equals(Gateway.State.READY)) {
                playerView1.setVisibility(View.INVISIBLE);
                playerView1.Open(GatewayFactory.primary.streamUrl, -1, 5000, 3000, 1, 1, 1, 1, 1, 1, 5000, 0, this);

            } else {
                showFailurePopup();
                return;
            }

            Log.i(tag, "starting video with url " + GatewayFactory.secondary.streamUrl);

            // If only the secondary is not READY, the primary player opened above stays open while
            // the failure popup runs.
            if (GatewayFactory.primary.state.equals(Gateway.State.READY) && GatewayFactory.secondary.state.equals(Gateway.State.READY)) {
                playerView2.setVisibility(View.INVISIBLE);
                playerView2.Open(GatewayFactory.secondary.streamUrl, -1, 5000, 3000, 1, 1, 1, 1, 1, 1, 5000, 0, this);

            } else {
                showFailurePopup();
                return;
            }

        } else {
            // Cuts off status handling before finishing, as the timeout does.
            messageHandler = null;

            finish();
        }
    }

    /**
     * Always finishes, so the activity never survives being paused and the gateways are stopped
     * each time.
     */
    @Override
    protected void onPause() {

        super.onPause();

        // unregister the broadcast receiver for this activity
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoLostReceiver);

        // A GatewayException from either stop is swallowed so the player and timeout teardown
        // below still runs; if the primary throws, the secondary stop is not reached.
        try {
            GatewayFactory.primary.stop();
            GatewayFactory.secondary.stop();

        } catch (GatewayException e) {}

        playerView1.onPause();
        playerView2.onPause();

        // Removes the pending remote timeout so it cannot fire after leaving.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        finish();

    }

    @Override
    protected void onDestroy() {

        // Null checks cover the splash redirect in onCreate, where the views were never looked up.
        if (playerView1 != null) {
            playerView1.onDestroy();
        }

        if (playerView2 != null) {
            playerView2.onDestroy();
        }

        // Asks for a collection after releasing both players' native resources.
        System.gc();

        super.onDestroy();
    }

    /**
     * Runs on the main thread, so every view change and popup below is made there, whatever thread
     * the player calls Status from.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message message) {

            // Status only posts non-null PlayerNotifyCodes, so obj is always set here.
            MediaPlayer.PlayerNotifyCodes notifyCode = (MediaPlayer.PlayerNotifyCodes) message.obj;
            Log.i(tag, "handleMessage: " + notifyCode.name());

            switch (notifyCode) {
                case CP_CONNECT_STARTING:
                    playerState = PlayerState.BUSY;
                    playerView1.setVisibility(View.INVISIBLE);
                    playerView2.setVisibility(View.INVISIBLE);
                    volumeState = VolumeState.HIDDEN;
                    break;

                // The player asks for its surface, so both views become visible together and their
                // surfaces are set transparent.
                case VRP_NEED_SURFACE:

                    playerState = PlayerState.BUSY;

                    playerView1.setVisibility(View.VISIBLE);
                    playerView2.setVisibility(View.VISIBLE);

                    SurfaceHolder holder1 = playerView1.getSurfaceView().getHolder();
                    SurfaceHolder holder2 = playerView2.getSurfaceView().getHolder();

                    holder1.setFormat(PixelFormat.TRANSPARENT);
                    holder2.setFormat(PixelFormat.TRANSPARENT);
                    break;

                case PLP_PLAY_SUCCESSFUL:
                    playerState = PlayerState.IDLE;

                    if (animationTask != null) {
                        animationTask.cancelled = true;
                        animationTask.cancel(true);
                    }
                    break;

                case PLP_CLOSE_STARTING:
                    playerState = PlayerState.BUSY;

                    if (animationTask != null) {
                        animationTask.cancelled = true;
                        animationTask.cancel(true);
                    }

                    playerView1.setVisibility(View.INVISIBLE);
                    playerView2.setVisibility(View.INVISIBLE);
                    break;
                case PLP_CLOSE_SUCCESSFUL:
                    playerState = PlayerState.IDLE;

                    if (animationTask != null) {
                        animationTask.cancelled = true;
                        animationTask.cancel(true);
                    }
                    playerView1.setVisibility(View.INVISIBLE);
                    playerView2.setVisibility(View.INVISIBLE);

                    System.gc();
                    break;

                // These failures only stop the animation and hide the views; no alert or popup is
                // shown for them.
                case PLP_CLOSE_FAILED:
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:

                    playerState = PlayerState.IDLE;

                    if (animationTask != null) {
                        animationTask.cancelled = true;
                        animationTask.cancel(true);
                    }

                    playerView1.setVisibility(View.INVISIBLE);
                    playerView2.setVisibility(View.INVISIBLE);
                    break;

                case CP_INTERRUPTED:
                    playerState = PlayerState.IDLE;

                    if (animationTask != null) {
                        animationTask.cancelled = true;
                        animationTask.cancel(true);
                    }

                    playerView1.setVisibility(View.INVISIBLE);
                    playerView2.setVisibility(View.INVISIBLE);

                    break;

                // The guard skips these codes while an earlier code left the state BUSY; e.g.
                // after CP_CONNECT_STARTING, VRP_NEED_SURFACE, PLP_CLOSE_STARTING or any unlisted
                // code, a stop is ignored until a code that resets IDLE, such as
                // PLP_PLAY_SUCCESSFUL, arrives.
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:

                    // check to see if popup notification is already happening
                    if (playerState != PlayerState.BUSY) {

                        if (animationTask != null) {
                            animationTask.cancelled = true;
                            animationTask.cancel(true);
                        }

                        // BUSY is set only for the duration of the two Close calls and reset to
                        // IDLE at the end of the case.
                        playerState = PlayerState.BUSY;
                        playerView1.Close();
                        playerView2.Close();

                        playerView1.setVisibility(View.INVISIBLE);
                        playerView2.setVisibility(View.INVISIBLE);

                        playerState = PlayerState.IDLE;
                    }
                    break;

                // A lost connection closes both streams, plays the alert and shows one popup,
                // chosen by the same test twice: on a network change or remote session with the
                // secondary store in LOCAL mode it is code 146 leading to the splash screen,
                // otherwise code 147 leading to the timed error popup.
                case CP_ERROR_DISCONNECTED:

                    // check to see if popup notification is already happening
                    if (playerState != PlayerState.BUSY) {

                        playerState = PlayerState.BUSY;
                        playerView1.Close();
                        playerView2.Close();

                        playAlertSound();

                        Message popupMessage;

                        if ((NetworkChangeReceiver.networkChanged || NetworkUtils.isRemote())
                                && AppState.secondaryStore.mode == ConnectionMode.LOCAL) {
                            popupMessage = Message.findByCode(146);

                        } else {
                            popupMessage = Message.findByCode(147);
                        }

                        // Show the error popup
                        PopupDialog popup = new PopupDialog(SplitscreenVideoActivity.this, popupMessage);
                        PopupDialog.DialogButton buttonExit = popup.new DialogButton(getResources().getString(R.string.ok));

                        //this handles the difference between a network change and error loading active session
                        if ((NetworkChangeReceiver.networkChanged || NetworkUtils.isRemote())
                                && AppState.secondaryStore.mode == ConnectionMode.LOCAL) {
                            buttonExit.listener = splashClickListener;

                        } else {
                            buttonExit.listener = errorClickListener;
                        }

                        popup.buttons = new PopupDialog.DialogButton[]{buttonExit};
                        popup.setCanceledOnTouchOutside(false);
                        popup.setCancelable(false);
                        // Unlike the click listeners, this show has no isFinishing check.
                        popup.show();

                        playerView1.setVisibility(View.INVISIBLE);
                        playerView2.setVisibility(View.INVISIBLE);

                        playerState = PlayerState.IDLE;
                    }
                    break;

                default:
                    // Any code not listed leaves the state BUSY, which holds off the stop and
                    // disconnect handling until a listed code sets IDLE.
                    playerState = PlayerState.BUSY;
                    break;
            }
        }
    };

    /**
     * Plays the alert sound and vibration, restoring the volume to its original state afterwards
     */
    private void playAlertSound() {

        // "None" skips the sound but not the vibration below; only "Alarm", "Tone" and "Beep"
        // create a player.
        if (!soundTone.equals("None")) {

            int restoreVolume = alertAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // The percentage setting is scaled to the stream maximum and truncated; e.g. 50 with a
            // maximum of 15 gives 7.5, so 7.
            int desiredVolume = (int) ((connectionLostVolume / 100.0f) * alertAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            alertAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, desiredVolume, 0);


            if (soundTone.equals("Alarm")) {

                AppState.mediaPlayer = android.media.MediaPlayer.create(this, R.raw.alarm);

            } else if (soundTone.equals("Tone")) {

                AppState.mediaPlayer = android.media.MediaPlayer.create(this, R.raw.tone);

            } else if (soundTone.equals("Beep")) {

                AppState.mediaPlayer = android.media.MediaPlayer.create(this, R.raw.beep);

            }

            // Exceptions from prepare are only printed; start is still called afterwards.
            try {
                AppState.mediaPlayer.prepare();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            AppState.mediaPlayer.start();

            // Hands the pre-alert volume to a background task that waits for the sound to end and
            // then restores it.
            new VolumeRestoreTask().execute(restoreVolume);

        }

        try {

            // Any exception here, including from getting the vibrator, is printed and ignored.
            if (soundVibrate) {

                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Starts at once, then three 500 ms pulses separated by 500 ms pauses; -1 plays
                // the pattern once without repeating.
                long[] pattern = {0, 500, 500, 500, 500, 500, 500};
                vibrator.vibrate(pattern, -1);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Broadcast receiver to handle notification and display popup
    private BroadcastReceiver videoLostReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The alert plays before either branch, so it sounds whether the user stays on a popup
            // or is sent home.
            playAlertSound();

            // Remote session with the secondary store in LOCAL mode: show code 146 and log out to
            // the splash screen; otherwise go home and broadcast code 147 after 2.5 s.
            if ((NetworkUtils.isRemote() && AppState.secondaryStore.mode == ConnectionMode.LOCAL)) {

                // Network change failure, log user out and take to splash page
                Message popupMessage = Message.findByCode(146);

                PopupDialog popup = new PopupDialog(SplitscreenVideoActivity.this, popupMessage);

                PopupDialog.DialogButton buttonExit = popup.new DialogButton(getResources().getString(R.string.ok));
                buttonExit.listener = splashClickListener;

                popup.buttons = new PopupDialog.DialogButton[]{buttonExit};
                popup.setCanceledOnTouchOutside(false);
                // Only outside touches are blocked; setCancelable is not called on this popup.
                popup.show();

            } else {

                // Take user home and display notification
                Intent intentPopup = new Intent(SplitscreenVideoActivity.this, HomeActivity.class);

                startActivity(intentPopup);
                finish();

                Thread thread = new Thread(new Runnable() {
                    public void run() {

                        try {
                            Thread.sleep(2500);

                        } catch (InterruptedException e) {
                            Log.e(tag, "InterruptedException for popup message thread");
                            e.printStackTrace();
                        }

                        Intent showFailureIntent = new Intent("infoPopup");
                        showFailureIntent.putExtra("popup_code", 147);

                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(showFailureIntent);
                    }
                });
                thread.start();
            }
        }
    };

    /**
     * Plays the alert, shows the error popup and then broadcasts the matching info popup code
     */
    private void showFailurePopup() {

        // The error popup goes home after popupDelay seconds (3 s), and the info popup is
        // broadcast after 4 s, so it lands after the home switch has been started.
        playAlertSound();

        errorClickListener.onClick(null);

        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(4000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                Intent showFailureIntent = new Intent("infoPopup");

                // Maps the error code to the info popup: 60 gives 150, 61 gives 147, and null or
                // any other value gives 146.
                if (errorCode == null) {
                    showFailureIntent.putExtra("popup_code", 146);

                } else if (errorCode == 60) {
                    showFailureIntent.putExtra("popup_code", 150);

                } else if (errorCode == 61) {
                    showFailureIntent.putExtra("popup_code", 147);

                } else {
                    showFailureIntent.putExtra("popup_code", 146);
                }

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(showFailureIntent);
            }
        });
        thread.start();
    }

    /**
     * Cycles a status text of title plus one to three dots every 300 ms, handing each step to the
     * UI thread and waiting for it before going on. The activity field must be set before execute,
     * since onPostExecute clears the activity's reference through it.
     */
    private final class AnimationTask extends AsyncTask<Object, String, Boolean> {
        boolean cancelled;
        String title;
        String statusText;
        SplitscreenVideoActivity activity;

        protected final void onPreExecute() {
            super.onPreExecute();
        }

        protected final Boolean doInBackground(Object[] params) {
            return animateDots();

        }

        protected final void onCancelled() {
            super.onCancelled();
        }

        protected final void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // AsyncTask skips onPostExecute after cancel, so a cancelled task stays referenced by
            // the activity.
            activity.animationTask = null;
        }

        private Boolean animateDots() {
            // Starting at 4 skips the rebuild on the first pass, so the texts run "title...", then
            // "title.", "title..", "title..." and back to one dot, as the wrap below resets ndots
            // from 4 to 1.
            int ndots = 4;

            try {
                if (cancelled) {
                    return true;
                }

                statusText = title + "...";

                // Inside this Runnable, this is uiUpdate itself, so it notifies the same monitor
                // the background thread waits on; while cancelled it skips the notify, and the
                // waiting thread then only leaves its wait through the interrupt from
                // cancel(true).
                final Runnable uiUpdate = new Runnable() {
                    public void run() {

                        if (!cancelled) {
                            synchronized (this) {
                                this.notify();

                            }
                        }
                    }
                };

                do {

                    try {
                        Thread.sleep(300);

                    } catch (InterruptedException e) {
                        cancelled = true;
                    }

                    if (cancelled) {
                        break;
                    }

                    if (ndots <= 3) {
                        statusText = title;

                        for (int i = 0; i < ndots; i++) {
                            statusText += ".";
                        }
                    }

                    // The background thread holds the monitor while posting, and wait releases it,
                    // so the UI runnable cannot notify before the wait has begun.
                    synchronized (uiUpdate) {
                        activity.runOnUiThread(uiUpdate);
                        try {
                            uiUpdate.wait();

                        } catch (InterruptedException e) {
                            cancelled = true;
                        }
                    }

                    if (cancelled) {
                        break;
                    }

                    ndots++;

                    if (ndots > 3) {
                        statusText = title;
                        ndots = 1;
                    }

                } while (!isCancelled());

            } catch (Exception e) {
                // Catch-all: any failure simply ends the animation
            }

            return true;
        }
    }

    /**
     * Static so it holds no activity reference; params[0] must be the Integer volume saved before
     * the alert raised it.
     */
    public static final class VolumeRestoreTask extends AsyncTask<Object, String, Boolean> {

        protected final Boolean doInBackground(Object[] params) {
            return restoreVolume(params);
        }

        private static Boolean restoreVolume(Object... params) {
            int restoreVolume = (Integer) params[0];

            // Polls every 100 ms until the shared player has stopped playing or is gone. The task that
            // still finds it restores the volume and releases it; a later task, whose saved volume may
            // be the alert's own, finds it gone and leaves the volume as restored.
            while (AppState.mediaPlayer != null && AppState.mediaPlayer.isPlaying()) {

                try {

                    Thread.sleep(100);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (AppState.mediaPlayer != null) {
                alertAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, restoreVolume, 0);
                AppState.mediaPlayer.release();
                AppState.mediaPlayer = null;
            }

            return true;
        }
    }

    private Runnable waitHomeRunnable = new Runnable() {
        public void run() {

            Intent intentPopup = new Intent(SplitscreenVideoActivity.this, HomeActivity.class);
            intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentPopup);
            finish();
        }
    };

    private Runnable errorHomeRunnable = new Runnable() {
        public void run() {

            Intent intentPopup = new Intent(SplitscreenVideoActivity.this, HomeActivity.class);
            intentPopup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intentPopup);
            finish();
        }
    };

    /**
     * Player callback: turns the numeric status into a PlayerNotifyCodes and posts it to
     * messageHandler; forValue returns null for unknown codes, and those are dropped. Always
     * returns 0.
     */
    public int Status(int statusCode) {

        MediaPlayer.PlayerNotifyCodes code = MediaPlayer.PlayerNotifyCodes.forValue(statusCode);

        // A null handler means the activity is leaving, so statuses arriving after that are
        // ignored.
        if ((messageHandler != null) && (code != null)) {
            android.os.Message msg = new android.os.Message();
            msg.obj = code;
            // The what is the status code, so this removes only a still queued status of the same
            // code; statuses of other codes are each handled in turn.
            msg.what = statusCode;
            messageHandler.removeMessages(msg.what);
            lastMessageWhat = msg.what;
            messageHandler.sendMessage(msg);
        }

        return 0;
    }

    /**
     * Frame data from the player is only logged; nothing is rendered or stored from it.
     */
    public int OnReceiveData(ByteBuffer buffer, int size, long timestamp) {

        Log.i(tag, "Form Native Player OnReceiveData: " + "size: " + size + ", pts: " + timestamp);

        return 0;
    }

    /**
     * Int constants used instead of an enum; only HIDDEN is assigned in this activity.
     */
    private static final class VolumeState {
        public static final int HIDDEN 	    = 1;
        public static final int VISIBLE 	= 2;

        private static final int[] stateValues = {
                HIDDEN,
                VISIBLE};

        protected VolumeState() {
        }

    }


    /**
     * BUSY while a connect, close or popup sequence is under way; IDLE once it has settled.
     */
    private static final class PlayerState {

        public static final int BUSY 	    = 1;
        public static final int IDLE 		= 2;

        private static final int[] stateValues = {
                BUSY,
                IDLE};

        protected PlayerState() {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The logout item is offered only for sessions that are not local.
        if (!NetworkUtils.isLocal()) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.logout, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Main log out function for the app from the action bar
            case R.id.action_logout:
                // Logging out clears the task so the splash screen becomes the only activity;
                // other items go to BaseActivity.
                Intent splashIntent = new Intent(SplitscreenVideoActivity.this, SplashActivity.class);
                splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(splashIntent);
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;

    }
}
