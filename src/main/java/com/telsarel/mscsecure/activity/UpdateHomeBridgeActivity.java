/*
 * Fills the field from AppState.settings and, on a tap, writes the trimmed name back and closes
 * the screen. Nothing is sent to a server. An empty name shows message 145 and leaves the stored
 * name unchanged.
 */
package com.telsarel.mscsecure.activity;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.openhapp.android.R;

/**
 * Edits the home bridge name kept in the app settings.
 */
public class UpdateHomeBridgeActivity extends BaseActivity {

    EditText homeBridgeName;
    CardView updateHomeBridgeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_home_bridge);

        homeBridgeName = (EditText) findViewById(R.id.home_bridge_name);
        updateHomeBridgeButton = (CardView) findViewById(R.id.update_home_bridge_button);

        title = getString(R.string.update_home_bridge_title);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The field starts with the stored name, so an edit begins from it.
        homeBridgeName.setText(AppState.settings.getHomeBridgeName());

        updateHomeBridgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = homeBridgeName.getText().toString().trim();

                // A name made only of spaces is empty after trimming and is rejected the same way.
                if (name.equals(""))
                {
                    Message message = Message.findByCode(145);
                    final PopupDialog messageDialog = new PopupDialog(UpdateHomeBridgeActivity.this, message);
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.show();
                }
                else
                {
                    // The trimmed name is stored, not the text as typed.
                    AppState.settings.setHomeBridgeName(name);
                    finish();
                }
            }
        });
    }
}
