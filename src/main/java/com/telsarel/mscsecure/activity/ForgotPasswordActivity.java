/*
 * Lets a user ask for a password reset by entering an email twice and sending it to the reset
 * service. Headline, body and button text sizes are all scaled from the screen height in pixels
 * against a base of 1200. Input is checked in order: email format first, then whether both entries
 * match after trimming, and only then the request is made. The reply shows a popup for two
 * specific response codes, and both the back link and the back key close the screen.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

public class ForgotPasswordActivity extends BaseActivity {
	
	private ResetCallback resetCallback = new ResetCallback(this);
	
	private TextView headlineText, bodyText;
	private EditText emailField;
	private EditText confirmEmailField;
	private Button submitButton;
	private Typeface regularTypeface;
	private Typeface boldTypeface;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
	    DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    // Boxed height; it is unboxed for the int arithmetic below and widened to float for
	    // calculateFontSize.
	    Integer deviceHeight = displaymetrics.heightPixels;
	    regularTypeface = Typeface.createFromAsset(getAssets(),"fonts/trebuc.ttf");
	    boldTypeface = Typeface.createFromAsset(getAssets(),"fonts/trebucbd.ttf");	    
	    Message resetTextMessage = Message.findByCode(154);
	    headlineText = (TextView) findViewById(R.id.forgot_password_headline);
	    headlineText.setTypeface(boldTypeface);
	    // scalar is truncated to whole pixels before scaling by screen height
	    headlineText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
	    		(int) getResources().getDimension(R.dimen.settings_font_scalar) * deviceHeight / 1200);
	    headlineText.setText(resetTextMessage.getTitle());
	    bodyText = (TextView) findViewById(R.id.forgot_password_body);
	    bodyText.setTypeface(regularTypeface);
	    // Float arithmetic keeps the fraction until rounding: with a 30.5 px scalar and height
	    // 1920, 30.5 × 1920 / 1200 = 48.8, times 0.85 = 41.48, rounded to 41.
	    bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) Math.round(0.85 * calculateFontSize(deviceHeight)));
	    bodyText.setText(resetTextMessage.getBody());
	    emailField = (EditText) findViewById(R.id.email_field);
	    emailField.setTypeface(regularTypeface);
	    confirmEmailField = (EditText) findViewById(R.id.confirm_email_field);
	    confirmEmailField.setTypeface(regularTypeface);
	    submitButton = (Button) findViewById(R.id.submit_button);
	    submitButton.setTypeface(regularTypeface);
	    // Integer division truncates: at height 1920, 1920 × 43 = 82560, divided by 1200 is 68.8,
	    // giving 68 px.
	    submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (deviceHeight * 43) / 1200);
	    submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String email = emailField.getText().toString();
				String confirmEmail = confirmEmailField.getText().toString();
				
				// The format check runs on the untrimmed text, and it takes precedence, so an
				// invalid email shows message 118 even if the two entries also differ.
				if (!ValidationUtils.isValidEmail(email)) {
					Message invalidEmailMessage = Message.findByCode(118);
					PopupDialog dialog = new PopupDialog(ForgotPasswordActivity.this, invalidEmailMessage);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				
				else if (!email.trim().equals(confirmEmail.trim())) {
					Message noMatchMessage = Message.findByCode(119);
					PopupDialog dialog = new PopupDialog(ForgotPasswordActivity.this, noMatchMessage);    					
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				}
				
				else {
					ApiManager.getResetPasswordService().resetPassword(email, resetCallback);
				}
			}
		});
	    TextView backToLoginLink = (TextView) findViewById(R.id.back_to_login_link);
	    backToLoginLink.setTypeface(regularTypeface);
	    backToLoginLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();				
			}
		});
	}
	
    /**
     * Returns the scalar dimension scaled linearly by screen height, with no truncation, e.g.
     * height 1200 returns the scalar itself.
     */
    private float calculateFontSize(float deviceHeight) {
    	Resources r = getResources();
        float px = deviceHeight * r.getDimension(R.dimen.settings_font_scalar) / 1200;
        return px;
    }

	@Override
	public void onBackPressed() {
		// Closes the screen the same way the back link does.
		finish();
	}
	
    private final class ResetCallback extends BaseCallback<BaseResponse> {

		public ResetCallback(Activity activity) {
			super(activity);
		}

		@Override
		public final void onSuccess(BaseResponse response) {
			// Only responses with code 1000 or 1002 show a popup, using the response code itself
			// as the message code; any other code does nothing and the screen stays open.
			if ((response.code == 1000)||
				(response.code == 1002)) {
				Message resetMessage = Message.findByCode(response.code);
				PopupDialog dialog = new PopupDialog(ForgotPasswordActivity.this, resetMessage);    					
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();        					            					
			}
		}  
		  
		@Override
		public final void onAllFailures() {
		}    
    }

}
