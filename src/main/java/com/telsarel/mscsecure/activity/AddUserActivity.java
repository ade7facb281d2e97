/*
 * Screen for adding a user under the signed-in account. onCreate wires four text fields, two
 * checkboxes that pick the access level, two help icons and the submit button. On submit, the
 * inputs are checked and, if they pass, sent with the account's user id to the add-user service.
 * AddUserCallback then shows a success message and finishes the activity when that message is
 * dismissed. Stored messages looked up by code supply the setup text, help and errors.
 */
package com.telsarel.mscsecure.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.util.FlagStore;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.openhapp.android.R;

public class AddUserActivity
    extends BaseActivity {

  private EditText firstNameText;
  private EditText lastNameText;
  private EditText emailText;
  private EditText confirmEmailText;

  private String firstName;
  private String lastName;
  private String email;
  private String confirmEmail;

  private TextView setupText;
  private Account account;
  /**
   * Starts at 3, the level the guest box sets; the full box sets 2. status is sent as 0.
   */
  private int accessLevel = 3;
  private int status = 0;

  private CheckBox fullUserBox;
  private CheckBox guestUserBox;

  private Typeface typeface;

  private ImageView fullAccessHelp;
  private ImageView guestAccessHelp;

  /**
   * Records through markFlag that the user picked an access level.
   */
  private FlagStore tracker = new FlagStore();

  /**
   * The back key is ignored; the success dialog's dismissal is what finishes the activity.
   */
  @Override
  public void onBackPressed() {
    return;
  }

  protected View.OnClickListener submitListener = new View.OnClickListener(){
    @Override
    public void onClick(View v) {
      // Values are read into fields at click time, so each submit uses what is on screen at that
      // moment.
      firstName = firstNameText.getText().toString();
      lastName = lastNameText.getText().toString();
      email = emailText.getText().toString();
      confirmEmail = confirmEmailText.getText().toString();

      // Any empty field shows message 145. Text is not trimmed, so a single space counts as
      // filled.
      if(!firstName.equals("") && !lastName.equals("") && !email.equals("") && !confirmEmail.equals("")){
        // Both addresses must pass the format check, otherwise message 118 is shown. Both are sent
        // to the service as typed.
        if(ValidationUtils.isValidEmail(email) && ValidationUtils.isValidEmail(confirmEmail)){

          // account is set in onCreate, before any click can happen. callback is read at click
          // time, after all field initializers have run, so its later declaration is fine.
          ApiManager.getAddUserService()
              .addUser(account.getUserId().toString(), firstName, lastName, email, confirmEmail, accessLevel, status, callback);
        }
        else{
          // A touch outside the dialog does not close error dialogs.
          Message error = Message.findByCode(118);
          PopupDialog pd = new PopupDialog(AddUserActivity.this, error);
          pd.setCanceledOnTouchOutside(false);
          pd.show();
        }
      }
      else{
        Message error = Message.findByCode(145);
        PopupDialog pd = new PopupDialog(AddUserActivity.this, error);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_user);

    // The keyboard stays hidden until a field is tapped.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // Supplies the user id sent with each request.
    account = new Account(this);

    title = getString(R.string.add_user_title);

    setupText = (TextView) findViewById(R.id.add_user_setup_text);
    String label = Message.findByCode(181).getBody();
    setupText.setText(label);

    firstNameText = (EditText) findViewById(R.id.add_user_first_name_text);
    firstNameText.setTypeface(typeface);
    // A focused field turns the primary color and turns grey when it loses focus; the same
    // listener repeats for all four fields.
    firstNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          firstNameText.setTextColor(getResources().getColor(R.color.msc_primary));
        } else {
          firstNameText.setTextColor(getResources().getColor(R.color.medium_grey));
        }
      }
    });

    lastNameText = (EditText) findViewById(R.id.add_user_last_name_text);
    lastNameText.setTypeface(typeface);
    lastNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          lastNameText.setTextColor(getResources().getColor(R.color.msc_primary));
        } else {
          lastNameText.setTextColor(getResources().getColor(R.color.medium_grey));
        }
      }
    });

    emailText = (EditText) findViewById(R.id.add_user_email_text);
    emailText.setTypeface(typeface);
    emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          emailText.setTextColor(getResources().getColor(R.color.msc_primary));
        } else {
          emailText.setTextColor(getResources().getColor(R.color.medium_grey));
        }
      }
    });

    confirmEmailText = (EditText) findViewById(R.id.add_user_confirm_email_text);
    confirmEmailText.setTypeface(typeface);
    confirmEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          confirmEmailText.setTextColor(getResources().getColor(R.color.msc_primary));
        } else {
          confirmEmailText.setTextColor(getResources().getColor(R.color.medium_grey));
        }
      }
    });

    fullUserBox = (CheckBox) findViewById(R.id.checkbox_full_user);
    guestUserBox = (CheckBox) findViewById(R.id.checkbox_guest_user);

    // The two boxes act as a radio pair: a click checks the clicked box and clears the other, so
    // clicking a checked box leaves it checked. Example: clicking full, then guest, leaves
    // accessLevel at 3.
    fullUserBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tracker.markFlag("accessLevel");
        guestUserBox.setChecked(false);
        fullUserBox.setChecked(true);
        accessLevel = 2;
      }
    });

    guestUserBox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        tracker.markFlag("accessLevel");
        fullUserBox.setChecked(false);
        guestUserBox.setChecked(true);
        accessLevel = 3;
      }
    });

    // The help icons show message 115 for full access and 116 for guest access.
    fullAccessHelp = (ImageView) findViewById(R.id.button_full_access_help);
    fullAccessHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message error = Message.findByCode(115);
        PopupDialog pd = new PopupDialog(AddUserActivity.this, error);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
      }
    });

    guestAccessHelp = (ImageView) findViewById(R.id.button_guest_access_help);
    guestAccessHelp.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Message error = Message.findByCode(116);
        PopupDialog pd = new PopupDialog(AddUserActivity.this, error);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
      }
    });

    findViewById(R.id.add_user_submit_button).setOnClickListener(submitListener);
  }

  /**
   * Created during construction, before onCreate runs, with this activity as its owner.
   */
  private AddUserCallback callback = new AddUserCallback(this);

  private final class AddUserCallback extends BaseCallback<BaseResponse> {

    public AddUserCallback(Activity owner) {
      super(owner);
    }

    @Override
    public void onSuccess(BaseResponse response) {

      // Captured as final so the dismiss listener can call finish on it.
      final AddUserActivity activity = AddUserActivity.this;
      // Message 1021 is shown on success, and the activity finishes once the user dismisses it.
      PopupDialog pd = new PopupDialog(activity, Message.findByCode(1021));
      pd.setCanceledOnTouchOutside(false);
      pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          activity.finish();
        }
      });
      pd.show();
    }

    /**
     * Adds no failure handling of its own.
     */
    @Override
    public void onAllFailures() {
    }
  }
}
