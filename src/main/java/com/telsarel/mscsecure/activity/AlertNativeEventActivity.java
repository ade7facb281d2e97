/*
 * Lists alert clips for one native camera under a video player, and plays a clip when its row's
 * button is tapped. onCreate keeps only native cameras, attaches an adapter over the shared alerts
 * list and asks the subclass to load data. Picking another camera requests its events, which come
 * back to the subclass through onAlertsLoaded. Playing a clip shows a spinner and arms a 30 s
 * timeout. Player statuses go through Status to messageHandler, where success or end-of-attempt
 * codes hide the spinner and cancel the timeout; otherwise the timeout closes the player and shows
 * a no-network popup.
 */
package com.telsarel.mscsecure.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.SetupData;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.view.CameraPickerDialog;
import com.telsarel.mscsecure.view.PinnedSectionListView;
import com.openhapp.android.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * Base class for alerts that are shown in a pinned section list view.
 * Subclasses must provide implementations to load the relevant list data for each type.
 */
public abstract class AlertNativeEventActivity extends BaseActivity implements MediaPlayer.MediaPlayerCallback {
    private String tag = AlertNativeEventActivity.class.getSimpleName();

    @InjectView(R.id.playerView)
    veg.mediaplayer.sdk.MediaPlayer mPlayer;
    @InjectView(R.id.motion_listView)
    PinnedSectionListView mListView;
    @InjectView(R.id.choose_camera_button)
    CardView mChooseButton;
    @InjectView(R.id.choose_camera_name)
    TextView mChooseCameraName;
    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;

    /**
     * Camera whose events are shown. It is set only after a request for it succeeds, so it stays
     * on the old camera (or null) when a load fails.
     */
    private Camera selectedCamera;

    public AlertAdapter adapter;
    /**
     * Main-thread handler that carries the playback timeout. It is created in onCreate, before any
     * row can post to it.
     */
    Handler handler;
    //loading
    PopupDialog progressDialog;

    //cameras
    private List<Camera> cameras = new ArrayList<Camera>();
    private List<CameraPickerDialog.CameraPickerItem> cameraItems = new ArrayList<CameraPickerDialog.CameraPickerItem>();

    //alert types
    public String eventType;

    /**
     * These are values for eventType, and only motionKey is checked here, to size the player.
     * eventType is read on every focus change and sent with each camera request, so a subclass
     * must set it before the window first gains focus.
     */
    protected final String motionKey = "motion";
    protected final String viewerKey = "viewer";
    protected final String noiseKey = "noise";

    /**
     * The adapter holds this very list object. Subclasses must add to or clear it in place rather
     * than assign a new list, then notify the adapter.
     */
    public List<AlertItem> alerts = new ArrayList<AlertItem>();

    /**
     * Called once at the end of onCreate, after the list has its adapter.
     */
    protected abstract void loadData();
    /**
     * Gets a camera request's response before the spinner hides and the chosen camera's name is
     * shown.
     */
    protected abstract void onAlertsLoaded(AlertNativeEventResponse response);
    /**
     * Called for each non-header row after its file name, viewer name and play button are set, for
     * type-specific extras.
     */
    protected abstract void bindViewHolder(AlertAdapter.ViewHolder viewHolder);

    Account account;

    protected SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The '&' is not a pattern letter, so it is printed literally between date and time; month
     * names and the am/pm marker use Locale.CHINA.
     */
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("MMMM dd&hh:mm a", Locale.CHINA);

    /**
     * Player callback that turns the raw code into a notify enum and passes it to messageHandler.
     * Codes with no enum value are dropped, and the result is always 0.
     */
    @Override
    public int Status(int statusCode) {

        final MediaPlayer.PlayerNotifyCodes playerNotifyCodes = MediaPlayer.PlayerNotifyCodes.forValue(statusCode);
        if (messageHandler != null && playerNotifyCodes != null) {
            // drop a still queued status of the same code and queue the new one
            Message msg = new Message();
            msg.obj = playerNotifyCodes;
            // The what is the status code, so statuses of other codes are each handled in turn.
            msg.what = statusCode;
            messageHandler.removeMessages(msg.what);
            lastMessageWhat = msg.what;
            messageHandler.sendMessage(msg);

        }
        return 0;
    }

    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage( Message message) {
            // Never null, because Status only queues codes that map to an enum value.
            MediaPlayer.PlayerNotifyCodes playerNotifyCodes = (MediaPlayer.PlayerNotifyCodes) message.obj;
            switch (playerNotifyCodes) {
                case CP_RECORD_STARTED:
                case CP_RECORD_STOPPED:
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                case CP_ERROR_DISCONNECTED:
                case PLP_EOS:
                    // Stop, error and end-of-stream codes all end a playback attempt. They hide the
                    // spinner only if it is still up.
                    if (progressDialog.isShowing()) {
                        progressDialog.hide();
                        break;
                    } else {
                        break;
                    }
                case PLP_PLAY_SUCCESSFUL:
                    progressDialog.hide();
                    break;
                // Close codes come from Close(), which ends the earlier clip before a new one opens:
                // like any other code they return before the timeout is cancelled, so the spinner
                // and the 30 s timer of the clip that opens keep running.
                case PLP_CLOSE_STARTING:
                case PLP_CLOSE_SUCCESSFUL:
                case PLP_CLOSE_FAILED:
                default:
                    return;
            }
            // Reached only through a break, that is for stop, error, end-of-stream and
            // play-success codes. It removes every pending copy of the timeout, however many
            // clicks posted one.
            handler.removeCallbacks(timeoutRunnable);
        }
    };

    private int lastMessageWhat = 0;

    /**
     * Posted 30 s after a clip is requested. If no cancelling status arrives first, playback is
     * abandoned and a no-network popup appears.
     */
    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            mPlayer.Close();
            progressDialog.hide();
            com.telsarel.mscsecure.model.Message message = new com.telsarel.mscsecure.model.Message();
            message.setTitle(getString(R.string.no_network_popup_title));
            message.setBody(getString(R.string.no_network_popup_body));
            final PopupDialog dialog = new PopupDialog(AlertNativeEventActivity.this, message);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss( DialogInterface dialogInterface) {
                    dialog.dismiss();
                }
            });
            // The popup is built but not shown while the activity is finishing, so no dialog is
            // attached to a closing window.
            if (isFinishing()) {
                return;
            }
            dialog.show();
        }
    };

    /**
     * Frames passed to this callback are not used.
     */
    @Override
    public int OnReceiveData(ByteBuffer data, int size, long pts) {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_native_event);

        // Must come after setContentView, since the injector looks the views up in the layout just
        // set.
        ButterKnife.inject(this);

        progressDialog = new ProgressDialog(this);

        account = new Account(this);
        // Keeps cameras whose device type equals SetupData.nativeDeviceType. The picker lists
        // exactly these, and the first one sizes the player.
        for(Camera c : AppState.cameras) {
            if (c.getDeviceType() == SetupData.nativeDeviceType) {
                cameras.add(c);
                cameraItems.add(new CameraPickerDialog.CameraPickerItem(c.getName(), c.getDeviceId()));
            }
        }

        // With no native camera the choose button gets no listener, so the picker never opens.
        if (cameras.size() > 0 )
            mChooseButton.setOnClickListener(chooseCameraListener);

        handler = new Handler();
        // The adapter receives the alerts list itself, so changes made by the subclass show after
        // notifyDataSetChanged.
        adapter = new AlertAdapter(this, alerts);
        mListView.setShadowVisible(true);
        mListView.setAdapter(adapter);

        loadData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Runs on focus gain and loss alike, and resizes only for motion alerts.
        if(mPlayer != null && eventType.equals(motionKey))
        {
            mPlayer.onWindowFocusChanged(hasFocus);

            Camera camera = null;
            // Uses the first native camera's ratio, not selectedCamera's.
            if (cameras.size() > 0) {
                camera = cameras.get(0);
            }
            if (camera != null) {
                int parent_width = mPlayer.getWidth();
                int parent_height = mPlayer.getHeight();

                String aspectRatio = camera.getAspectRatio();
                if (aspectRatio == null)
                    aspectRatio = "16:9";

                // The ratio must have the form "W:H" with integer parts; a null ratio falls back
                // to 16:9.
                String split_aspectRatio[] = aspectRatio.split(":");
                int width_num = Integer.parseInt(split_aspectRatio[0]);
                int height_num = Integer.parseInt(split_aspectRatio[1]);

                // Divides first, in integers: a 1080 px wide player at 16:9 gives 1080 / 16 = 67,
                // then 67 * 9 = 603 px high.
                int height = (parent_width / width_num) * height_num;

                mPlayer.setLayoutParams(new LinearLayout.LayoutParams(parent_width, height));
            }
        }
    }

    /**
     * Each lifecycle step is forwarded to the player after the activity's own.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPlayer.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPlayer.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPlayer.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open stream before the player is destroyed.
        mPlayer.Close();
        mPlayer.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (progressDialog.isShowing())
            progressDialog.hide();
        else
            finish();
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate, once the injected toolbar exists. It makes the toolbar the action
        // bar, with a back arrow that finishes the activity.
        setSupportActionBar(mscToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(title);
        mscToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha));
        mscToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Handles the response for a camera picked in the picker. It carries that camera, so the
     * selection changes only when its events arrive.
     */
    public final class NativeEventCallback extends BaseCallback {

        public Camera camera;

        public NativeEventCallback( Activity activity, Camera camera) {
            super(activity);
            this.camera = camera;
        }

        @Override
        public final void onSuccess(BaseResponse response) {
            // The subclass fills the list first; then the spinner hides and the label shows the
            // new camera's name.
            onAlertsLoaded((AlertNativeEventResponse) response);

            progressDialog.hide();

            selectedCamera = this.camera;
            mChooseCameraName.setText(selectedCamera.getName());

            return;
        }

        @Override
        public final void onAllFailures() {
            // On failure only the spinner hides, and selectedCamera and its label keep their old
            // values.
            progressDialog.hide();
        }
    }

    //Cameras
    public View.OnClickListener chooseCameraListener = new View.OnClickListener() {
        // Opens a picker over cameraItems, styled with the accent color and side padding.
        @Override
        public final void onClick(View v) {
            final CameraPickerDialog dialog = new CameraPickerDialog(AlertNativeEventActivity.this, cameraItems);
            dialog.title = getString(R.string.alert_choose_camera);
            dialog.accentColor = getResources().getColor(R.color.msc_accent);

            int padding = (int) AlertNativeEventActivity.this.getResources().getDimension(R.dimen.settings_side_padding);
            dialog.setSidePadding(padding).selectListener = new CameraPickerDialog.CameraSelectListener() {
                @Override
                public final void onCameraSelected(String deviceId) {
                    // Built from the picked device id; only its id, MAC address and name are used.
                    Camera newCamera = new Camera(AlertNativeEventActivity.this, deviceId);
                    // Picking the camera already shown makes no request. While nothing is selected
                    // yet, every pick does.
                    if (selectedCamera == null || !newCamera.getDeviceId().equals(selectedCamera.getDeviceId())) {
                        // account is set in onCreate, so this check passes whenever the picker is
                        // reachable.
                        if (account != null) {
                            progressDialog.show();
                            // Requests that camera's events of eventType by its MAC address. The
                            // callback keeps newCamera so success can select it.
                            ApiManager.getNativeEventService().getNativeEvent(account.getUserId(), account.getUserGroup(), account.getToken(), eventType, newCamera.getMacAddress(), new NativeEventCallback(AlertNativeEventActivity.this, newCamera));
                        }
                    }

                    // The picker closes for any pick, before the response arrives.
                    dialog.dismiss();
                }
            };
            dialog.show();
        }
    };

    /**
     * One list row. viewType 1 is a section header showing only text; any other value is an alert
     * row, whose alert must be non-null.
     */
    public final class AlertItem {
        public final int viewType;
        public final String text;
        public final AlertNativeEventResponse.AlertsItem alert;

        public AlertItem(int viewType, AlertNativeEventResponse.AlertsItem alert, String text) {
            this.viewType=viewType;
            this.text=text;
            this.alert=alert;
        }
    }

    /**
     * Adapter over the shared alerts list; it reports type-1 items as pinned sections to
     * PinnedSectionListView.
     */
    public final class AlertAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionAdapter {

        private Context context;
        private LayoutInflater inflater;
        private List<AlertItem> items;

        public  AlertAdapter( Context context,  List<AlertItem> items){
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public final Object getItem(int position) {
            return getAlertItem(position);
        }

        private AlertItem getAlertItem(int index){
            return items.get(index);
        }

        @Override
        public final long getItemId(int position) {
            // Ids are positions, so they do not stay with an item when the list changes.
            return position;
        }

        @Override
        public final int getItemViewType(int position) {
            return getAlertItem(position).viewType;
        }

        @Override
        public final int getViewTypeCount() {
            // viewType values must be 0 or 1 to fit this count, and the list recycles each type
            // separately.
            return 2;
        }
        @Override
        public final boolean isPinnedViewType(int viewType) {
            return viewType == 1;
        }

        @Override
        public final View getView( int position,  View convertView,  ViewGroup parent) {

            ViewHolder viewHolder;
            // Both types inflate the same layout. The holder is kept on the view's tag, so a
            // recycled row skips the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_alert_native, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final AlertItem item = items.get(position);

            // Header: grey background, text only, play button hidden.
            if (item.viewType == 1) {
                viewHolder.dataBackground.setBackgroundColor(getResources().getColor(R.color.light_grey));
                viewHolder.fileName.setBackgroundColor(getResources().getColor(R.color.light_grey));
                viewHolder.fileName.setText(item.text);
                viewHolder.viewButton.setVisibility(View.GONE);
            } else {
                viewHolder.dataBackground.setBackgroundColor(getResources().getColor(R.color.white));
                viewHolder.fileName.setText(item.text);
                viewHolder.fileName.setBackgroundColor(getResources().getColor(R.color.white));

                // A new listener is set on every bind and captures this row's item, so a recycled
                // view plays its current clip.
                viewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Nothing happens when the alert has no clip path or the player is hidden.
                        if (item.alert.clipPath != null && mPlayer.getVisibility() != View.GONE) {
                            progressDialog.show();
                            mPlayer.Pause();
                            String videoURL = item.alert.clipPath;

                            // The timeout is armed before the old stream closes. If no stop,
                            // error, end-of-stream or play-success status follows, it fires after
                            // 30 s.
                            handler.postDelayed(timeoutRunnable, 30000L);
                            // The previous stream is closed before the new URL opens. Statuses
                            // from that close leave the spinner and the timeout alone.
                            mPlayer.Close();
                            mPlayer.RecordStart();
                            mPlayer.Open(videoURL, 1000, AlertNativeEventActivity.this);
                            mPlayer.Play();
                        }
                    }
                });

                // Reads item.alert, so alert rows need a non-null alert.
                viewHolder.viewerName.setText(item.alert.viewer);
                bindViewHolder(viewHolder);
            }
            viewHolder.fileName.setClickable(false);
            return convertView;
        }

        /**
         * Holds a row's four child views, found once when the row is inflated.
         */
        public final class ViewHolder{
            public TextView fileName;
            public ImageView viewButton;
            public TextView viewerName;
            public RelativeLayout dataBackground;

            public ViewHolder( View view){
                fileName = (TextView)view.findViewById(R.id.file_name);
                viewButton = (ImageView)view.findViewById(R.id.view_button);
                viewerName = (TextView)view.findViewById(R.id.viewer_account_name);
                dataBackground = (RelativeLayout)view.findViewById(R.id.alert_data_background_control);

            }
        }
    }


}
