/*
 * Lets the user change their password. A click on the update card reads the three fields, checks
 * them locally in a fixed order, and only then sends the old and new passwords to the profile
 * service. The text fields below carry the typed values from the click to the asynchronous
 * callback. On success the callback writes the new password into Account and closes the screen
 * once the user dismisses the confirmation popup. Every rejected input shows a popup that touching
 * outside cannot cancel, and leaves the fields as they are.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

public class UpdatePasswordActivity extends BaseActivity {

    @InjectView(R.id.oldPassword) EditText oldPassword;
    @InjectView(R.id.newPassword) EditText newPassword;
    @InjectView(R.id.confirmPassword) EditText confirmPassword;
    @InjectView(R.id.update_password_button) CardView updatePasswordButton;
    /**
     * These are copied from the fields on each click. newPasswordText is read again later by the
     * success callback, so a second click before the reply arrives replaces the value that will be
     * saved.
     */
    private String oldPasswordText;
    private String newPasswordText;
    private String confirmPasswordText;
    /**
     * One callback instance serves every request. As an inner class it reaches this activity's
     * account and newPasswordText.
     */
    private UpdatePasswordCallback updateCallback = new UpdatePasswordCallback(this);
    Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_password);

        ButterKnife.inject(this);

        title = getString(R.string.update_password_title);

        // Keeps the keyboard closed when the screen opens, until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Account supplies both the stored password checked on click and the user id sent with the
        // request.
        account = new Account(this);

        updatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oldPasswordText = oldPassword.getText().toString();
                newPasswordText = newPassword.getText().toString();
                confirmPasswordText = confirmPassword.getText().toString();

                // Checks run in this order: any empty field, then the old password against the
                // stored one, then new against confirm, then the password rule. Only the first
                // failing check shows its popup. For example, with stored password 'a', entering
                // old 'a', new 'b1' and confirm 'b2' passes the first two checks and stops at the
                // mismatch.
                if (oldPasswordText.equals("") || newPasswordText.equals("") || confirmPasswordText.equals(""))
                {
                    Message message = Message.findByCode(145);
                    final PopupDialog messageDialog = new PopupDialog(UpdatePasswordActivity.this, message);
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.show();
                }
                else
                {
                    String savedPass = account.getUserPassword();
                    // The old password is verified against what Account stored before any network
                    // call, so a wrong old password never reaches the server.
                    if (oldPasswordText.equals(savedPass))
                    {
                        if (newPasswordText.equals(confirmPasswordText))
                        {
                            if (ValidationUtils.isValidPassword(newPasswordText))
                            {
                                // Sends the literal "password" with the user id and both
                                // passwords. The reply arrives on updateCallback, not here.
                                ApiManager.getProfileService().updatePassword("password", account.getUserId(), oldPasswordText,
                                    newPasswordText, updateCallback
                                );
                            }
                            else
                            {
                                Message message = Message.findByCode(120);
                                final PopupDialog messageDialog = new PopupDialog(UpdatePasswordActivity.this, message);
                                messageDialog.setCanceledOnTouchOutside(false);
                                messageDialog.show();
                            }
                        }
                        else
                        {
                            Message message = Message.findByCode(123);
                            final PopupDialog messageDialog = new PopupDialog(UpdatePasswordActivity.this, message);
                            messageDialog.setCanceledOnTouchOutside(false);
                            messageDialog.show();
                        }
                    }
                    else
                    {
                        Message message = Message.findByCode(1001);
                        final PopupDialog messageDialog = new PopupDialog(UpdatePasswordActivity.this, message);
                        messageDialog.setCanceledOnTouchOutside(false);
                        messageDialog.show();
                    }
                }
            }
        });
    }

    private final class UpdatePasswordCallback extends BaseCallback{

        public UpdatePasswordCallback(Activity activity) {
            super(activity);
        }

        @Override
        public final void onSuccess(BaseResponse baseResponse) {
            final UpdatePasswordActivity activity = UpdatePasswordActivity.this;

            // The local copy changes only after the server accepts, so the next update's
            // old-password check compares against the new value.
            account.setUserPassword(newPasswordText);

            Message message = Message.findByCode(1021);
            final PopupDialog messageDialog = new PopupDialog(activity, message);
            messageDialog.setCanceledOnTouchOutside(false);

            // finish runs on dismissal rather than right after show, so the popup stays visible
            // until the user closes it.
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            messageDialog.show();
        }

        @Override
        public final void onAllFailures() {

        }
    }
}
