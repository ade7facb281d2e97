/*
 * Shows a profile menu whose two rows open the email and password update screens. Each click
 * starts a new activity on top of this one, so leaving that screen returns here.
 */
package com.telsarel.mscsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.model.Account;
import com.openhapp.android.R;

public class UsersActivity extends BaseActivity {
    private static final String TAG = UsersActivity.class.getSimpleName();

    @InjectView(R.id.button_profile_email) RelativeLayout buttonProfileEmail;
    @InjectView(R.id.button_profile_password) RelativeLayout buttonProfilePassword;

    private Account account;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_users);
        // Injection has to follow setContentView, because the rows are looked up in the layout it
        // installs. It also has to come before the listener setup below, which uses those rows.
        ButterKnife.inject(this);

        title = getString(R.string.users_title);

        account = new Account(this);
        buttonProfileEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updateEmailIntent = new Intent(UsersActivity.this, UpdateEmailActivity.class);
                // No extras are passed, because the update screens build their own Account to get
                // the user's data.
                UsersActivity.this.startActivity(updateEmailIntent);
            }
        });
        buttonProfilePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent updatePasswordIntent = new Intent(UsersActivity.this, UpdatePasswordActivity.class);
                UsersActivity.this.startActivity(updatePasswordIntent);
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
