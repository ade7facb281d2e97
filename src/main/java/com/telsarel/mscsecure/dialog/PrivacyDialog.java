/*
 * Confirmation popup for switching privacy mode, built on PopupDialog. It shows message 111 when
 * enabling and 110 otherwise, with No and Yes buttons. Yes sends an "update" privacy request for
 * the account's user group. On success the returned mode is stored in settings and a local
 * "privacyUpdated" broadcast tells listeners to refresh.
 */
package com.telsarel.mscsecure.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.PrivacyModeResponse;
import com.openhapp.android.R;

public class PrivacyDialog extends PopupDialog implements View.OnClickListener {

    private static final String tag = PrivacyDialog.class.getSimpleName();

    Activity activity;
    private boolean enable;

    private final class PrivacyCallback extends BaseCallback {
        public PrivacyCallback(Activity activity) {
            super(activity);
        }

        /**
         * Any privacyMode other than the string "1", null included, is stored as off; the cast
         * assumes the reply is a PrivacyModeResponse.
         */
        @Override
        public final void onSuccess(BaseResponse response) {
            // The service toggles the mode and answers with the one it now holds.
            AppState.settings.setPrivacyMode("1".equals(((PrivacyModeResponse) response).privacyMode));

            Intent intent = new Intent("privacyUpdated");
            LocalBroadcastManager.getInstance(PrivacyDialog.this.activity).sendBroadcast(intent);

        }

        @Override
        public final void onAllFailures() { }
    }

    private PrivacyCallback privacyCallback;

    public PrivacyDialog(Activity act, boolean enable) {
        super(act);
        activity = act;
        this.enable = enable;
        privacyCallback = new PrivacyCallback(act);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate, which copies the title and body into views.
        setMessage(
                Message.findByCode(enable ? 111 : 110)
        );

        DialogButton btnDone = new DialogButton(getContext().getString(R.string.yes));
        btnDone.listener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Account account = new Account(activity);

                ApiManager.getPrivacyModeService().privacy("update", account.getUserGroup(), privacyCallback);
            }
        };

        // No is first (left) and has no listener, so it dismisses; Yes keeps the dialog open while
        // the request runs.
        buttons = new DialogButton[]{
                new DialogButton(getContext().getString(R.string.no)),
                btnDone
        };

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {

    }
}
