/*
 * Base for the setup screens. Every instance holds the same SetupData singleton, so a choice
 * stored by one screen can be read by the next. Each instance creates an Account bound to itself
 * in onCreate. It also provides an empty hook, a way to open CloseAddDeviceActivity without
 * finishing, and a helper that shows a blocking message dialog.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telsarel.mscsecure.activity.StyledActivity;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.SetupData;
import com.openhapp.android.R;

public abstract class SetupActivity extends StyledActivity {

    private static final String TAG = SetupActivity.class.getSimpleName();
    /**
     * Assigned in the constructor, which runs before subclass field initializers, so the listener
     * fields in subclasses already have it when they are built.
     */
    public SetupData setupData;

    protected Account account;

    /**
     * The pending values start as empty strings rather than null.
     */
    protected String pendingMac = "";
    protected String pendingKey = "";
    protected String pendingDeviceName = "";

    public SetupActivity() {
        setupData = SetupData.getInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created after super.onCreate, so subclasses can use account once their own call to
        // super.onCreate returns.
        this.account = new Account(this);
    }

    /**
     * Empty by default. Subclasses may override it.
     */
    public void onSetupHook() { }

    public final void openCloseAddDevice() {
        Intent intent = new Intent( this, CloseAddDeviceActivity.class );
        startActivity(intent);
    }

    // shows a non-cancelable message whose OK button closes this activity
    protected final void showMessageDialog(final Message message) {
        PopupDialog dlg = new PopupDialog(this, message);
        PopupDialog.DialogButton okButton = dlg.new DialogButton(getString(R.string.ok));
        okButton.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };


        // OK is the only button, and it finishes this activity.
        dlg.buttons = new PopupDialog.DialogButton[] { okButton };

        // With both cancel paths turned off, OK is the only way to close the dialog.
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);

        // Show is skipped while the activity is finishing, so no dialog gets attached to a window
        // that is being torn down.
        if (!isFinishing()) {
            dlg.show();
        }
    }
}
