/*
 * Shows and edits account-wide settings. Cellular data, vibrate, connection-lost volume and sound
 * tone are written to AppState.settings as soon as their controls change. Privacy mode, viewer
 * alerts and notification delivery type are sent to the server through ApiManager, and callbacks
 * apply the answers. For accounts whose plan type is not 1, onCreate starts a "getWatching" and a
 * notification "get" request and marks both as pending. It then shows a progress dialog, which
 * WaitForRequestsTask dismisses once both pending flags are cleared. Callbacks that set a widget
 * from a server answer first detach that widget's listener, so the change does not send a new
 * request.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.ProgressDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.NotificationTypeResponse;
import com.telsarel.mscsecure.network.model.PrivacyModeResponse;
import com.telsarel.mscsecure.network.model.WhosWatchingResponse;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;
import com.tencent.android.tpush.XGPushConfig;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class GlobalSettingsActivity extends BaseActivity
{
	private static final String TAG = GlobalSettingsActivity.class.getSimpleName();

	@InjectView(R.id.msc_toolbar)
	Toolbar			mscToolbar;
	@InjectView(R.id.drawer_layout)
	DrawerLayout	drawerLayout;
	@InjectView(R.id.navigation_view)
	NavigationView	navigationView;
	@InjectView(R.id.notification_control)
	SegmentedGroup	notificationControl;
	@InjectView(R.id.cell_data_container)
	RelativeLayout	cellDataContainer;
	@InjectView(R.id.cell_data_checkbox)
	CheckBox		cellDataCheckbox;
	@InjectView(R.id.privacy_mode_container)
	RelativeLayout	privacyModeContainer;
	@InjectView(R.id.privacy_mode_checkbox)
	CheckBox		privacyModeCheckbox;

	@InjectView(R.id.viewer_alerts_checkbox)
	CheckBox viewerAlertsCheckbox;
	@InjectView(R.id.viewer_alerts_container)
	RelativeLayout	viewerAlertsContainer;

	@InjectView(R.id.notification_section_container)
	LinearLayout notificationContainer;

	@InjectView(R.id.push_not_button)
	RadioButton		pushNotButton;
	@InjectView(R.id.text_not_button)
	RadioButton		textNotButton;
	@InjectView(R.id.email_not_button)
	RadioButton	emailNotButton;
	@InjectView(R.id.log_not_button)
	RadioButton	logNotButton;

	@InjectView(R.id.vibrate_container)
	RelativeLayout	vibrateContainer;
	@InjectView(R.id.vibrate_checkbox)
	CheckBox		vibrateCheckbox;

	@InjectView(R.id.connection_lost_volume_seekbar)
	DiscreteSeekBar connectionLostVolumeSeekbar;
	
	@InjectView(R.id.sound_type_control)
	SegmentedGroup 	soundTypeControl;
	@InjectView(R.id.none_button)
	RadioButton 	noneButton;
	@InjectView(R.id.alarm_button)
	RadioButton 	alarmButton;
	@InjectView(R.id.tone_button)
	RadioButton 	toneButton;
	@InjectView(R.id.beep_button)
	RadioButton 	beepButton;
	
	@InjectView(R.id.video_divider_top)
	View videoSectionDividerTop;	// privacy mode is top divider
	@InjectView(R.id.video_divider_bottom)	// viewer alerts is bottom divider
	View 			videoSectionDividerBottom;

	/**
	 * Holds the contact sent with the latest delivery type: the push token, the typed phone
	 * digits, the account email, or "" for log only. It stays null until one is chosen, and the
	 * "text" success branch copies it into the account.
	 */
	private String notificationContact;
	/**
	 * Both flags are volatile because WaitForRequestsTask polls them on a background thread while
	 * the callbacks clear them. Each one is set true before its request is sent and cleared on
	 * success or on failure.
	 */
	private volatile boolean viewerAlertsPending;
	private volatile boolean notificationPending;
	
	Account account;
	
	/**
	 * Either the notification callback or WaitForRequestsTask may be the one that closes this
	 * dialog during the initial load.
	 */
	public PopupDialog progressDialog;

	/**
	 * Kept as a field so the OK listener can read the phone number back through
	 * inputDialog.fields[0].
	 */
	private PopupDialog inputDialog;

	/**
	 * Only the action and the user group are sent, not isChecked. The stored privacy mode is then
	 * set from the response's privacyMode value.
	 */
	CompoundButton.OnCheckedChangeListener privacyModeListener =
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					ApiManager.getPrivacyModeService().privacy(
							"update",
							account.getUserGroup(),
							privacyModeCallback);
				}
			};

	CompoundButton.OnCheckedChangeListener whosWatchingListener =
			new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
					viewerAlertsPending = true;
					// The value sent is read from the checkbox itself: checked gives 1, unchecked
					// gives 0.
					int viewerAlertsEnabled = viewerAlertsCheckbox.isChecked() ? 1 : 0;
					ApiManager.getWhosWatchingService().setWhosWatching(
							"setWatching",
							account.getUserGroup(),
							viewerAlertsEnabled,
							whosWatchingCallback);
				}
			};
	
	/**
	 * Push, email and log set deliveryType and notificationContact, then fall through to the
	 * single "set" request at the end. Text opens a phone dialog and returns, so its request is
	 * sent only when OK is pressed. Any other id throws.
	 */
	RadioGroup.OnCheckedChangeListener notificationTypeListener =
		new RadioGroup.OnCheckedChangeListener()
		{
				@Override
				public void onCheckedChanged(RadioGroup group, int id)
				{
					String deliveryType;
					
					if (id == R.id.push_not_button)
					{
						pushNotButton.setChecked(true);

						deliveryType = "droidPush";
						// The push token from XGPushConfig for this activity becomes the contact
						// sent with "droidPush".
						notificationContact = XGPushConfig.getToken(GlobalSettingsActivity.this);
						
					} else if (id == R.id.text_not_button)
					{
						// ask for the phone number before switching to text notifications
						Message message = Message.findByCode(142);
						inputDialog = new PopupDialog(GlobalSettingsActivity.this, message);
						inputDialog.setCanceledOnTouchOutside(false);

						EditText editText = new EditText(GlobalSettingsActivity.this);
						// Falls back to an empty string so the field starts blank when the account
						// has no phone number.
						String phone = account.getUserPhone() != null ? account.getUserPhone() : "";
						editText.setText(phone);
						editText.setInputType(InputType.TYPE_CLASS_PHONE);
						editText.setGravity(Gravity.CENTER);
						
						PopupDialog.DialogButton cancelButton = inputDialog.new DialogButton(
								getResources().getString(R.string.cancel));
						PopupDialog.DialogButton okButton = inputDialog.new DialogButton(
								getResources().getString(R.string.ok));
						PopupDialog.DialogButton[] buttons = new PopupDialog.DialogButton[] {
							cancelButton, okButton };
						EditText[] fields = new EditText[] { editText };
						inputDialog.fields = fields;
						inputDialog.buttons = buttons;

						okButton.listener = new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								String formattedPhone = ValidationUtils.digitsOnly(
										inputDialog.fields[0].getText().toString());
								// The contact is updated as soon as the request goes out, before
								// the server answers, so the "text" success branch can save this
								// number to the account.
								notificationPending = true;
								ApiManager.getNotificationTypeService().notificationType(
										"set",
										account.getUserId(),
										account.getUserGroup(),
										"text",
										formattedPhone,
										notificationTypeCallback);
								notificationContact = formattedPhone;
								inputDialog.dismiss();
							}
						};
						
						inputDialog.show();
						// Returning here skips the shared request below, because the dialog's OK
						// listener sends its own request.
						return;
					} else if (id == R.id.email_not_button)
					{
						deliveryType = "email";
						notificationContact = account.getUserEmail();
						
					} else if (id == R.id.log_not_button)
					{
						deliveryType = "none";
						notificationContact = "";
						
					} else
					{
						throw new IllegalStateException("unknown radioButton id for notification type");
					}
					// One request serves the push, email and log choices, each with the contact it
					// just stored.
					ApiManager.getNotificationTypeService().notificationType(
							"set",
							account.getUserId(),
							account.getUserGroup(),
							deliveryType,
							notificationContact,
							notificationTypeCallback);

				}
		};
	/* end notificationTypeListener */
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_global_settings);
		
		// Must follow setContentView, since injection looks the views up in the layout just set.
		ButterKnife.inject(this);
		
		title = getString(R.string.global_settings_title);
		
		progressDialog = new ProgressDialog(this);

		// Built before any listener can fire, because the listeners and requests below read the
		// user id and group from it.
		account = new Account(this);
		
        // getPlanType is compared with equals(1), so plan type 1 skips both server reads, shows no
        // progress dialog, and hides the viewer-alerts and notification rows together with the
        // bottom divider.
        if (!account.getPlanType().equals(1)) {
			viewerAlertsPending = true;
			ApiManager.getWhosWatchingService().getWhosWatching(
					"getWatching",
					account.getUserGroup(),
			        whosWatchingCallback);

			notificationPending = true;
			ApiManager.getNotificationTypeService().notificationType(
					"get",
					account.getUserId(),
					account.getUserGroup(),
					null,
					null,
					notificationTypeCallback);    	
	        
			// The polling task starts before the dialog is shown, and it dismisses the dialog once
			// both requests are done or have failed.
			new WaitForRequestsTask().execute();
			progressDialog.show();
        } else {
        	videoSectionDividerBottom.setVisibility(View.GONE);
        	viewerAlertsContainer.setVisibility(View.GONE);
        	notificationContainer.setVisibility(View.GONE);
		}
		
		notificationControl.setTintColor(
	            getResources().getColor(R.color.light_grey),
	            getResources().getColor(R.color.white));

		soundTypeControl.setTintColor(
	            getResources().getColor(R.color.light_grey),
	            getResources().getColor(R.color.white));

		
		// Tapping anywhere on the row toggles the checkbox, which then runs the checkbox's own
		// listener just as a direct tap would.
		cellDataContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						cellDataCheckbox.toggle();
					}
				});
		// The saved value is applied before the listener is attached, so restoring it does not
		// save it again or request a restart.
		cellDataCheckbox.setChecked(AppState.settings.getUseCellularNetwork());
		cellDataCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked)
					{
						AppState.settings.setUseCellularNetwork(isChecked);
						// Flags HomeActivity to restart so the cellular setting takes effect
						// there.
						HomeActivity.restartPending = true;
					}
				});
		
		privacyModeContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						privacyModeCheckbox.toggle();
					}
				});
		// The box is set before privacyModeListener is attached, so showing the stored value does
		// not send an "update".
		privacyModeCheckbox.setChecked(AppState.settings.getPrivacyMode());
		privacyModeCheckbox.setOnCheckedChangeListener(privacyModeListener);

		viewerAlertsContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						viewerAlertsCheckbox.toggle();
					}
				});

		// This box is not set from local settings. Its state comes only from the getWatching
		// answer in WhosWatchingCallback.
		viewerAlertsCheckbox.setOnCheckedChangeListener(whosWatchingListener);
        
		notificationControl.setOnCheckedChangeListener(notificationTypeListener);
		
		Boolean soundVibrate = AppState.settings.getSoundVibrate();
		vibrateCheckbox.setChecked(soundVibrate);
		vibrateCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton button, boolean isChecked)
					{
						AppState.settings.setSoundVibrate(isChecked);
					}
				});
		vibrateContainer.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						vibrateCheckbox.toggle();
					}
				});
		
		int lostVol = AppState.settings.getConnectionLostVolume();
		connectionLostVolumeSeekbar.setProgress(lostVol);
		// Only onStopTrackingTouch stores the volume, reading it from the bar. onProgressChanged
		// does nothing.
		connectionLostVolumeSeekbar.setOnProgressChangeListener(
				new org.adw.library.widgets.discreteseekbar.DiscreteSeekBar.OnProgressChangeListener()
				{
					@Override
					public void onProgressChanged(int value){ }

					@Override
					public void onStopTrackingTouch(DiscreteSeekBar seekBar)
					{
						AppState.settings.setConnectionLostVolume(
								connectionLostVolumeSeekbar.getProgress());
					}
				});
		
		// Matching is exact and case-sensitive against the same four strings the listener below
		// saves. A stored value outside them leaves no sound button checked.
		String soundTone = AppState.settings.getSoundTone();
		if (soundTone.equals("None"))
		{
			noneButton.setChecked(true);
		} else if (soundTone.equals("Alarm"))
		{
			alarmButton.setChecked(true);
		} else if (soundTone.equals("Tone"))
		{
			toneButton.setChecked(true);
		} else if (soundTone.equals("Beep"))
		{
			beepButton.setChecked(true);
		}
		// Attached after the saved tone's button is checked, so restoring it does not write it
		// back.
		soundTypeControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(RadioGroup group, int id)
					{
						String soundType;
						
						if (id == R.id.none_button)
						{
							soundType = "None";
							
						} else if (id == R.id.alarm_button)
						{
							soundType = "Alarm";
							
						} else if (id == R.id.tone_button)
						{
							soundType = "Tone";
							
						} else if (id == R.id.beep_button)
						{
							soundType = "Beep";
						} else
						{
							throw new IllegalStateException("unexpected sound type");
						}
						
						AppState.settings.setSoundTone(soundType);

					}
				});

		// User type 3 also hides the privacy row and both dividers, in addition to what plan type
		// 1 hides. Any requests started above still run.
		if (account.getUserType().intValue() == 3)
		{
			privacyModeContainer.setVisibility(View.GONE);
			viewerAlertsContainer.setVisibility(View.GONE);
			videoSectionDividerTop.setVisibility(View.GONE);
			videoSectionDividerBottom.setVisibility(View.GONE);
			notificationContainer.setVisibility(View.GONE);
		}
	}	/* end onCreate */

	private NotificationTypeCallback notificationTypeCallback = new NotificationTypeCallback(this);
	/**
	 * Handles the answers to both the initial "get" and each "set", since all of them share this
	 * one callback instance.
	 */
	private final class NotificationTypeCallback extends BaseCallback {

		public NotificationTypeCallback(Activity activity) {
			super(activity);
		}

		@Override
		public void onSuccess(final BaseResponse response) {
			final NotificationTypeResponse notTypeResp =
					(NotificationTypeResponse)response;

			final String deliveryType = notTypeResp.deliveryType;

			// The listener is removed while the radio button is set, so the change does not send
			// another "set" or open the phone dialog.
			notificationControl.setOnCheckedChangeListener(null);
			
			// Both push variants select the same push button.
			if (deliveryType.equals("droidPush") || deliveryType.equals("applePush"))
			{
				pushNotButton.setChecked(true);
				
			} else if (deliveryType.equals("text"))
			{
				// notificationContact is still null after the initial "get", so the stored phone
				// is left unchanged then. After OK it holds the digits just typed.
				if (notificationContact != null) {
					account.setUserPhone(notificationContact);
				}
				textNotButton.setChecked(true);
				
			} else if (deliveryType.equals("email"))
			{
				emailNotButton.setChecked(true);
				
			} else if (deliveryType.equals("none"))
			{
				logNotButton.setChecked(true);
				
			} else if (deliveryType.equals("0"))
			{

			} else
			{
				throw new IllegalStateException("unknown not type came back from web service");
			}
			notificationControl.setOnCheckedChangeListener(notificationTypeListener);
			// Clearing the flag lets WaitForRequestsTask finish, and the dialog is also closed
			// here directly.
			notificationPending = false;
			progressDialog.dismiss();
		}

		@Override
		public void onAllFailures()
		{
			// Clears the flag even on failure, so the waiting loop is not held up forever.
			notificationPending = false;
			progressDialog.dismiss();
		}
	}

	private PrivacyModeCallback privacyModeCallback = new PrivacyModeCallback(this);
	private final class PrivacyModeCallback extends BaseCallback {

		public PrivacyModeCallback(final Activity activity) {
			super(activity);
		}

		@Override
		public void onSuccess(final BaseResponse response) {
			PrivacyModeResponse modeResponse = (PrivacyModeResponse)response;
			// Only the string "1" turns privacy mode on, and any other value turns it off.
			boolean privacyMode = modeResponse.privacyMode.equals("1");
			AppState.settings.setPrivacyMode(privacyMode);
			// Sends the local "privacyUpdated" broadcast so receivers in this app that are
			// registered for that action can react to the new stored value.
			Intent intent = new Intent("privacyUpdated");
			LocalBroadcastManager.getInstance(GlobalSettingsActivity.this).sendBroadcast(intent);
		}

		@Override
		public void onAllFailures()
		{
			// The box goes back to the stored value without sending another "update".
			privacyModeCheckbox.setOnCheckedChangeListener(null);
			privacyModeCheckbox.setChecked(AppState.settings.getPrivacyMode());
			privacyModeCheckbox.setOnCheckedChangeListener(privacyModeListener);
		}
	}

	private WhosWatchingCallback whosWatchingCallback = new WhosWatchingCallback(this);
	private final class WhosWatchingCallback extends BaseCallback {

		public WhosWatchingCallback(final Activity activity) {
			super(activity);
		}

		@Override
		public void onSuccess(final BaseResponse response) {
			WhosWatchingResponse wwResponse = (WhosWatchingResponse)response;
			// An enable value of 1 checks the box, and any other value unchecks it.
			final int watching = wwResponse.enable;
			// The listener is removed while the box is set, so applying the server value does not
			// send a "setWatching" back.
			viewerAlertsCheckbox.setOnCheckedChangeListener(null);
			viewerAlertsCheckbox.setChecked(watching == 1);
			viewerAlertsCheckbox.setOnCheckedChangeListener(whosWatchingListener);
			viewerAlertsPending = false;
		}

		@Override
		public void onAllFailures()
		{
			// On failure the box keeps whatever state it had, and only the pending flag is
			// cleared.
			viewerAlertsPending = false;
		}
	}
    
	/** Keeps the progress dialog up until both initial requests have finished. */
	private final class WaitForRequestsTask extends AsyncTask<Void, Void, Void> {
	
		@Override
		protected Void doInBackground(final Void... args) {
			// Checks both flags every 150 ms off the UI thread, ignoring interrupts. For example,
			// if the answers arrive at 200 ms and 400 ms, the loop ends on the check near 450 ms.
			while (notificationPending || viewerAlertsPending) {
				try {
					Thread.sleep(150);
				} catch (final InterruptedException ignored) { }
			}
			return null;
		}
	
		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the UI thread after the loop, closing the dialog even if a callback already
			// did.
			progressDialog.dismiss();
		}
	}
     
}
