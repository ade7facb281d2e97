/*
 * Plays a camera's live stream full screen and surrounds it with touch controls for pan/tilt,
 * pinch zoom, brightness, volume, snapshots, recording and push-to-talk. The media player reports
 * progress through Status(), which queues each notification to statusHandler on the main thread.
 * That handler keeps playerStatus, playerOpen and the status text in step, and it starts or
 * cancels the ConnectingTask dots animation. onResume opens the stream only when the primary
 * gateway is READY. onPause either hands audio to BackgroundAudioService or stops the gateway and
 * finishes. The overlayLayer value records which slider or control layer is showing, and the click
 * and tap listeners move it between those states.
 */
package com.telsarel.mscsecure.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.audio.TalkbackSender;
import com.telsarel.mscsecure.audio.TransferSender;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.PrivacyDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.gateway.Gateway;
import com.telsarel.mscsecure.gateway.GatewayException;
import com.telsarel.mscsecure.gateway.GatewayFactory;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.receiver.NetworkChangeReceiver;
import com.telsarel.mscsecure.service.BackgroundAudioService;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.PtzCommandTask;
import com.openhapp.android.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayer.MediaPlayerCallback;
import veg.mediaplayer.sdk.MediaPlayer.PlayerNotifyCodes;
import veg.mediaplayer.sdk.MediaPlayer.VideoShot;

/**
 * Acts as the player's callback target, so Status() and OnReceiveData() are called by the media
 * player rather than by this class.
 */
public class VideoPlayerActivity extends BaseActivity implements MediaPlayerCallback {
	/**
	 * Request code passed with the microphone permission request; onRequestPermissionsResult only
	 * acts on results that carry this value.
	 */
	private final int permissionRequestCode = 100; 
	/**
	 * Lowest brightness percent applied to the window or saved, so the slider can never blank the
	 * screen; anything below 5 is raised to 5.
	 */
	private final int minBrightness = 5;
	private final int defaultPlanLevel = 6;
	private final int initialLayoutFlag = 1;
	/**
	 * Which overlay is showing; onResume sets it to EMPTY, and closeActiveSlider and
	 * SingleTapListener read it without a null check, so they depend on onResume having run.
	 */
	private OverlayLayer overlayLayer;
	private Camera camera;
	private Account account;
	private Integer userType;
	private Integer planType;
	private Integer planLevel;
	private TextView titleText;
	private Typeface trebuchetFont;
	private Typeface trebuchetBoldFont;
	private ImageView logoutButton;
	private ImageView backButton;
	private ImageView homeButton;
	private ImageView snapshotButton;
	private ImageView recordButton;
	private ImageView talkSideButton;
	private ImageView brightnessButton;
	private ImageView volumeButton;
	private ImageView talkSoloButton;
	private ImageView filterButton;
	/**
	 * Static so the alert settings loaded in onResume are visible outside this instance; playAlert
	 * reads all three.
	 */
	public static String soundTone;
	public static Integer connectionLostVolume;
	public static Boolean soundVibrate;
	private DisplayMetrics displayMetrics;
	private String disconnectedText;
	private String reconnectingText;
	private String connectingText;
	private Drawable brightnessOnDrawable;
	private Drawable brightnessOffDrawable;
	private Drawable talkOnDrawable;
	private Drawable talkOffDrawable;
	private Drawable talkSideOnDrawable;
	private Drawable talkSideOffDrawable;
	private Drawable recordOnDrawable;
	private Drawable recordOffDrawable;
	private Drawable filterOnDrawable;
	private Drawable filterOffDrawable;
	private boolean panTiltAvailable;
	private boolean soloTalkAllowed;
	private boolean privacyMode;
	private RelativeLayout controlContainer;
	private RelativeLayout panTiltContainer;
	LinearLayout volumeLayout;
	private DiscreteSeekBar volumeSlider;
	private DiscreteSeekBar brightnessBar;
	private DiscreteSeekBar filterSeekBarA;
	private DiscreteSeekBar filterSeekBarB;
	private int filterLevelA;
	private int filterLevelB;
	private boolean recording = false;
	private boolean snapshotPending = false;
	private String videoFilePath;
	private String panDirection;
    private boolean zoomEnabled = false;
    private float zoomFactor = 1.0f;
    private long lastLongPressTime = 0;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector tapGestureDetector;
    private GestureDetector panGestureDetector;
	/**
	 * Static so that the static endTalk() can restore the music stream volume without an activity
	 * reference.
	 */
	private static AudioManager volumeAudioManager;
	private PrivacyDialog privacyDialog;
	/**
	 * When true, onPause neither starts background audio nor closes the player.
	 */
	private boolean playerKeepAlive;
	/**
	 * Set when this screen is leaving for good; onPause then stops the gateway and finishes
	 * instead of starting background audio.
	 */
	private boolean sessionEnded;
	private boolean finishRequested = false;
	private String deviceId;
	/**
	 * Static, so a talk started here blocks a second start until endTalk() clears it, even from
	 * outside this instance.
	 */
	private static boolean talking = false;
	/**
	 * Static so stopCommandThread() can interrupt the last pan/tilt command from anywhere; each
	 * new command replaces it.
	 */
	private static Thread commandThread;
	private Thread talkThread;
	TextView statusTextPublic = null;
	private Integer videoWiFiTimeout;
	private Integer videoCellTimeout;
	private File snapshotFile;
	private String httpAddress = null;
	/**
	 * BUSY while a connect, surface setup or close is in progress; stop notifications that arrive
	 * while BUSY are ignored by statusHandler.
	 */
	private int playerStatus = PlayerState.IDLE;
	/**
	 * Picks "connecting" or "reconnecting" text for the next CP_CONNECT_STARTING; that case puts
	 * it back to INITIAL.
	 */
	private int connectPhase = ConnectPhase.INITIAL;
	
	public Handler handler;
	public PopupDialog progressDialog;
	/**
	 * Posts timeoutRunnable on the main thread; onPause removes it so the timeout only runs while
	 * this screen is in front.
	 */
	private final Handler delayHandler = new Handler();
	private Boolean hasPendingResume = false;
	private Boolean showHome;
	private String pendingUrl = null;
	private Thread pendingThread;
	private String aspectRatio;
	private int aspectWidth;
	private int aspectHeight;
	
	@Override
	public int OnReceiveData(ByteBuffer data, int size, long timeStamp)
	{
		// callback where data from streaming channels is received
		return 0;
	}
	
    /**
     * Clears the status text and stops any running dots animation. Setting stopRequested stops the
     * UI runnable from writing text, and cancel(true) interrupts the background thread even when
     * it is blocked in wait().
     */
    private void resetConnectingState() {
    	statusTextPublic.setText("");
    	if (connectingTask != null)
    	{
			connectingTask.stopRequested = true;
			connectingTask.cancel(true);
    	}
    }
    
    private int lastMessageWhat = 0;

    /**
     * Plain int constants used as values of connectPhase.
     */
    private static final class ConnectPhase
    {
    	public final static int INITIAL = 1;
    	public final static int RECONNECT = 2;
    	
    	private static final int[] phaseValues = { INITIAL, RECONNECT };
    }

    /**
     * Plain int constants used as values of playerStatus.
     */
    private static final class PlayerState
    {
    	public final static int BUSY = 1;
    	public final static int IDLE = 2;
    	
    	private static final int[] stateValues = { BUSY, IDLE };
    }

    /**
     * Created during field initialisation, which happens on the main thread, so every message it
     * handles runs on the UI thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler statusHandler = new Handler() {
			// Overwritten in CP_CONNECT_STARTING before use, so its initial value never reaches
			// the screen.
			String text = connectingText;
            @Override
            public void handleMessage(Message inputMessage)
            {
            	// Status() always puts a PlayerNotifyCodes in obj, so this cast holds for every
            	// message this handler receives.
            	PlayerNotifyCodes code = (PlayerNotifyCodes) inputMessage.obj;
                switch (code)
                {
				case CP_STOPPED:
				case VDP_STOPPED:
				case VRP_STOPPED:
				case ADP_STOPPED:
				case ARP_STOPPED:
					// A stop notification is skipped while another step has marked the player
					// BUSY; otherwise the player is closed once and the screen shows the
					// disconnected text. playerStatus is BUSY only for the duration of Close().
					if (playerStatus == PlayerState.BUSY)
						break;
					
					resetConnectingState();
					playerStatus = PlayerState.BUSY;
					mediaPlayer.Close();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerStatus = PlayerState.IDLE;
					playerOpen = false;
					break;
					
				// Closing has begun; BUSY makes later stop notifications be ignored until
				// PLP_CLOSE_SUCCESSFUL or another code sets IDLE again.
				case PLP_CLOSE_STARTING:
					playerStatus = PlayerState.BUSY;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				case PLP_CLOSE_SUCCESSFUL:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					// Requests a collection once the player has released its resources.
					System.gc();
					playerOpen = false;
					break;
					
				case PLP_CLOSE_FAILED:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				// Connect, build, play and general errors all get the same handling: the animation
				// stops, the video is hidden behind the disconnected text, and the player is
				// marked closed.
				case CP_CONNECT_FAILED:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				case PLP_BUILD_FAILED:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				case PLP_PLAY_FAILED:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				case PLP_ERROR:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				// A lost connection alerts the user once: the BUSY guard drops repeats, the player
				// is closed, and the popup sends the user home or to the login screen.
				case CP_ERROR_DISCONNECTED:
					if (playerStatus == PlayerState.BUSY)
						break;
					
					playerStatus = PlayerState.BUSY;
					mediaPlayer.Close();
					showDisconnectedPopup();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerStatus = PlayerState.IDLE;
					playerOpen = false;
					break;
					
				case CP_INTERRUPTED:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText(disconnectedText);
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					playerOpen = false;
					break;
					
				// Starts a fresh dots animation with the phase's label. Any earlier one is
				// cancelled first, so only one ConnectingTask runs at a time.
				case CP_CONNECT_STARTING:
					if (connectPhase == ConnectPhase.RECONNECT) {
						text = reconnectingText;
					} else {
						text = connectingText;
					}
					
					resetConnectingState();
					connectingTask = new ConnectingTask(text);
					connectingTask.execute();
					playerStatus = PlayerState.BUSY;
					mediaPlayer.setVisibility(View.INVISIBLE);
					statusTextPublic.setVisibility(View.VISIBLE);
					connectPhase = ConnectPhase.INITIAL;
					break;
					
				// The player is ready to draw, so the video replaces the status text; the
				// transparent surface format is set again for the new surface.
				case VRP_NEED_SURFACE:
					playerStatus = PlayerState.BUSY;
					statusTextPublic.setVisibility(View.INVISIBLE);
					mediaPlayer.setVisibility(View.VISIBLE);
					mediaPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
					break;
					
				// Playback started; the animation stops and the text is cleared, but the player
				// stays visible from VRP_NEED_SURFACE.
				case PLP_PLAY_SUCCESSFUL:
					playerStatus = PlayerState.IDLE;
					resetConnectingState();
					statusTextPublic.setText("");
					break;
                
				case CP_RECORD_STARTED:
					Toast.makeText(getApplicationContext(), "Record Started. File " + mediaPlayer.RecordGetFileName(1), Toast.LENGTH_LONG).show();
					break;
					
                case CP_RECORD_STOPPED:
                	Toast.makeText(getApplicationContext(), "Record Stopped. File " + mediaPlayer.RecordGetFileName(0), Toast.LENGTH_LONG).show();
                	break;
				// Any other code marks the player BUSY, which blocks the plain stop handling until
				// a later code sets IDLE.
				default:
					playerStatus = PlayerState.BUSY;
					break;
                }
    	   	}
    	};
    
    /**
     * Called by the media player, usually off the main thread, so it only wraps the code in a
     * Message and hands it to statusHandler. Unknown values, or a null statusHandler after logout
     * or timeout, are dropped. Always returns 0.
     */
    @Override
	public int Status(int what)
    {
    	final PlayerNotifyCodes statusCode = PlayerNotifyCodes.forValue(what);
    	if (statusHandler != null && statusCode != null)
    	{
        	switch (statusCode) {
			default:
            	Message msg = new Message();
            	msg.obj = statusCode;
        	    // Each message's "what" is its code, so only a still queued repeat of the same
        	    // notification is dropped; other notifications are all handled, in order.
        	    msg.what = what;
        	    statusHandler.removeMessages(what);
        	    lastMessageWhat = msg.what;
            	statusHandler.sendMessage(msg);
				break;
        	}
    	}

    	return 0;
	}
    
	/**
	 * Loads the account and camera, stops background audio for this device, then finds every view,
	 * loads icons and fonts, wires the listeners and applies the saved brightness and current
	 * volume. Stream opening waits for onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		account = new Account(this);
	    showHome = AppState.settings.getShowHome();
		camera = new Camera(this, GatewayFactory.primary.getCamera().getDeviceId());
		deviceId = camera.getDeviceId();

		// stop background audio
		if (BackgroundAudioService.isRunning && !BackgroundAudioService.cameraId.equals(deviceId)) {
			BackgroundAudioService.isPlaying = false;
			stopService(new Intent(this, BackgroundAudioService.class));
		} else if (BackgroundAudioService.isRunning && BackgroundAudioService.cameraId.equals(deviceId)) {
			stopService(new Intent(this, BackgroundAudioService.class));
		}

	    // Get width and height
	    // =====================================================
	    displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    Integer height = displayMetrics.heightPixels;
	    // =====================================================
	    
	    setContentView(R.layout.activity_video_player);
	    
	    // Initialize images and fonts
	    recordOffDrawable = getResources().getDrawable(R.drawable.vp_record_off);
	    recordOnDrawable = getResources().getDrawable(R.drawable.vp_record_on);
	    talkOffDrawable = getResources().getDrawable(R.drawable.vp_talk_off);
	    talkOnDrawable = getResources().getDrawable(R.drawable.vp_talk_on);
	    talkSideOffDrawable = getResources().getDrawable(R.drawable.vp_talk_off);
	    talkSideOnDrawable = getResources().getDrawable(R.drawable.vp_talk_on);
	    brightnessOffDrawable = getResources().getDrawable(R.drawable.vp_brightness_off);
	    brightnessOnDrawable = getResources().getDrawable(R.drawable.vp_brightness_on);
	    filterOffDrawable = getResources().getDrawable(R.drawable.vp_filter_thresh_off);
	    filterOnDrawable = getResources().getDrawable(R.drawable.vp_filter_thresh_on);
	    trebuchetFont = Typeface.createFromAsset(this.getAssets(), "fonts/trebuc.ttf");
	    trebuchetBoldFont = Typeface.createFromAsset(this.getAssets(), "fonts/trebucbd.ttf");

	    mediaPlayer = (MediaPlayer) findViewById(R.id.playerView);
	    mediaPlayer.getSurfaceView().getHolder().setFormat(PixelFormat.TRANSPARENT);
	    
	    statusTextPublic = (TextView) findViewById(R.id.playerStatusText);
	    
	    connectingText = getString(R.string.connecting);
		reconnectingText = getString(R.string.reconnecting);
		disconnectedText = getString(R.string.disconnected);
		
	    userType = account.getUserType();
	    planType = account.getPlanType();
	    if (planType == null)
	    	planType = 1;
	    
	    titleText = (TextView) findViewById(R.id.title_bar_text);
	    // Scales the title with screen height in integer pixels; for example a 1920 px tall screen
	    // gives 50 * 1920 / 1200 = 80 px.
	    titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * height / 1200);
	    titleText.setTypeface(trebuchetFont);
	    
		// Set initial brightness
		int brightness = AppState.settings.getBrightnessLevel();
	    WindowManager.LayoutParams layout = getWindow().getAttributes();
	    // Saved brightness is a percent, and window brightness is 0 to 1; for example 40 becomes
	    // 0.4.
	    layout.screenBrightness = (float) (brightness / 100.0);
	    getWindow().setAttributes(layout);
	    // Integer division truncates before ceil runs, so 57 gives 5 and anything under 10 gives
	    // 0, which the next lines raise to 1.
	    filterLevelB = (int) Math.ceil(brightness / 10);
	    if (filterLevelB == 0)
	    	filterLevelB = 1;
	    
	    backButton = (ImageView) findViewById(R.id.vp_back_button);
	    
	    homeButton = (ImageView) findViewById(R.id.vp_home_button);
	    homeButton.setOnClickListener(homeClickListener);
	    
	    snapshotButton = (ImageView) findViewById(R.id.vp_snapshot_button);
	    snapshotButton.setOnClickListener(snapshotClickListener);
	    
	    talkSoloButton = (ImageView) findViewById(R.id.vp_talk_solo_button);
	    talkSoloButton.setOnTouchListener(talkTouchListener);
	    
	    brightnessButton = (ImageView) findViewById(R.id.vp_brightness_button);
	    brightnessButton.setOnClickListener(brightnessClickListener);
	    
	    volumeButton = (ImageView) findViewById(R.id.vp_volume_button);
	    volumeButton.setOnClickListener(volumeClickListener);
	    
	    logoutButton = (ImageView) findViewById(R.id.vp_logout_button);

	    // Setup pan/tilt listeners
	    panGestureDetector = new GestureDetector(this, new PanTiltGestureListener());
	    
	    ImageView panLeftButton = (ImageView) findViewById(R.id.vp_pan_left_button);
	    // Each arrow button records its direction, swaps its icon on press and release, and passes
	    // the event to the shared panGestureDetector, which decides between a short and a long
	    // move. It returns true so the button keeps getting the rest of the gesture.
	    panLeftButton.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView button = (ImageView) v;
				panDirection = "left";
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
			    {
					button.setImageDrawable(getResources().getDrawable(R.drawable.vp_left_arrow_on));
			    }
			    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			    {
			    	button.setImageDrawable(getResources().getDrawable(R.drawable.vp_left_arrow_off));
			    }
				
				panGestureDetector.onTouchEvent(event);
				return true;
			}
    	});

	    ImageView panRightButton = (ImageView) findViewById(R.id.vp_pan_right_button);
	    panRightButton.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView button = (ImageView) v;
				panDirection = "right";
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
			    {
					button.setImageDrawable(getResources().getDrawable(R.drawable.vp_right_arrow_on));
			    }
			    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			    {
			    	button.setImageDrawable(getResources().getDrawable(R.drawable.vp_right_arrow_off));
			    }
				
				panGestureDetector.onTouchEvent(event);
				return true;
			}
    	});
	    
	    ImageView tiltUpButton = (ImageView) findViewById(R.id.vp_tilt_up_button);
	    tiltUpButton.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView button = (ImageView) v;
				panDirection = "up";
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
			    {
					button.setImageDrawable(getResources().getDrawable(R.drawable.vp_up_arrow_on));
			    }
			    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			    {
			    	button.setImageDrawable(getResources().getDrawable(R.drawable.vp_up_arrow_off));
			    }
				
				panGestureDetector.onTouchEvent(event);
				return true;
			}
    	});
	    
	    ImageView tiltDownButton = (ImageView) findViewById(R.id.vp_tilt_down_button);
	    tiltDownButton.setOnTouchListener(new OnTouchListener()
    	{
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView button = (ImageView) v;
				panDirection = "down";
				
				if(event.getAction() == MotionEvent.ACTION_DOWN)
			    {
					button.setImageDrawable(getResources().getDrawable(R.drawable.vp_down_arrow_on));
			    }
			    else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			    {
			    	button.setImageDrawable(getResources().getDrawable(R.drawable.vp_down_arrow_off));
			    }
				
				panGestureDetector.onTouchEvent(event);
				return true;
			}
    	});
	    
	    brightnessBar = (DiscreteSeekBar) findViewById(R.id.vp_brightness_bar);
	    brightnessBar.setOnProgressChangeListener(brightnessProgressListener);
	    brightnessBar.setVisibility(View.INVISIBLE);
	    brightnessBar.setProgress(brightness);
	    
	    ImageView muteButton = (ImageView) findViewById(R.id.vp_mute_button);
	    muteButton.setOnClickListener(muteClickListener);
	    volumeLayout = (LinearLayout) findViewById(R.id.vp_volume_bar);
	    volumeLayout.setVisibility(View.INVISIBLE);
	    volumeSlider = (DiscreteSeekBar) findViewById(R.id.vp_volume_seekbar);
	    // Set before the slider is read below, so the initial volume sync in this method goes
	    // through these listeners.
	    volumeSlider.setOnProgressChangeListener(volumeProgressListener);
	    volumeAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        tapGestureDetector = new GestureDetector(this, new SingleTapListener());

	    controlContainer = (RelativeLayout) findViewById(R.id.overlay_control_container);
	    panTiltContainer = (RelativeLayout) findViewById(R.id.pan_tilt_container);

		RelativeLayout surfaceViewContainer = (RelativeLayout) findViewById(R.id.surfaceViewResizeableContainer);
		surfaceViewContainer.setOnTouchListener(surfaceTouchListener);
	    LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("statusUpdated"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(privacyReceiver, new IntentFilter("privacyUpdated"));
	    
		privacyMode = AppState.settings.getPrivacyMode();
	    int streamVolume = volumeAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    int maxStreamVolume = volumeAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    // Turns the music stream level into a percent with integer arithmetic; for example 7 of 15
	    // gives 700 / 15 = 46.
	    int volume = (streamVolume * 100) / maxStreamVolume;
	    
	    volumeSlider.setProgress(volume);
	    // Called by hand so the volume icon and mute button match the starting level before the
	    // user touches the slider.
	    volumeProgressListener.onStopTrackingTouch(volumeSlider);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	if (mediaPlayer != null)
    		mediaPlayer.onWindowFocusChanged(hasFocus);
    }
    
    /**
     * Back does not finish the activity here; it only closes the player, and the close
     * notifications then show the disconnected text.
     */
    @Override
    public void onBackPressed() {
    	mediaPlayer.Close();
    	if (playerOpen) {
    		playerOpen = false;
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mediaPlayer != null)
        	mediaPlayer.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null)
        	mediaPlayer.onStop();
    }
    
    /**
     * On "statusUpdated", rebuilds camera from deviceId so later commands and titles use fresh
     * settings.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	reloadCamera();
        }
    };
  
    /**
     * On "privacyUpdated", rereads privacy mode, so the next PrivacyDialog opens with the current
     * value.
     */
    private BroadcastReceiver privacyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	privacyMode = AppState.settings.getPrivacyMode();
        }
    };
    
    private void reloadCamera() {
    	camera = new Camera(this, deviceId);
    }
    
    /**
     * Shows a progress dialog unless the activity is finishing, then posts the switch to the home
     * screen. showErrorPopup calls it with a null view, which it never reads.
     */
    OnClickListener homeClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	progressDialog = new ProgressDialog(VideoPlayerActivity.this);
			if (!isFinishing())
				progressDialog.show();
	    	
    		handler = new Handler();
    		handler.post(homeRunnable);
        }
    };
    private Runnable homeRunnable = new Runnable() {
    	public void run() {
    		Intent homeIntent = new Intent(VideoPlayerActivity.this, HomeActivity.class);
    		// Clears the task so the home screen starts a fresh stack without this player.
    		homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(homeIntent);
    	}
    };
    
    private Runnable homeEndRunnable = new Runnable() {
    	public void run() {
    		sessionEnded = true;
    		Intent intentEnd = new Intent(VideoPlayerActivity.this, HomeActivity.class);
    		intentEnd.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(intentEnd);
    		finish();
    	}
    };
    
    OnClickListener restartClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Marks the session ended, then restarts this screen with the same intent.
        	sessionEnded = true;
    		Intent intentStartPlay = getIntent();
    		finish();
    		startActivity(intentStartPlay);
        }
    };
    
    OnClickListener logoutClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
    		Intent intentLogout = new Intent(VideoPlayerActivity.this, SplashActivity.class);
    		intentLogout.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(intentLogout);
    		// Nulling statusHandler makes Status() drop any later player notifications while the
    		// activity closes.
    		statusHandler = null;
    		finish();
        }
    };
    
    OnClickListener snapshotClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Any open slider is closed first, so it does not stay visible over the snapshot flow.
        	closeActiveSlider();
        	// The button stays disabled while the snapshot is being saved off the UI thread. It is
        	// re-enabled after the save, or at once when there is no frame yet.
        	snapshotButton.setEnabled(false);
        	// Take snapshot
        	new Thread(new Runnable() {
        		public void run() {
        	        // The file is named after the camera, a dash and a 14-digit timestamp from the
        	        // pattern below, with a .png ending, in a subfolder of the public Pictures
        	        // directory; mkdirs() makes the folder on first use.
        	        String fileName = camera.getName() + "-";
        	        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        	        		+ File. separator + "LensBoxPhoto";
        	        
        	        File file = new File(folder);
        	        file.mkdirs();
        	        Date d = new Date();
        	        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        			String filePath = folder + "/" + fileName + df.format(d) + ".png";
    				byte[] byteArray = null;
    				VideoShot shot = mediaPlayer.getVideoShot(-1, -1);
    				if (shot != null) {
    					// Copies the frame into an ARGB_8888 bitmap; copyPixelsFromBuffer needs
    					// the buffer to hold at least width * height * 4 bytes.
    					Bitmap bitmap = Bitmap.createBitmap(shot.getWidth(), shot.getHeight(), Bitmap.Config.ARGB_8888);
    					bitmap.copyPixelsFromBuffer(shot.getData());
           
           				try {
           					snapshotFile = new File(filePath);
           					snapshotFile.createNewFile();
            
           					ByteArrayOutputStream bos = new ByteArrayOutputStream();
           					// PNG is lossless, so the quality argument is not used by the
           					// compressor.
           					bitmap.compress(CompressFormat.PNG, 0, bos);
           					byteArray = bos.toByteArray();
            
           					FileOutputStream fos = new FileOutputStream(snapshotFile);
           					fos.write(byteArray);
           					fos.flush();
           					fos.close();
           				} catch (IOException e) {
           					e.printStackTrace();
           				}
            
           				runOnUiThread(new Runnable() {
           					public void run() {
           						snapshotButton.setEnabled(true);
           						
              	    	        // Let the media scanner pick up the new photo
              	    	        Handler h = new Handler();
              	    	        // After 1.5 s the media scanner is asked to index the file so it
              	    	        // shows up in gallery apps.
              	    	        h.postDelayed(new Runnable(){ public void run(){
              	    	        	MediaScannerConnection.scanFile(VideoPlayerActivity.this, new String[] {snapshotFile.toString()}, null,
              	    	        			new MediaScannerConnection.OnScanCompletedListener() {
              	    	        		public void onScanCompleted(String path, Uri uri) {
              	    	        		}
              	    	        	});
              	    	        }}, 1500);
           					}
           				});
    				} else {
    					runOnUiThread(new Runnable() {
    						public void run() {
    							snapshotButton.setEnabled(true);
    						}
    					});
    				}
        		}
        	}).start();	
        }
    };
    
    /**
     * Shows a fixed "Feature not available" popup that cannot be dismissed by touching outside it.
     */
    OnClickListener recordClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	PopupDialog popupDialog = new PopupDialog(VideoPlayerActivity.this, "Record", "Feature not available");
    		popupDialog.setCanceledOnTouchOutside(false);
    		popupDialog.show();
        }
    };
    
    OnClickListener recordToggleListener = new OnClickListener()
    {
    	@Override
        public void onClick(View v)
        {
        	int rate = mediaPlayer.getConfig().getAspectRatioZoomModePercent();
        	mediaPlayer.getConfig().setAspectRatioZoomModePercent((int) (rate * 1.2));
        	mediaPlayer.UpdateView();
        	
			// Toggles recording. Stopping scans the last file after 1.5 s, and starting builds a
			// timestamped .mp4 path in the public Movies folder and starts the player's recorder
			// on that folder with the auto-start and split-by-time flags.
			if (recording) {
				stopRecording();
				Handler h = new Handler();
	    	    h.postDelayed(new Runnable(){ public void run(){
	    	    	File file = new File(videoFilePath);
	    	        MediaScannerConnection.scanFile(VideoPlayerActivity.this, new String[] {file.toString()}, null,
	    	        		new MediaScannerConnection.OnScanCompletedListener() {
	    	        	public void onScanCompleted(String path, Uri uri) {
	    	            }
	    	        });
	    	    }}, 1500);
			} else {
				String fileName = camera.getName() + "-";
				String folder = Environment
						.getExternalStoragePublicDirectory(
								Environment.DIRECTORY_MOVIES)
						+ File.separator + "LensBoxPhoto";

				File file = new File(folder);
				file.mkdirs();
				Date d = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				videoFilePath = folder + "/" + fileName + df.format(d) + ".mp4";

				int recordType = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START) |
						MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME);
				mediaPlayer.RecordSetup(folder, recordType, 30, 0, "");
				mediaPlayer.RecordStart();
				recording = true;
			}
        }
    };
    
    OnClickListener brightnessClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Toggles the brightness slider. Closing it restores the pan/tilt arrows when the
        	// camera has them, and opening it hides them so the slider has the space.
        	if (brightnessBar.getVisibility() == View.VISIBLE) {
        		closeActiveSlider();
        		if (panTiltAvailable)
        			panTiltContainer.setVisibility(View.VISIBLE);
	            brightnessButton.setImageDrawable(brightnessOffDrawable);
	            overlayLayer = OverlayLayer.CONTROL_LAYER;
	        } else {
        		closeActiveSlider();
	        	hidePanTilt();
	            brightnessButton.setImageDrawable(brightnessOnDrawable);
	    	    brightnessBar.setVisibility(View.VISIBLE);
	    	    overlayLayer = OverlayLayer.BRIGHT_SLIDER;
	        }
        }
    };
    
    OnClickListener volumeClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Looks the views up again instead of using volumeLayout and volumeSlider, which point
        	// to the same ids.
        	LinearLayout volumeBar = (LinearLayout) findViewById(R.id.vp_volume_bar);
        	DiscreteSeekBar volumeSeekBar = (DiscreteSeekBar) findViewById(R.id.vp_volume_seekbar);
        	if (volumeBar.getVisibility() == View.VISIBLE) {
        		closeActiveSlider();
        		if (panTiltAvailable)
        			panTiltContainer.setVisibility(View.VISIBLE);
	            overlayLayer = OverlayLayer.CONTROL_LAYER;
        	} else {
        		closeActiveSlider();
	        	hidePanTilt();
	            
	    	    int currentVol = volumeAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	    	    int maxVol = volumeAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	    // Both values are ints, so the division already truncates before round; for
	    	    // example 7 of 15 gives 46.
	    	    int currentVolPct = Math.round((currentVol * 100) / maxVol);
	    	    
        	    volumeSeekBar.setProgress(currentVolPct);
        	    ImageView muteButton = (ImageView) findViewById(R.id.vp_mute_button);
        	    // At zero volume the mute button is hidden, since there is nothing left to mute.
        	    if (currentVolPct == 0)
        	    {
   	                volumeButton.setImageResource(R.drawable.vp_volume_active_muted);
   	                muteButton.setVisibility(View.INVISIBLE);
        	    }
        	    else
        	    {
   	                volumeButton.setImageResource(R.drawable.vp_volume_active_on);
   	                muteButton.setVisibility(View.VISIBLE);
        	    }
        	    
	    	    volumeBar.setVisibility(View.VISIBLE);
	    	    overlayLayer = OverlayLayer.VOL_SLIDER;
        	}
        }
    };
    
    /**
     * Toggles the two filter sliders together, with the same pan/tilt handling as the brightness
     * slider.
     */
    OnClickListener filterClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	if (filterSeekBarA.getVisibility() == View.VISIBLE) {
        		closeActiveSlider();
        		if (panTiltAvailable)
        			panTiltContainer.setVisibility(View.VISIBLE);
        		filterButton.setImageDrawable(filterOffDrawable);
	            overlayLayer = OverlayLayer.CONTROL_LAYER;
        	} else {
        		closeActiveSlider();
	        	hidePanTilt();
	            filterButton.setImageDrawable(filterOnDrawable);
	            filterSeekBarA.setVisibility(View.VISIBLE);
	            filterSeekBarB.setVisibility(View.VISIBLE);
	    	    overlayLayer = OverlayLayer.FILTER_SLIDER;
        	}
        }
    };
    
    OnClickListener muteClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
        	// Mutes only when the volume is above zero; the slider change goes through
        	// volumeProgressListener, which sets the stream volume.
        	if (volumeSlider.getProgress() != 0) {
        		volumeSlider.setProgress(0);
                volumeButton.setImageResource(R.drawable.vp_volume_active_muted);
        	    ImageView muteButton = (ImageView) findViewById(R.id.vp_mute_button);
        	    muteButton.setVisibility(View.INVISIBLE);
        	}
        }
    };
    
    OnClickListener privacyClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
			closeActiveSlider();
        	// The dialog starts from the current privacy mode, which privacyReceiver keeps up to
        	// date.
        	privacyDialog = new PrivacyDialog(VideoPlayerActivity.this, privacyMode);
			privacyDialog.setCanceledOnTouchOutside(false);
			privacyDialog.show();
        }
    };
    
    /**
     * Changes the window brightness live while dragging, and saves it only when the finger lifts,
     * so settings are written once per drag.
     */
    DiscreteSeekBar.OnProgressChangeListener brightnessProgressListener = new DiscreteSeekBar.OnProgressChangeListener() {
    	@Override
    	public void onStopTrackingTouch(DiscreteSeekBar brightnessBar)
    	{
    		final int value = brightnessBar.getProgress();
    		// filterLevelB is worked out from the raw value, before the minimum below is applied.
    		filterLevelB = value;
		    filterLevelB = (int) Math.ceil(filterLevelB / 10);
		    
		    int fixedValue = value;
		    if (value < minBrightness)
		    	fixedValue = minBrightness;
		    	
			// Save the brightness level
		    AppState.settings.setBrightnessLevel(fixedValue);
    	}

		@Override
		public void onProgressChanged(int newValue) {
		    WindowManager.LayoutParams layout = getWindow().getAttributes();
		    int actualValue = newValue;
		    if (newValue < minBrightness)
		    	actualValue = minBrightness;
		    // Example: a value of 2 is raised to 5 and applied as 0.05.
		    layout.screenBrightness = (float) (actualValue / 100.0);
		    getWindow().setAttributes(layout);
		}
    };
    
    /**
     * Picks the volume icon from two facts: whether the volume bar is open, which selects the
     * "active" icons, and whether the level is zero. The mute button shows only above zero.
     */
    DiscreteSeekBar.OnProgressChangeListener volumeProgressListener = new DiscreteSeekBar.OnProgressChangeListener() {
    	@Override
    	public void onStopTrackingTouch(DiscreteSeekBar volumeBar)
    	{
		    int visibility = volumeLayout.getVisibility();
		    int progress = volumeSlider.getProgress();
		    ImageView view = (ImageView) findViewById(R.id.vp_mute_button);
		    if (visibility == View.VISIBLE && progress == 0) {
                volumeButton.setImageResource(R.drawable.vp_volume_active_muted);
                view.setVisibility(View.INVISIBLE);
			} else if (visibility != View.VISIBLE && progress == 0) {
                volumeButton.setImageResource(R.drawable.vp_volume_muted);
                view.setVisibility(View.INVISIBLE);
			} else if (visibility == View.VISIBLE && progress > 0) {
                volumeButton.setImageResource(R.drawable.vp_volume_active_on);
                view.setVisibility(View.VISIBLE);
			} else if (visibility != View.VISIBLE && progress > 0) {
                volumeButton.setImageResource(R.drawable.vp_volume_on);
                view.setVisibility(View.VISIBLE);
			}
    	}

		@Override
		public void onProgressChanged(int newValue) {
	    	// Maps the 0 to 100 slider onto the stream's steps; for example 50 with a maximum of
	    	// 15 gives 7.5, rounded to 8.
	    	int maxVol = volumeAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	    	float newVolPct = (float) (newValue / 100.0);
	    	int newVol = Math.round((float) (newVolPct * maxVol));
		    volumeAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVol, 0);
		}
    };
    
    DiscreteSeekBar.OnProgressChangeListener filterBProgressListener = new DiscreteSeekBar.OnProgressChangeListener() {
    	@Override
    	public void onStopTrackingTouch(DiscreteSeekBar seekBar)
    	{
    		// Filter level B is kept as a tenth of the slider value; for example 73 gives 7.
    		int progress = seekBar.getProgress();
    	    filterLevelB = progress;
		    // rate value by dividing 100 by 10
		    filterLevelB = (int) Math.ceil(filterLevelB / 10);
    	}

		@Override
		public void onProgressChanged(int progress) {
		}
    };
    
    DiscreteSeekBar.OnProgressChangeListener filterAProgressListener = new DiscreteSeekBar.OnProgressChangeListener() {
    	@Override
    	public void onStopTrackingTouch(DiscreteSeekBar seekBar)
    	{
    		// Filter level A uses the same tenth scale as B.
    		int progress = seekBar.getProgress();
    	    filterLevelA = progress;
		    // rate value by dividing 100 by 10
		    filterLevelA = (int) Math.ceil(filterLevelA / 10);
    	}

		@Override
		public void onProgressChanged(int progress) {
		}
    };
    
    /**
     * Shows the record icon as pressed while the finger is down. Returning false lets the view
     * handle the click as well.
     */
    OnTouchListener recordTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
		    if(e.getAction() == MotionEvent.ACTION_DOWN)
		    {
	            recordButton.setImageDrawable(recordOnDrawable);
		    }
		    else if(e.getAction() == MotionEvent.ACTION_UP)
		    {
            	recordButton.setImageDrawable(recordOffDrawable);
		    }
		    // Returning false leaves the event for the view's own click handling.
		    return false;
        }
    };
    
    OnTouchListener talkSideTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
		    if(e.getAction() == MotionEvent.ACTION_DOWN)
		    {
	            talkSideButton.setImageDrawable(talkSideOnDrawable);
		    }
		    else if(e.getAction() == MotionEvent.ACTION_UP)
		    {
            	talkSideButton.setImageDrawable(talkSideOffDrawable);
		    }
		    return false;
        }
    };
    
    /**
     * Finds the button inside the touched view, so it is meant to be attached to the brightness
     * button or a view that contains it.
     */
    OnTouchListener brightnessTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
        	ImageView button = (ImageView) v.findViewById(R.id.vp_brightness_button);
        	
		    if(e.getAction() == MotionEvent.ACTION_DOWN)
		    {
		    	button.setImageDrawable(brightnessOnDrawable);
		    }
		    else if(e.getAction() == MotionEvent.ACTION_UP)
		    {
            	button.setImageDrawable(brightnessOffDrawable);
		    }
		    return false;
        }
    };
    
    /**
     * Press-to-talk: a press starts a talk, or asks for the microphone first, and the release
     * interrupts the sender thread. It returns true so the view keeps receiving the release.
     */
    OnTouchListener talkTouchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
		    if(e.getAction() == MotionEvent.ACTION_DOWN)
		    {
		    	// The static talking flag blocks a second start while a talk is active. It is
		    	// cleared by endTalk(), or when the microphone is refused.
		    	if (!talking)
		    	{
		            talkSoloButton.setImageDrawable(talkOnDrawable);
	
	        		// Set before the permission check, so a second press while the request dialog
	        		// is open does nothing.
	        		talking = true; // set talking status on
		            
		            if (ContextCompat.checkSelfPermission(VideoPlayerActivity.this,
	                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
	                {
	                	String [] permissions = {Manifest.permission.RECORD_AUDIO};
	                    requestPermissions(permissions, permissionRequestCode);
	                }
	            	else
	            	{
	            		startTalk();
	            	}
		    	}
		    }
		    else if(e.getAction() == MotionEvent.ACTION_UP)
		    {
		    	// No talk thread yet when the first press only asked for the microphone
		    	if (talkThread != null)
        			talkThread.interrupt();
	            talkSoloButton.setImageDrawable(talkOffDrawable);
		    }
		    return true;
        }
    };
    
    OnTouchListener surfaceTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
        	// Both detectors see every event, so a pinch and a tap are told apart by the detectors
        	// themselves. Returning true keeps the gesture coming to this view.
        	scaleDetector.onTouchEvent(e);
            tapGestureDetector.onTouchEvent(e);
            return true;
        }
    };
    
    /**
     * Turns a tap on an arrow into a short move and a held press into a long one. Horizontal moves
     * use twice the steps of vertical ones: 4 or 2 for a tap, 16 or 8 for a long press.
     */
    private final class PanTiltGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	int panSteps;
        	if (panDirection.equals("left") || panDirection.equals("right"))
        		panSteps = 4;
        	else
        		panSteps = 2;
        	sendPanCommand(panSteps);
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
        	long currentTime = System.currentTimeMillis();
            // Long presses are throttled to one command per 3 s; for example, one at 10000 ms
            // after one at 8000 ms is skipped, since 8000 + 3000 is more than 10000.
            if (3000 + lastLongPressTime <= currentTime) { // 3 seconds in milliseconds
            	lastLongPressTime = System.currentTimeMillis();
	        	int panSteps;
	        	if (panDirection.equals("left") || panDirection.equals("right"))
	        		panSteps = 16;
	        	else
	        		panSteps = 8;
            	sendPanCommand(panSteps);
            }
        }
        
        /**
         * Runs each command on its own thread so network work stays off the UI thread. If the
         * gateway address cannot be read, the last known address is used, which is null before the
         * first success.
         */
        private void sendPanCommand(int panSteps) {
			try {
				httpAddress = GatewayFactory.primary.getHttpAddress();
			} catch (GatewayException e) {
				e.printStackTrace();
			}
			commandThread = new Thread(new PtzCommandTask(camera, httpAddress, panDirection, panSteps));
			commandThread.start();
	    }
    }
    
    /**
     * GONE rather than INVISIBLE, so the arrows also give up their layout space.
     */
    private void hidePanTilt() {
		panTiltContainer.setVisibility(View.GONE);
    }
    
    // Hides whichever slider is open and resets its button
    private void closeActiveSlider() {
    	// Each open slider is hidden and its button set back to the idle icon; overlayLayer itself
    	// is left for the caller to change.
    	if (overlayLayer.equals(OverlayLayer.BRIGHT_SLIDER)) {
    		brightnessButton.setImageDrawable(brightnessOffDrawable);
    		brightnessBar.setVisibility(View.INVISIBLE);
    	} else if (overlayLayer.equals(OverlayLayer.VOL_SLIDER)) {
    		((LinearLayout) findViewById(R.id.vp_volume_bar)).setVisibility(View.INVISIBLE);
    		if (volumeSlider.getProgress() == 0)
    			volumeButton.setImageResource(R.drawable.vp_volume_muted);
    		else
    			volumeButton.setImageResource(R.drawable.vp_volume_on);
    	} else if (overlayLayer.equals(OverlayLayer.FILTER_SLIDER)) {
    		filterButton.setImageDrawable(filterOffDrawable);
    		filterSeekBarA.setVisibility(View.INVISIBLE);
    		filterSeekBarB.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Interrupts the last started pan/tilt thread and forgets it; calling it again is a no-op.
     */
    public static void stopCommandThread() {
    	if (commandThread != null) {
    		commandThread.interrupt();
    		commandThread = null;
    	}
    }
    
    /**
     * Stops the recorder and broadcasts a media scan for the last recorded path so the video shows
     * in the gallery.
     */
    private void stopRecording() {
    	mediaPlayer.RecordStop();
    	recording = false;
    	Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
    	scanIntent.setData(Uri.fromFile(new File(videoFilePath)));
    	sendBroadcast(scanIntent);
    }
    
    private final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Spreading the fingers (scale > 1) lowers zoomFactor, which is clamped to 0.1–1. The
            // zoom percent is 100 times it, so pinching back returns to 100%. For example, factor
            // 0.5 gives 50%.
            zoomFactor /= detector.getScaleFactor();
            zoomFactor = Math.max(0.1f, Math.min(zoomFactor, 1f));
        	mediaPlayer.getConfig().setAspectRatioZoomModePercent((int) (100 * zoomFactor));
        	mediaPlayer.UpdateView();
            return true;
        }
    }
    
    /**
     * A tap on the video shows or hides the whole control layer; while a slider is open, taps do
     * nothing.
     */
    private final class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	if (overlayLayer.equals(OverlayLayer.CONTROL_LAYER))
        	{
        		controlContainer.setVisibility(View.GONE);
        		overlayLayer = OverlayLayer.EMPTY;
        	}
        	else if (overlayLayer.equals(OverlayLayer.EMPTY))
        	{
        		controlContainer.setVisibility(View.VISIBLE);
        		overlayLayer = OverlayLayer.CONTROL_LAYER;
        	}
            return true;
        }
    }

	/**
	 * Registered only between onResume and onPause. FAILED, STOPPING and STOPPED send the user
	 * home with an error popup, and any other state throws IllegalStateException.
	 */
	private BroadcastReceiver gatewayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
        	Bundle bundle = data.getExtras();
        	String value = (String) bundle.get("state");
        	
        	if (value.equals(Gateway.State.FAILED.name()) ||
        			value.equals(Gateway.State.STOPPING.name()) ||
        			value.equals(Gateway.State.STOPPED.name()))
        		showErrorPopup();
        	else
        		throw new IllegalStateException("received unexpected state: " + value);
        }
    };
    
	private ConnectingTask connectingTask;
	
	/**
	 * Clears the talking flag and puts back the music volume saved in startTalk.
	 */
	public static void endTalk() {
		talking = false;
		volumeAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedStreamVolume, 0);
	}
	
	/**
	 * Mutes the music stream for the talk so the live audio does not feed back into the
	 * microphone, then starts a sender thread. The volume is saved first so endTalk can restore
	 * it.
	 */
	private void startTalk() {
        try
        {
	        savedStreamVolume = volumeAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	        String streamUrl = GatewayFactory.primary.getHttpAddress();

	        volumeAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
	        
	    	// Talk is started only for device type 1; other devices get the volume back at once. Unit
	    	// type 6 uses TalkbackSender, and every other unit type uses TransferSender.
	    	if (camera.getDeviceType() == SetupData.DEVICE_TYPE_CAMERA)
	    	{
	    		if (camera.getUnitType() == SetupData.UNIT_TYPE_H210)
	    		{
		    		TransferSender transferSender = new TransferSender(camera, streamUrl);
		    		talkThread = new Thread(transferSender);
		    		talkThread.start();
	    		}
	    		else if (camera.getUnitType() == SetupData.UNIT_TYPE_A8704)
	    		{
	    			TalkbackSender talkbackSender = new TalkbackSender(camera, streamUrl);
		    		talkThread = new Thread(talkbackSender);
		    		talkThread.start();
	    		}
	    		else
	    		{
		    		TransferSender transferSender = new TransferSender(camera, streamUrl);
		    		talkThread = new Thread(transferSender);
		    		talkThread.start();
	    		}
	    	}
	    	else
	    		endTalk();
        }
        catch (GatewayException e)
        {
        	showErrorPopup();
        }
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	
	/**
	 * Loads the current camera and alert settings, arms the remote idle timeout, stops background
	 * audio, sets up the controls, and then opens the stream only if the gateway is READY. A
	 * stopped gateway finishes this screen, and any other state shows the error popup.
	 */
	@Override
    protected void onResume() {
        super.onResume();

		camera = GatewayFactory.primary.getCamera();
		deviceId = camera.getDeviceId();
		soundTone = AppState.settings.getSoundTone();
		connectionLostVolume = AppState.settings.getConnectionLostVolume();
		soundVibrate = AppState.settings.getSoundVibrate();
		
	    LocalBroadcastManager.getInstance(this).registerReceiver(gatewayReceiver, new IntentFilter("gatewayStateChange"));

		// Logout and the idle timeout apply only to remote sessions; the timeout setting is in
		// minutes, so 10 becomes 600000 ms.
		if (!NetworkUtils.isLocal()) {
	        logoutButton.setVisibility(View.VISIBLE);
	        logoutButton.setOnClickListener(logoutClickListener);
	        videoWiFiTimeout = AppState.settings.getVideoWiFiTimeout();
	        videoCellTimeout = AppState.settings.getVideoCellTimeout();
	        if (NetworkUtils.isConnectedToWifi(this))
	        	delayHandler.postDelayed(timeoutRunnable, videoWiFiTimeout * 60 * 1000);
	        else
	        	delayHandler.postDelayed(timeoutRunnable, videoCellTimeout * 60 * 1000);
		}

		if (BackgroundAudioService.isRunning) {
			// Background audio for another camera means the gateway serves that camera, so the
			// gateway is stopped before the service.
			if (!BackgroundAudioService.cameraId.equals(camera.getDeviceId())) {
				try {
					GatewayFactory.primary.stop();
				} catch (GatewayException ex) {
			        showErrorPopup();
			        stopService(new Intent(this, BackgroundAudioService.class));
			        return;
				}
				BackgroundAudioService.isPlaying = false;
			}

			stopService(new Intent(this, BackgroundAudioService.class));
		}
		
		// Pan/tilt and talk are offered only to user types below 3, and pan/tilt also needs a
		// camera that supports it.
		panTiltAvailable = camera.getPanTilt() && userType < 3;
		soloTalkAllowed = userType < 3;
	    if (!panTiltAvailable)
		    hidePanTilt();
	    if (!soloTalkAllowed)
		    talkSoloButton.setVisibility(View.GONE);
		 
	    overlayLayer = OverlayLayer.EMPTY;
	    
	    // setup dimensions
	    aspectRatio = "16:9";
	    // "16:9" becomes a width of 16 and a height of 9.
	    String [] sizes = aspectRatio.split(":");
	    aspectWidth = Integer.parseInt(sizes[0]); 
	    aspectHeight = Integer.parseInt(sizes[1]);

	    if (GatewayFactory.primary.state.equals(Gateway.State.STOPPED)) {
			sessionEnded = true;
			statusHandler = null;
			finish();
	    } else if (GatewayFactory.primary.state.equals(Gateway.State.READY))  {
    		// The video stays hidden until the player reports VRP_NEED_SURFACE.
    		mediaPlayer.setVisibility(View.INVISIBLE);
    		mediaPlayer.onResume();
    	    mediaPlayer.Open(GatewayFactory.primary.streamUrl, 1, 500, 100, 1, 1, 0, 0, 1, 1, 5000, 0, this);
    	    playerOpen = true;
    	    
		    reloadCamera();
		    if (NetworkUtils.isLocal()) {
		    	// A local session needs the camera's local IP; without it the screen finishes.
		    	if (camera == null || camera.getLocalIP() == null) {
		    		statusHandler = null;
		    		finish();
		    	}
		    	
		        titleText.setText(camera.getName() + " - " + getString(R.string.home_network));
		    } else {
		        titleText.setText(camera.getName() + " - " + getString(R.string.internet_connection));
		    }
	    } else {
            showErrorPopup();
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();

	    if (talking)
	    {
    		camera.getUnitType().intValue();
	    }
	    
        if (recording)
        {
        	stopRecording();
        }

		LocalBroadcastManager.getInstance(this).unregisterReceiver(gatewayReceiver);

		delayHandler.removeCallbacks(timeoutRunnable);
		
		// Remote sessions always end when the screen leaves the front, so they never continue as
		// background audio.
		if (!NetworkUtils.isLocal())
			sessionEnded = true;
		
    	TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (AppState.settings.getUseBackgroundAudio() && !sessionEnded && !playerKeepAlive && tManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
    		Intent svc = new Intent(this, BackgroundAudioService.class);
    		svc.putExtra("deviceId", deviceId);
    		svc.putExtra("name", camera.getName());
    		startService(svc);
	    } else {
	    	try {
				// Errors while stopping are ignored, since the screen is closing either way.
				GatewayFactory.primary.stop();
			} catch (GatewayException e) {
			}
	    	if (!playerKeepAlive)
    			mediaPlayer.Close();
	        finish();
	    }
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mediaPlayer != null)
        	mediaPlayer.onLowMemory();
    }

    /**
     * Unregisters the receivers from onCreate, interrupts any talk and pan/tilt threads still
     * running, and stops the dots animation before the views go away.
     */
    @Override
    protected void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(privacyReceiver);
        if (mediaPlayer != null)
        	mediaPlayer.onDestroy();
		if (talkThread != null && !talkThread.isInterrupted())
			talkThread.interrupt();
		if (commandThread != null && !commandThread.isInterrupted())
			commandThread.interrupt();
		resetConnectingState();
        System.gc(); // Force garbage collection
        super.onDestroy();
    }
    
    /**
     * Animates the connecting label as "label.", "label..", "label..." on a background thread, and
     * writes each step to the status text on the UI thread. stopRequested and cancel(true) both
     * end it.
     */
    final class ConnectingTask extends AsyncTask<Object, Integer, Boolean>
    {
    	/**
    	 * Reused for each measurement, so no new Rect is made per frame.
    	 */
    	Rect textBounds = new Rect(); 
    	boolean stopRequested = false;
    	String displayText;
    	String label;
    	
    	public ConnectingTask(String label) {
    		super();
    		this.stopRequested = false;
    		this.label = label;
    	}
    	
    	@Override
		protected void onPreExecute() {
    		super.onPreExecute();
		}
    	
    	/**
    	 * Starts on "label...", then every 300 ms shows one more dot, going back to one after
    	 * three. The thread waits on updateStatus until the UI has drawn each step, so it never
    	 * gets ahead of the screen. Any exception just ends the loop; the result is always true.
    	 */
    	private Boolean runConnectingAnimation() {
    		try
    		{
	    		if (stopRequested) { // in case we get canceled prior to starting
	    			return true; 
	    		}
	    	
    			int count = 4;
    			displayText = label + "...";
    			final Runnable updateStatus = new Runnable() {
    				@Override
    				public void run() {
    					if (!stopRequested) {
    						// The width is measured from a fixed 17-character sample, so the text
    						// view keeps one width and the label does not shift as dots change.
    						statusTextPublic.getPaint().getTextBounds("Disconnected.....", 0, 17, textBounds);
    						statusTextPublic.setText(displayText);
        					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)statusTextPublic.getLayoutParams();
        					lp.width = textBounds.width();
        					statusTextPublic.setLayoutParams(lp);
        					statusTextPublic.setGravity(Gravity.NO_GRAVITY);
    						// this here is the updateStatus runnable, the same object the
    						// background thread waits on.
    						synchronized(this) {
    							notify();
    						}
    					}
    				}
    			};
    			do {
    				try {
    					Thread.sleep(300);
    				} catch (InterruptedException e) {
        				stopRequested = true;
    				}
    				if (stopRequested) {
    					break;
    				}
    				
        			// From a count of 4 the label gets no dots added, so the first frame keeps its
        			// starting three dots.
        			if (count <= 3) {
        				displayText = label;
            			for (int i = 0; i < count; i++) {
            				displayText += ".";
            			}
        			}
    				
    	    		// Posting while holding the lock means the UI thread's notify cannot run
    	    		// before this thread is waiting. If the UI skips the notify because a stop was
    	    		// requested, the wait ends only through the interrupt from cancel(true).
    	    		synchronized(updateStatus) {
    	    			runOnUiThread(updateStatus);

    	    			try {
    	    				updateStatus.wait();
    	    			} catch (InterruptedException e) {
            				stopRequested = true;
    	    			}
    	    		}
    	    		
    	    		if (stopRequested) {
    	    			break;
    	    		}
    	    		
	    			// Trace: after the first frame the count goes 4 to 5, past 3, so it goes back
	    			// to 1. The frames then show 1, 2 and 3 dots before the count wraps again.
	    			count++;
	    			
	    			if (count > 3) {
	    				count = 1;
	    				displayText = label;
	    			}
    			} while (!isCancelled());
    		} catch (Exception x) {
    		}
    		
    		return true;
    	}

		@Override
		protected Boolean doInBackground(Object... params) {
			return runConnectingAnimation();
		}
		
		@Override
    	protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			connectingTask = null;
		}
    }
    
    private MediaPlayer mediaPlayer = null;
    boolean playerOpen = false;
    
    /**
     * Plays the chosen alert tone at the connection-lost volume, unless the tone is "None", then
     * vibrates if that is turned on. The previous music volume is saved first.
     */
    private void playAlert() {
    	// **** Play Alert Sound ****
    	
    	if (audioManager != null && !soundTone.equals("None")) {
			savedStreamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			int streamVolume = connectionLostVolume;
			int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// connectionLostVolume is a percent of the stream's maximum; for example 80 with a
			// maximum of 15 gives 12.
			int volume = (int) ((streamVolume / 100.0f) * maxStreamVolume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
			
			if (soundTone.equals("Alarm"))
				AppState.mediaPlayer = android.media.MediaPlayer.create(VideoPlayerActivity.this, R.raw.alarm);
			else if (soundTone.equals("Tone"))
				AppState.mediaPlayer = android.media.MediaPlayer.create(VideoPlayerActivity.this, R.raw.tone);
			else if (soundTone.equals("Beep"))
				AppState.mediaPlayer = android.media.MediaPlayer.create(VideoPlayerActivity.this, R.raw.beep);
		    
		    // A tone name other than Alarm, Tone or Beep leaves mediaPlayer unset by this call.
		    // That case is logged to Crashlytics rather than thrown.
		    if (AppState.mediaPlayer != null) {
			    AppState.mediaPlayer.start();
			} else {
				try {
					throw new RuntimeException("unrecognized sound type");
				} catch (Exception ex) {
				    Crashlytics.logException(ex);
	    		}
		    }
    	}

    	try {
			if (soundVibrate) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// Starting at once, this gives three 500 ms buzzes separated by 500 ms pauses; a
				// repeat index of -1 plays the pattern once.
				long[] pattern = {0, 500, 500, 500, 500, 500, 500};
				vibrator.vibrate(pattern, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    /**
     * Alerts the user and shows a popup that cannot be cancelled. Without a network change, or
     * outside local mode, it uses message 147 and its OK goes home; otherwise it uses message 146
     * and its OK goes to the login screen.
     */
    private void showDisconnectedPopup() {
        playAlert();
        com.telsarel.mscsecure.model.Message message = !NetworkChangeReceiver.networkChanged && !NetworkUtils.hasNetworkChanged()
        		|| AppState.connection.mode != ConnectionMode.LOCAL
        		? com.telsarel.mscsecure.model.Message.findByCode(Integer.valueOf(147))
        		: com.telsarel.mscsecure.model.Message.findByCode(Integer.valueOf(146));
        PopupDialog popupDialog = new PopupDialog(this, message);
        PopupDialog.DialogButton okButton = popupDialog.new DialogButton(getResources().getString(R.string.ok));
        if (!NetworkChangeReceiver.networkChanged && !NetworkUtils.hasNetworkChanged()
        		|| AppState.connection.mode != ConnectionMode.LOCAL) {
        	okButton.listener = homeClickListener;
        } else {
        	okButton.listener = logoutClickListener;
        }
        popupDialog.buttons = new PopupDialog.DialogButton[] { okButton };
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.setCancelable(false);
        popupDialog.show();
    }
    
    /**
     * Alerts, sends the user home at once, and 2.5 s later broadcasts "infoPopup" so the next
     * screen can show it. The code is 150 when planLevel is 60, and 147 otherwise or when it is
     * null.
     */
    private void showErrorPopup() {
		// **** Play Alert Sound ****
        playAlert();

    	// **** Return to Home ****
        homeClickListener.onClick(null);
	    new Thread(new Runnable() {
	        public void run() {
	    		try {
	    			Thread.sleep(2500);
	    		} catch (InterruptedException e1) {
	    			e1.printStackTrace();
	    		}
	    		Intent localIntent = new Intent("infoPopup");
	    		if (planLevel == null) {
	    			localIntent.putExtra("popup_code", 147);
	    		} else if (planLevel.intValue() == 60) {
	    			localIntent.putExtra("popup_code", 150);
	    		} else {
	        		localIntent.putExtra("popup_code", 147);
	    		}
	    		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
	        }
	    }).start();
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    // Starts talking only for this screen's request code, and only when the single requested
	    // permission was granted; refused, the next press asks again.
	    if (requestCode == permissionRequestCode && grantResults.length == 1 &&
	    		grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	startTalk();
	    } else if (requestCode == permissionRequestCode) {
	    	talking = false;
	    }
	}
    
    /**
     * Idle timeout for remote sessions: opens the home screen, stops status handling, finishes,
     * and 2.5 s later broadcasts "infoPopup" with code 133.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
    		Intent intent = new Intent(VideoPlayerActivity.this, HomeActivity.class);
    		startActivity(intent);

    		statusHandler = null;
    		finish();
    		
    	    new Thread(new Runnable() {
    	        public void run() {
    	    		try {
    	    			Thread.sleep(2500);
    	    		} catch (InterruptedException e1) {
    	    			e1.printStackTrace();
    	    		}
    	    		Intent localIntent = new Intent("infoPopup");
    	    		localIntent.putExtra("popup_code", 133);
    	    		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);
    	        }
    	    }).start();
        }
    };
    
    /**
     * Blocks the thread it runs on, polling every 150 ms until pendingThread ends, then broadcasts
     * "statusUpdated" so statusReceiver reloads the camera. pendingThread must be set before it
     * runs.
     */
    private Runnable waitRunnable = new Runnable() {
        @Override
        public void run() {
        	while (pendingThread.isAlive()) {
        		try {
    				Thread.sleep(150);
    			} catch (InterruptedException e) {
    			}
        	}
    		
    		Intent intent = new Intent("statusUpdated");
    		LocalBroadcastManager.getInstance(VideoPlayerActivity.this).sendBroadcast(intent);
        }
    };
    
    /**
     * States of the overlay: nothing shown, one of three sliders open, or the control layer
     * visible. Taps switch between EMPTY and CONTROL_LAYER; the slider buttons switch between
     * their slider and CONTROL_LAYER.
     */
    private enum OverlayLayer {
    	EMPTY,
    	VOL_SLIDER,
    	BRIGHT_SLIDER,
    	FILTER_SLIDER,
    	CONTROL_LAYER
    }
}
