/*
 * Shows a free text help form and sends its text to the contact service together with the device
 * model and OS release. A send happens only when the field holds non-blank text, and a successful
 * reply closes the screen.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.openhapp.android.R;

public class ContactFormActivity extends BaseActivity {

	/**
	 * Built once per activity instance and reused for every send; it receives the activity so the
	 * base callback can act on it.
	 */
	private SendCallback sendCallback = new SendCallback(this);

	@InjectView(R.id.contact_form_field) EditText contactFormField;
	@InjectView(R.id.contact_hours_text) TextView hoursText;
	@InjectView(R.id.contact_form_send_button) CardView sendButton;
	
	private Account account;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_form);
		ButterKnife.inject(this);
		account = new Account(this);
		title = getString(R.string.help_title);
		
        contactFormField = (EditText) findViewById(R.id.contact_form_field);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        hoursText = (TextView) findViewById(R.id.contact_hours_text);
        // Only the body of the message found under this code is shown, in medium grey, above the
        // form.
        Message hoursMessage = Message.findByCode(190);
        hoursText.setText(hoursMessage.getBody());
        hoursText.setTextColor(getResources().getColor(R.color.medium_grey));
        
        sendButton = (CardView) findViewById(R.id.contact_form_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Trimming is used only for this check, so whitespace-only input sends nothing,
				// while accepted text is sent untrimmed.
				if (contactFormField.getText().toString().trim().length()>0) {
					
					String fieldText = contactFormField.getText().toString();
					
					// The body becomes two header lines and then the user text, for example
					// "Device: X\nOS Version: 13\nhello".
					String device = "Device: " + Build.MODEL + "\n";
					String osVersion = "OS Version: " + Build.VERSION.RELEASE + "\n";
					
				    // The user id and group come from the Account built in onCreate, and the reply
				    // goes to sendCallback.
				    ApiManager.getContactService().contact(
				    		"YOUR_CONTACT_API_USER",
				    		"YOUR_CONTACT_API_KEY",
				    		account.getUserId().toString(),
				    		account.getUserGroup(),
				    		"4",
				    		device+osVersion+fieldText,
				    		sendCallback);
				}
				
			}

		});
	}
	
    private final class SendCallback extends BaseCallback<BaseResponse> {

		public SendCallback(Activity activity) {
			super(activity);
		}

		@Override
		public final void onSuccess(BaseResponse response) {
			// Any successful response closes the form, whatever its content.
			finish();
			
		}

		@Override
		public final void onAllFailures() {
		}
    }	
	
}
