/*
 * Checks the two typed addresses on the device, then sends the new one to the profile service
 * through one shared callback. A failed check shows a popup chosen by message code and leaves the
 * screen open. newEmailText is kept in a field because UpdateEmailCallback writes it to the
 * account when the reply arrives. On success, message 1021 is shown and the screen closes once
 * that popup is dismissed.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.ProfileResponse;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

/**
 * Changes the account's email on the server, and in the Account row once the server accepts it.
 */
public class UpdateEmailActivity extends BaseActivity {

    EditText newEmail;
    EditText confirmEmail;
    CardView updateEmailButton;
    private String newEmailText;
    /**
     * Created during field initialization, before onCreate runs, and one instance serves every
     * tap.
     */
    private UpdateEmailCallback updateCallback = new UpdateEmailCallback(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_email);

        newEmail = (EditText) findViewById(R.id.newEmail);
        confirmEmail = (EditText) findViewById(R.id.confirmEmail);
        updateEmailButton = (CardView) findViewById(R.id.update_email_button);

        title = getString(R.string.update_email_title);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        updateEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newEmailText = newEmail.getText().toString().trim();
                String confirmEmailText = confirmEmail.getText().toString().trim();

                // The checks run in this order and only the first that fails is shown: an empty
                // field, then an invalid new address, then a mismatch. The confirm field gets no
                // validity check of its own, because it must equal the new one.
                if (newEmailText.equals("") || confirmEmailText.equals(""))
                {
                    showMessage(145);
                }
                else if (!ValidationUtils.isValidEmail(newEmailText))
                {
                    showMessage(118);
                }
                else if (!newEmailText.equals(confirmEmailText))
                {
                    showMessage(119);
                }
                else
                {
                    // No device is named: the change is for the account as a whole.
                    ApiManager.getProfileService().updateEmail("updateEmail", account.getUserId(), newEmailText,
                        null, updateCallback
                    );
                }
            }
        });
    }

    /**
     * Shows the message for the code in a popup that a touch outside cannot close; the screen
     * stays open.
     */
    private void showMessage(int code) {
        Message message = Message.findByCode(code);
        final PopupDialog messageDialog = new PopupDialog(UpdateEmailActivity.this, message);
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.show();
    }

    private final class UpdateEmailCallback extends BaseCallback<ProfileResponse> {

        public UpdateEmailCallback(Activity activity) {
            super(activity);
        }

        @Override
        public final void onSuccess(ProfileResponse profileResponse) {
            final UpdateEmailActivity activity = UpdateEmailActivity.this;

            // The account is changed only here, after the server has replied with success.
            account.setUserEmail(newEmailText);

            Message message = Message.findByCode(1021);
            final PopupDialog messageDialog = new PopupDialog(activity, message);
            messageDialog.setCanceledOnTouchOutside(false);

            // Every dismissal ends the screen, so it closes only after the user has closed the
            // message.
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
