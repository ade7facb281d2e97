/*
 * Shows one camera from the shared AppState.cameras list, picked by the "cameraID" intent extra,
 * and lets the user rename it, delete it, and tune its noise and motion alerts. onCreate fills the
 * labels and wires rename and delete dialogs that call ApiManager services. Unless the plan type
 * is 1, it also fetches the current alert settings. NoiseAndMotionCallback writes each settings
 * reply into the checkboxes and seek bars and then attaches their listeners. Any user change runs
 * saveNoiseAndMotion, which detaches those listeners before sending, so no further save fires
 * until the next reply or failure. Successful renames and deletes set static refresh flags on this
 * and other activity classes.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.dialog.PopupDialog.DialogButton;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.DeleteDeviceResponse;
import com.telsarel.mscsecure.network.model.NoiseAndMotionResponse;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import retrofit.client.Response;

/**
 * Shows the details of a camera together with its noise and motion
 * alert settings, and lets the user rename or delete the camera.
 */
public class CameraDetailsActivity extends BaseActivity 
{
    /**
     * Read from the intent in onCreate. Only used to find the matching camera in AppState.cameras.
     */
    private int cameraId;
    /**
     * Sent with every get and set noise and motion request.
     */
    private String deviceId;
    
    private String cameraName;
    private String macAddress;
    /**
     * Stays "N/A" on the key label when no camera matches the id; otherwise it is replaced by the
     * first six characters of the camera key.
     */
    private String keyPrefix="N/A";
    private String localIp;    
    
    @InjectView(R.id.camera_name_value_text) TextView cameraNameValue;
    @InjectView(R.id.name_edit_container) LinearLayout cameraNameContainer;
    @InjectView(R.id.mac_address_value_text) TextView macAddressValue;
    @InjectView(R.id.camera_key_value_text) TextView cameraKeyValue;
    @InjectView(R.id.camera_ip_value_text) TextView cameraIPValue;
    @InjectView(R.id.delete_camera_button) CardView deleteCameraButton;
    
	@InjectView(R.id.enable_noise_checkbox) CheckBox enableNoiseCheckbox;
	@InjectView(R.id.noise_alert_volume_seekbar) DiscreteSeekBar noiseAlertVolumeSeekbar;
	@InjectView(R.id.noise_level_label_text) TextView noiseLevelLabel;
	@InjectView(R.id.noise_labels) RelativeLayout noiseVolumeIconContainer;
	@InjectView(R.id.noise_level_bottom_horizonal_rule) View noiseLevelLabelBottomHorizontalRule;
	
	@InjectView(R.id.motion_container) RelativeLayout motionContainer;
	@InjectView(R.id.enable_motion_checkbox) CheckBox enableMotionCheckbox;
	@InjectView(R.id.motion_level_seekbar) DiscreteSeekBar motionLevelSeekbar;
	@InjectView(R.id.motion_level_label_text) TextView motionLevelLabel;
	@InjectView(R.id.motion_labels) LinearLayout motionLabels;
	
	@InjectView(R.id.noise_level_container) RelativeLayout noiseContainer;
	
	/**
	 * Hidden together with both alert sections when the account plan type is 1.
	 */
	@InjectViews({R.id.noise_rule1,R.id.noise_rule2,R.id.motion_rule1,R.id.motion_rule2}) List<View>noiseAndMotionDividers;
	
    /**
     * Stays null when no entry in AppState.cameras has the requested id. The name, MAC and IP
     * labels then show null values.
     */
    private Camera camera = null;
    private boolean dirty = false;
    private Object[] spareSlots = new Object[5];
    private PopupDialog renameDialog;
    private PopupDialog deleteDialog;
    /**
     * Set by the first settings reply, so only that reply expands the enabled sections; later
     * replies only update values.
     */
    boolean settingsApplied = false;
    private Account account;
    /**
     * Each callback is created once per activity and reused for every request of its kind. This is
     * why NoiseAndMotionCallback's lastReply survives from one save to the next.
     */
    private DeleteCallback deleteCallback = new DeleteCallback(this);
    private NoiseAndMotionCallback settingsCallback = new NoiseAndMotionCallback(this);
    private RenameCallback renameCallback = new RenameCallback(this);
    
    
    /**
     * Static and set to true only after a delete succeeds. Nothing in this class sets it back to
     * false.
     */
    public static boolean cameraListChanged = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_details);
        ButterKnife.inject(this);
        // getExtras() is read directly, so the starting intent must carry extras.
        cameraId = getIntent().getExtras().getInt("cameraID");
        if (AppState.cameras.size() > 0) {
        	// The loop does not stop at the first match, so if two cameras share an id, the later
        	// one wins.
        	for (int i = 0; i < AppState.cameras.size(); i++) {
        		if (AppState.cameras.get(i).getId() == cameraId) {
        			camera = AppState.cameras.get(i);        			
        		}
        	}	        	
        }

        if (camera != null) {
	        deviceId = camera.getDeviceId();
	        cameraName = camera.getName();
	        macAddress = camera.getMacAddress();
	        // Keeps only the last six characters for display. For example, "AABBCCDDEEFF" becomes
	        // "DDEEFF".
	        macAddress = macAddress.substring(macAddress.length()-6, macAddress.length());
	        keyPrefix = camera.getKey();
	        // Keeps the first six characters of the key for display. For example, "a1b2c3d4"
	        // becomes "a1b2c3".
	        keyPrefix = keyPrefix.substring(0, 6);
	        localIp = camera.getLocalIP();
        }
        account = new Account(this);
        title = cameraName;

    	// With plan type 1, both sections and all dividers are hidden and nothing is fetched. The
    	// settings listeners are therefore never attached, and no save can happen.
    	if (account.getPlanType().equals(1)) {
    		noiseContainer.setVisibility(View.GONE);
    		motionContainer.setVisibility(View.GONE);
    		for (View v : noiseAndMotionDividers) {
    			v.setVisibility(View.GONE);
    		}
    	} else {
        	// fetch the current noise and motion settings
        	requestNoiseAndMotion("getNoiseAndMotion", account.getUserGroup(), deviceId, null, null, null, null);
    	}
        
        cameraNameValue.setText(cameraName);
        macAddressValue.setText(macAddress);
        cameraKeyValue.setText(keyPrefix);
        cameraIPValue.setText(localIp);
        
        
        cameraNameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each click and replaces the previous renameDialog
                // reference.
                renameDialog = new PopupDialog(CameraDetailsActivity.this, "Edit Camera Name", "");
                final EditText nameEdit = new EditText(CameraDetailsActivity.this);
                nameEdit.setText(cameraName);
                renameDialog.fields = new EditText[]{nameEdit};
                DialogButton cancel = renameDialog.new DialogButton(getResources().getString(R.string.cancel));
                DialogButton ok = renameDialog.new DialogButton(getResources().getString(R.string.ok));
                ok.listener = new View.OnClickListener(){
                    public void onClick(View v) {
                        String newName = nameEdit.getText().toString();
                        // The model is renamed before the request is sent; the label is refreshed
                        // from it only in RenameCallback.onSuccess, and a failure renames it back.
                        camera.setName(newName);
                        // Sends the camera's full MAC address and key, not the shortened values
                        // shown in the labels.
                        ApiManager.getRegisterDeviceService().renameDevice(account.getUserGroup(), camera.getMacAddress(), 
                        		camera.getKey(), newName, "name", renameCallback);
                        // The dialog closes as soon as the request is queued. The result arrives
                        // through renameCallback.
                        renameDialog.dismiss();
                    }
                };
                renameDialog.buttons = new DialogButton[]{cancel, ok};
                renameDialog.show();
            }
        });
        
		deleteCameraButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a network connection, message 126 is shown and no delete confirmation is
				// offered.
				if (!NetworkUtils.isNetworkConnected(CameraDetailsActivity.this)) {
					Message message = Message.findByCode(126);
					deleteDialog = new PopupDialog(CameraDetailsActivity.this, message);
					deleteDialog.setCanceledOnTouchOutside(false);
					deleteDialog.show();
					return;
				}
				//ask the user to confirm the deletion.
				Message message = Message.findByCode(106);
				// Fills both placeholders in the confirmation text with the full MAC address and
				// the current name.
				message.setBody(message.getBody().replace("[camera:macAddress]", camera.getMacAddress()));
				message.setBody(message.getBody().replace("[camera:name]", camera.getName()));

				deleteDialog = new PopupDialog(CameraDetailsActivity.this, message);
		        deleteDialog.setCanceledOnTouchOutside(false);
		        DialogButton cancel = deleteDialog.new DialogButton(getString(R.string.no));
		        cancel.listener = new View.OnClickListener(){
		            public void onClick(View v){
		                deleteDialog.dismiss();
		            }
		        };
		        
		        DialogButton ok = deleteDialog.new DialogButton(getString(R.string.yes));
		        ok.listener = new View.OnClickListener(){
		            public void onClick(View v){
		                // Closes the confirmation before sending, so the outcome is reported only
		                // by deleteCallback.
		                deleteDialog.dismiss();
						ApiManager.getDeleteDeviceService().deleteDevice(account.getUserGroup(), 
								camera.getMacAddress(), camera.getKey(), "delete", account.getUserEmail(), 
								account.getUserPassword(), deleteCallback);
		            }
		        };
		       
		        deleteDialog.buttons = new DialogButton[]{cancel, ok};
		        deleteDialog.show();
			}
		});
        
    }

    private final class RenameCallback extends BaseCallback {

    	public RenameCallback(Activity activity) {
    		super(activity);
    	}
    	
		@Override
    	public void onAllFailures() {
    		// The label still shows the last name the server took.
    		camera.setName(cameraNameValue.getText().toString());
    	}	
    	
    	@Override
    	public void onSuccess(BaseResponse responseObj) {
    		// On success the label is refreshed from the model, and the camera list and home
    		// screens are flagged to reload.
    		cameraNameValue.setText(camera.getName());
    		CamerasSettingsActivity.needsRefresh = true;
    		HomeActivity.restartPending = true;
    	}
    }    
    
    
    /**
     * Both success overloads are overridden so that either route goes through
     * handleDeleteResponse. onSuccess goes straight to applyDeleteResult instead.
     */
    private final class DeleteCallback extends BaseCallback {

    	public DeleteCallback(Activity activity) {
    		super(activity);
    	}
    	
		@Override
    	public void onAllFailures() {
				
    	}	
    	
    	@Override
    	public void onSuccess(BaseResponse responseObj) {
			applyDeleteResult((DeleteDeviceResponse)responseObj);
    	}
    	
		@Override
		public void success(Object o, Response response) {
			handleDeleteResponse((DeleteDeviceResponse) o);
		}
		@Override
		public void success(BaseResponse responseObj, Response response) {
			handleDeleteResponse((DeleteDeviceResponse) responseObj);
		}
		
		private void handleDeleteResponse(DeleteDeviceResponse responseObj) {
			// -1000 is the only code treated as a completed delete. The code field is compared as
			// a boxed Integer.
			if (responseObj.code.equals(-1000)) {
				applyDeleteResult(responseObj);
			} else {
				onAllFailures();
				// The length test counts characters of the decimal text, including a minus sign.
				// So 1234 and -123 both pass it, while 123 falls through to message 143, as does
				// any code not found by Message.hasCode.
				if (String.valueOf(responseObj.code).length() == 4 && Message.hasCode(responseObj.code)) {
					this.showMessageDialog(responseObj.code);
				} else {
					this.showMessageDialog(143);
				}
			}
		}
		
		private void applyDeleteResult(DeleteDeviceResponse responseObj) {

			if (responseObj.code.intValue() == -1000) {
				// The model is deleted and three flags are set before leaving, so the camera list
				// and home screens reload.
				camera.delete();
				HomeActivity.restartPending = true;
				CameraDetailsActivity.cameraListChanged = true;
				CamerasSettingsActivity.needsRefresh = true;
	    		// The deleted camera's name is passed on as the "cameraName" extra.
	    		// FLAG_ACTIVITY_CLEAR_TOP drops activities above an existing CameraDeletedActivity
	    		// in the task, and finish closes this screen.
	    		Intent intent = new Intent(CameraDetailsActivity.this, CameraDeletedActivity.class);
	    		intent.putExtra("cameraName", camera.getName());

				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
	    		finish();
			} else {
				// Uses the same four-character rule as handleDeleteResponse. The known message
				// gets an OK button that finishes this activity.
				if (String.valueOf(responseObj.code).length() == 4 && Message.hasCode(responseObj.code)) {
					Message message = Message.findByCode(responseObj.code);
					PopupDialog dialog = new PopupDialog(CameraDetailsActivity.this, message);
					DialogButton ok = dialog.new DialogButton(getString(R.string.ok));
						ok.listener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						};
					DialogButton[] buttons = {ok};
					dialog.buttons = buttons;
					// Skips showing the dialog when the activity is already finishing.
					if(!CameraDetailsActivity.this.isFinishing()){
						dialog.show();
					}
				} else {
					// The fallback message 143 has no buttons assigned here, so the screen stays
					// open after it is dismissed.
					Message message = Message.findByCode(143);
					PopupDialog dialog = new PopupDialog(CameraDetailsActivity.this, message);
					if(!CameraDetailsActivity.this.isFinishing()){
						dialog.show();
					}
				}
			}
		}
    }
    
    /**
     * Toggles the noise icon row, label and rule, but not the noise seek bar. When hidden, the
     * rule becomes INVISIBLE, so it keeps its space, while the other two become GONE.
     */
    final void setNoiseVisible(Boolean show) {
    	if (show) {
			this.noiseVolumeIconContainer.setVisibility(View.VISIBLE);
			this.noiseLevelLabel.setVisibility(View.VISIBLE);
			this.noiseLevelLabelBottomHorizontalRule.setVisibility(View.VISIBLE);
    	} else {
			this.noiseVolumeIconContainer.setVisibility(View.GONE);
			this.noiseLevelLabel.setVisibility(View.GONE);
			this.noiseLevelLabelBottomHorizontalRule.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * Unlike setNoiseVisible, this also toggles the seek bar, and all three views become GONE when
     * hidden.
     */
    final void setMotionVisible(Boolean show) {
    	if (show) {
			this.motionLevelLabel.setVisibility(View.VISIBLE);
			this.motionLabels.setVisibility(View.VISIBLE);
			this.motionLevelSeekbar.setVisibility(View.VISIBLE);
    	} else {
			this.motionLevelLabel.setVisibility(View.GONE);
			this.motionLabels.setVisibility(View.GONE);
			this.motionLevelSeekbar.setVisibility(View.GONE);
    	}
    	
    }
    
    private final class NoiseAndMotionCallback extends BaseCallback {
    	/**
    	 * The most recent successful reply, kept so that a failed save can restore the controls.
    	 */
    	private BaseResponse lastReply;

    	public NoiseAndMotionCallback(Activity activity) {
    		super(activity);
    	}
    	
		@Override
    	public void onAllFailures() {
			// A failed save puts the controls back to the last reply and listens to them again.
			if (lastReply != null) {
				onSuccess(lastReply);
				// These two calls are needed because, once settingsApplied is true, onSuccess no
				// longer changes visibility. Without them the sections could stay open or closed
				// to match the rejected change. If no reply has arrived yet, nothing is restored.
				setNoiseVisible(enableNoiseCheckbox.isChecked());
				setMotionVisible(enableMotionCheckbox.isChecked());
			}
    	}	
    	
    	@Override
    	public void onSuccess(BaseResponse genericResponse) {
    		lastReply = genericResponse;
    		NoiseAndMotionResponse responseObj = (NoiseAndMotionResponse) genericResponse;
    		final CameraDetailsActivity activity = CameraDetailsActivity.this;
    		// A field counts as enabled only when it equals 1; 0 or 2 both leave the box
    		// unchecked.
    		Integer enableNoise = Integer.valueOf(responseObj.enableNoise);
    		Integer noiseLevel = Integer.valueOf(responseObj.noiseLevel);
    		Integer enableMotion = Integer.valueOf(responseObj.enableMotion);
    		Integer motionLevel = Integer.valueOf(responseObj.motionLevel);
    		// Values are set before any listener is attached in this call, and saveNoiseAndMotion
    		// detached the old ones. Filling the controls therefore never triggers another save.
    		enableNoiseCheckbox.setChecked(enableNoise == 1 ? true : false);
    		noiseAlertVolumeSeekbar.setProgress(noiseLevel);
    		enableMotionCheckbox.setChecked(enableMotion == 1 ? true : false);
    		motionLevelSeekbar.setProgress(motionLevel);
    		
    		//only the first response expands the enabled sections.
    		if (!settingsApplied) {
    			settingsApplied = true;
    			if (enableNoise == 1) { setNoiseVisible(true); }
    			if (enableMotion == 1) { setMotionVisible(true); }
    		}

    			//below is where the listeners are set up for each input.
    			enableNoiseCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton btn, boolean on) {
    					activity.setNoiseVisible(on);
    					saveNoiseAndMotion();
    				}
    			});
    			
    			noiseContainer.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					// performClick toggles the checkbox, which then runs its change listener
    					// if one is attached.
    					enableNoiseCheckbox.performClick();
    				}
    			});
    			
    			// The 5 to 95 range matches the clamp in saveNoiseAndMotion.
    			noiseAlertVolumeSeekbar.setMin(5);
    			noiseAlertVolumeSeekbar.setMax(95);
    			noiseAlertVolumeSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
    				@Override
    				public void onProgressChanged(int progress) { }
    				@Override
    				public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
    					saveNoiseAndMotion();
    				}
    			});
    			
    			
    			
    			motionContainer.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					enableMotionCheckbox.performClick();
    				}
    			});
    			
        		enableMotionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    				@Override
    				public void onCheckedChanged(CompoundButton btn, boolean on) {
    					activity.setMotionVisible(on);
    					saveNoiseAndMotion();
    				}
    			});
    			
    			motionLevelSeekbar.setMin(5);
    			motionLevelSeekbar.setMax(95);
    			motionLevelSeekbar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
    				@Override
    				public void onProgressChanged(int progress) { }
    				@Override
    				public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
    					saveNoiseAndMotion();
    				}
    			});
    	}
    }
    
    /**
     * All four listeners are detached first, so neither a change made here nor one made while the
     * request is pending triggers a save. They are re-attached when NoiseAndMotionCallback gets a
     * reply or the request fails.
     */
    public final void saveNoiseAndMotion() {
		
		// These are detached first so the reply that rewrites the controls cannot fire another
		// save.
		enableNoiseCheckbox.setOnCheckedChangeListener(null);
		noiseAlertVolumeSeekbar.setOnProgressChangeListener(null);
		enableMotionCheckbox.setOnCheckedChangeListener(null);
		motionLevelSeekbar.setOnProgressChangeListener(null);
		
		int enableNoise = enableNoiseCheckbox.isChecked() ? 1 : 0;
    	int noiseLevel = noiseAlertVolumeSeekbar.getProgress();
    	int enableMotion = enableMotionCheckbox.isChecked() ? 1 : 0;
    	int motionLevel = motionLevelSeekbar.getProgress();

    	//might as well clamp these real quick.
    	if (noiseLevel < 5) { 
    		noiseLevel = 5;
    	} else if (noiseLevel > 95) {
    		noiseLevel = 95;
    	}
    	if (motionLevel < 5) { 
    		motionLevel = 5;
    	} else if (motionLevel > 95) {
    		motionLevel = 95;
    	} 
    	
        
        // The enable flags are sent as 1 or 0. The reply is handled by settingsCallback, which
        // rewrites the controls and reattaches their listeners.
        requestNoiseAndMotion("setNoiseAndMotion", account.getUserGroup(), deviceId, enableNoise, noiseLevel, enableMotion, motionLevel);
    	
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Make a network request to setNoiseAndMotion and getNoiseAndMotion. Functionality 
     * for these calls is roughly similar. 
     * @param action
     * @param user_group
     * @param device_id
     * @param enableNoise
     * @param noiseLevel
     * @param enableMotion
     * @param motionLevel
     */
    private void requestNoiseAndMotion(String action, String user_group, String device_id,
    		Integer enableNoise, Integer noiseLevel, Integer enableMotion, Integer motionLevel) {
    	
    	
        // Any action string other than exactly "getNoiseAndMotion" is sent as a set. Both paths
        // share settingsCallback, so a save's reply also refreshes the controls.
        if (action.equals("getNoiseAndMotion")) {
	        ApiManager.getNoiseAndMotionService().getNoiseAndMotion(action, user_group, device_id, settingsCallback);   	
        } else {
	        ApiManager.getNoiseAndMotionService().setNoiseAndMotion(action, user_group, device_id, enableNoise, 
		        		noiseLevel, enableMotion, motionLevel, settingsCallback);   	
        }
    }
    
}
