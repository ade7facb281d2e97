/*
 * Shows the terms page in a WebView and registers the user once they agree. onCreate reads the
 * sign-up details from the launching intent, fixes the flag values sent with the request and
 * builds the terms URL with a font-size parameter, which onResume then loads. Pressing the agree
 * button shows a notice dialog, and that dialog's dismiss listener checks the network, disables
 * the button and calls the registration service. RegisterCallback handles the reply: codes 1000
 * and -1000 build or read the local account and move on to another screen, while other codes and
 * transport failures re-enable the button and show a message dialog.
 */
package com.telsarel.mscsecure.activity;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.model.RegisterUserResponse;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TermsActivity extends StyledActivity {

	@InjectView(R.id.agree_button) CardView agreeButton;
	@InjectView(R.id.msc_toolbar) Toolbar mscToolbar;
	@InjectView(R.id.terms_webview) WebView termsWebView;
	
	/**
	 * Set to fixed values in onCreate and passed unchanged to registerUser.
	 */
	private String subscribeFlag;
	private String termsAccepted;
	private String mailingOptIn;
	private String languageCode;
	private String email;
	private String password;
	private String firstName;
	private String lastName;
	private String termsUrl;
	private String title;

	private Account account;

	/**
	 * Stays false unless the launching intent sets termsUpdate; when true, success reads the
	 * stored account instead of building one from the response.
	 */
	private Boolean termsUpdate;
	
	/**
	 * One callback instance serves every registration request this activity sends.
	 */
	private TermsActivity.RegisterCallback registerCallback = new TermsActivity.RegisterCallback();

	/**
	 * Runs when the notice dialog opened by the agree button closes, so registration starts only
	 * after the user has seen message 124.
	 */
	DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
	{
		public final void onDismiss(DialogInterface dialog)
		{
			// With no connection, nothing is sent and the button stays enabled, so the user can
			// press it again.
			if (!NetworkUtils.isNetworkConnected(TermsActivity.this)) {
				Message message = Message.findByCode(126);
				PopupDialog noNetworkDialog = new PopupDialog(TermsActivity.this, message);
				noNetworkDialog.setCanceledOnTouchOutside(false);
				noNetworkDialog.show();
                return;
            }

            // Disabled before the call so a second press cannot send a duplicate registration;
            // RegisterCallback re-enables it on every failure path.
            agreeButton.setClickable(false);
            agreeButton.setEnabled(false);

			// Send registration call to server
			ApiManager.getRegisterUserService().registerUser(
					firstName, lastName, email, password, null,
					subscribeFlag, termsAccepted, mailingOptIn, languageCode,
                    registerCallback);
		}
	};
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_terms);

		ButterKnife.inject(this);

		title = getString(R.string.terms_title);
		termsUpdate = this.getIntent().getBooleanExtra("termsUpdate", false);
		
		// Each of these is null if its extra is missing; a null password is later stored as null
		// rather than encrypted.
		firstName = this.getIntent().getStringExtra("firstName");
		lastName = this.getIntent().getStringExtra("lastName");
		email = this.getIntent().getStringExtra("email");
		password = this.getIntent().getStringExtra("password");

		subscribeFlag = "0";
		termsAccepted = "1";
		mailingOptIn = "0";
		languageCode = "EN";		

		this.setSupportActionBar(mscToolbar);
        getSupportActionBar().setTitle(title);
		
		agreeButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Registration starts once this dialog is dismissed
				Message message = Message.findByCode(124);
				PopupDialog dialog = new PopupDialog(TermsActivity.this, message);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnDismissListener(dismissListener);
				dialog.show();
			}
		});
		
		this.termsUrl = ReferenceURL.resolve("security_terms");
		
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int size = ValidationUtils.getScaledTextSize(metrics);
		
		// The concatenation adds no '?' or '&' of its own; for a scaled size of 14 it appends
		// fontSize=14 directly to the resolved URL.
		this.termsUrl += "fontSize=" + String.valueOf(size);
 		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
 		// a browser.
 		termsWebView.setWebViewClient(new WebViewClient());
 		WebSettings webSettings = termsWebView.getSettings();
 		webSettings.setJavaScriptEnabled(true);
 		// With LOAD_NO_CACHE, each load fetches the terms from the network rather than the cache.
 		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading in onResume rather than onCreate refetches the page every time the screen comes
		// back to the front.
		termsWebView.loadUrl(this.termsUrl);
	}

	/**
	 * Shows a non-cancelable dialog whose OK button returns to the sign up screen
	 */
	private void showSignUpDialog(Message message) {
		// OK is the only button, and cancel and outside touches are disabled, so that button is
		// the only way out of the dialog.
		PopupDialog dialog = new PopupDialog(this, message);
		
		PopupDialog.DialogButton okButton = dialog.new DialogButton(getString(R.string.ok));
		okButton.listener = new View.OnClickListener() {
			public final void onClick(View v) {
                Intent intent = new Intent(TermsActivity.this, SignUpActivity.class);
                TermsActivity.this.startActivity(intent);
                TermsActivity.this.finish();
			}
		};
		
		PopupDialog.DialogButton[] buttons = new PopupDialog.DialogButton[1];
		buttons[0] = okButton;
		dialog.buttons = buttons;
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// Skipped while the activity is finishing, since showing a dialog on a finishing
		// activity's window can throw.
		if (!isFinishing()) dialog.show();
	}
	
	/**
	 * Handles the registration response from retrofit
	 */
	private final class RegisterCallback implements Callback<RegisterUserResponse> {
		@Override
		public final void success(RegisterUserResponse registerUserResponse, Response response) {
			// Both 1000 and -1000 count as success; they differ only in which screen follows.
			if (registerUserResponse.code.equals(1000)
					|| registerUserResponse.code.equals(-1000)) {
				
				// Only a fresh sign-up writes a new local account from the response. A terms
				// update leaves the stored account alone and reads it.
				if (!termsUpdate) {
	
					String userGroupId = registerUserResponse.userGroup;
					String userLastName = registerUserResponse.userLastName;
					String userFirstName = registerUserResponse.userFirstName;
					String token = registerUserResponse.token;
					int id = registerUserResponse.userID;
					int type = registerUserResponse.userType;
		
					// The account values come from the response, plus the email from the intent
					// and the fixed values planType 1 and offer false.
					ContentValues values = new ContentValues();
		
					values.put("planType", 1);
					values.put("userEmail", email);
					values.put("userFirstName", userFirstName);
					values.put("userGroup", userGroupId);
					values.put("userID", id);
					values.put("userLastName", userLastName);
					values.put("token", token);
		
					// The password passes through the native encryption before it is stored.
					if (password != null) {
						String encryptedPassword = NativeEncryptionHooks.nativeEncrypt(password);
						values.put("userPassword", encryptedPassword);
					} else
                        values.put("userPassword", password);
		
					values.put("userType", type);
					values.put("offer", false);
		
					account = new Account(TermsActivity.this, values);
		
					if (userFirstName.equals("Qa") && userLastName.equals("Qa")) {
					}
				} else
					account = new Account(TermsActivity.this);
				
				// For 1000, the account's user id goes into AppLog.groupId and the splash screen
				// opens.
				if (registerUserResponse.code.equals(1000)) {
					
					AppLog.groupId = account.getUserId(); 
					Intent intent = new Intent(TermsActivity.this, SplashActivity.class);
					// Forwards the launching intent's login flag; getBoolean yields false when
					// that key is absent.
					intent.putExtra("login", TermsActivity.this.getIntent().getExtras().getBoolean("login"));
					TermsActivity.this.startActivity(intent);
					TermsActivity.this.finish();
				} else if (registerUserResponse.code.equals(-1000)) {
					
					// For -1000, demo mode is turned off and HomeActivity opens directly.
					BaseActivity.demoMode = false;
					Intent intent = new Intent(TermsActivity.this, HomeActivity.class);
					TermsActivity.this.startActivity(intent);
					TermsActivity.this.finish();
				}
				
			} else { // Failed to register
                enableAgreeButton();
                
				// A code gets its own message only if it is four characters long and Message has
				// it. For example, 1234 with a message uses that message, -123 also passes the
				// length test, and 99 or an unknown code falls back to message 143.
				if (String.valueOf(registerUserResponse.code).length() == 4 && Message.hasCode(registerUserResponse.code)) {
					showSignUpDialog(Message.findByCode(registerUserResponse.code));
				} else {
					showSignUpDialog(Message.findByCode(143));
				}
			}
		}

		@Override
		public final void failure(RetrofitError retrofitError) {
			// Re-enabled before the dialog so the user can retry.
			enableAgreeButton();
			
			// Connection-level errors show message 144; HTTP, conversion and unexpected errors
			// show 143.
			if (retrofitError.getKind() == RetrofitError.Kind.NETWORK)
                showMessageDialog(144);
            else
                showMessageDialog(143);
		}

        /**
         * Unlike showSignUpDialog, this sets no buttons or cancel rules of its own and does not
         * leave the terms screen.
         */
        private void showMessageDialog(Integer code) {
            Message message = Message.findByCode(code);
            PopupDialog dialog = new PopupDialog(TermsActivity.this, message);
            if (!TermsActivity.this.isFinishing()) dialog.show();
        }

        private void enableAgreeButton() {
            agreeButton.setEnabled(true);
            agreeButton.setClickable(true);
        }
	}
}
