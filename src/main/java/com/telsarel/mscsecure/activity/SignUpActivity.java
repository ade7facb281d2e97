/*
 * Collects a new user's name, email and password and passes them on to the terms screen. Each
 * SignupEditTextView checks its own text against the pattern set in onCreate and reports back
 * through three listener callbacks: accepted email and password text is copied into the matching
 * confirm field, any rejection disables Next, and Next is enabled again once all six fields report
 * valid. Tapping Next re-checks the values and either shows a message dialog or starts
 * TermsActivity with the entered data; Back returns to the splash screen.
 */
package com.telsarel.mscsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.ValidationUtils;
import com.telsarel.mscsecure.view.SignupEditTextView;
import com.openhapp.android.R;

public class SignUpActivity extends StyledActivity implements SignupEditTextView.OnSignupTextListener {

    @InjectView(R.id.back_to_login_button)
    CardView backButton;

    @InjectView(R.id.msc_toolbar)
    Toolbar mscToolbar;

    @InjectView(R.id.firstName)
    SignupEditTextView firstNameEt;

    @InjectView(R.id.lastName)
    SignupEditTextView lastNameEt;

    @InjectView(R.id.email)
    SignupEditTextView emailEt;

    @InjectView(R.id.confirmEmail)
    SignupEditTextView confirmEmailEt;

    @InjectView(R.id.password)
    SignupEditTextView passwordEt;

    @InjectView(R.id.confirmPassword)
    SignupEditTextView confirmPasswordEt;

    @InjectView(R.id.next_button)
    CardView nextButton;

    private String title;
    /**
     * Mirrors whether enableNextButton last switched the button on, so onTextRejected skips its
     * work while Next is already off.
     */
    private boolean nextEnabled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        // Must follow setContentView, since injection looks the fields up in the inflated layout
        // and every handler and rule below uses them.
        ButterKnife.inject(this);

        title = getString(R.string.signup_title);
        setSupportActionBar(mscToolbar);
        getDelegate().getSupportActionBar().setTitle(title);

        // Next starts disabled and faded to 30% opacity until every field reports valid.
        nextButton.setEnabled(false);
        nextButton.setClickable(false);
        nextButton.setAlpha(.3f);

        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                String user_first = firstNameEt.getEditTextStr();
                String user_last = lastNameEt.getEditTextStr();

                if (!user_first.matches("^([a-zA-Z \\u4E00-\\u9FA5])+$")) {
                    firstNameEt.requestFocus();
                }
                else if (!user_last.matches("^([a-zA-Z \\u4E00-\\u9FA5])+$")) {
                    lastNameEt.requestFocus();
                }
                else {
                    String user_email = emailEt.getEditTextStr();
                    String confirm_email = confirmEmailEt.getEditTextStr();
                    String user_pass = passwordEt.getEditTextStr();
                    String confirm_pass = confirmPasswordEt.getEditTextStr();


                    PopupDialog dialog;

                    // If user_email, confirm_email, user_pass or confirm_pass is empty, message
                    // 122 is shown instead of the checks below.
                    if (!user_email.equals("") && !confirm_email.equals("")
                        && !user_pass.equals("") && !confirm_pass.equals("")) {
                        // The checks run in this order and only the first failure shows its
                        // message: an invalid email gives 118 even if the passwords also differ,
                        // mismatched emails 119, an invalid password 120, mismatched passwords
                        // 123.
                        if (!ValidationUtils.isValidEmail(user_email)) {
                            dialog = new PopupDialog(SignUpActivity.this, Message.findByCode(118));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        else if (!user_email.equals(confirm_email)) {
                            dialog = new PopupDialog(SignUpActivity.this, Message.findByCode(119));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        else if (!ValidationUtils.isValidPassword(user_pass)) {
                            dialog = new PopupDialog(SignUpActivity.this, Message.findByCode(120));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        else if (!user_pass.equals(confirm_pass)) {
                            dialog = new PopupDialog(SignUpActivity.this, Message.findByCode(123));
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }
                        else {
                            // Next is switched off before leaving so a second tap cannot start
                            // TermsActivity twice.
                            nextButton.setClickable(false);
                            nextButton.setEnabled(false);
                            // The entered values travel under these keys; the confirm values are
                            // not sent, having matched above.
                            Intent intent = new Intent(SignUpActivity.this, TermsActivity.class);
                            intent.putExtra("firstName", user_first);
                            intent.putExtra("lastName", user_last);
                            intent.putExtra("email", user_email);
                            intent.putExtra("password", user_pass);
                            intent.putExtra("login", true);
                            startActivity(intent);
                            // Finishing drops the sign-up screen from the back stack, so Back from
                            // the terms screen does not return here.
                            finish();
                        }
                    }
                    else {
                        dialog = new PopupDialog(SignUpActivity.this, Message.findByCode(122));
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the splash screen afresh and closes sign-up, discarding everything
                // entered.
                Intent intent = new Intent(SignUpActivity.this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Names use the same pattern as the Next check, so a name the field accepts also passes
        // there.
        firstNameEt.setValidationRules("^([a-zA-Z \\u4E00-\\u9FA5])+$", 1, null);
        lastNameEt.setValidationRules("^([a-zA-Z \\u4E00-\\u9FA5])+$", 1, null);
        emailEt.setCheckEditText("^[a-zA-Z0-9._'%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$");
        // The confirm value given here is the email field's text at this moment; onTextAccepted
        // replaces it each time the email field accepts new text.
        confirmEmailEt.setValidationRules("^[a-zA-Z0-9._'%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}$",
                                            0, emailEt.getEditTextStr());
        // Six to sixteen characters from letters, digits and ! # $ ^: "abc12" is too short,
        // "abc123" passes, "abc 123" fails on the space. The Next click checks the password again
        // through ValidationUtils.
        passwordEt.setCheckEditText("^[a-zA-Z0-9!#$^]{6,16}$");
        confirmPasswordEt.setValidationRules("^[a-zA-Z0-9!#$^]{6,16}$", 0, passwordEt.getEditTextStr());

        // This activity receives the callbacks of all six fields.
        firstNameEt.setmOnTextChangedListener(this);
        lastNameEt.setmOnTextChangedListener(this);
        emailEt.setmOnTextChangedListener(this);
        confirmEmailEt.setmOnTextChangedListener(this);
        passwordEt.setmOnTextChangedListener(this);
        confirmPasswordEt.setmOnTextChangedListener(this);
    }

    /**
     * Only the email and password fields feed anything: their trimmed text becomes the value the
     * confirm field must match, so "pass12 " is compared as "pass12". Other ids are ignored.
     */
    @Override
    public void onTextAccepted(View view, CharSequence s) {
        switch (view.getId()) {
            case R.id.email: {
                confirmEmailEt.setConfirmStr(s.toString().trim());
                break;
            }
            case R.id.password: {
                confirmPasswordEt.setConfirmStr(s.toString().trim());
                break;
            }
        }
    }

    /**
     * Every listed field id leads to the same step, re-checking all six valid flags, so whichever
     * field turns valid last enables Next; ids not listed do nothing.
     */
    @Override
    public void onShowImage(View view) {
        switch (view.getId()) {
            case R.id.firstName: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
            case R.id.lastName: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
            case R.id.email: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
            case R.id.confirmEmail: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
            case R.id.password: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
            case R.id.confirmPassword: {
                if (allFieldsValid()) {
                    enableNextButton();
                }
                break;
            }
        }
    }

    @Override
    public void onTextRejected() {
        // Any one rejected field turns Next off regardless of the others; the flag check skips the
        // view updates when it is already off.
        if (nextEnabled) {
            nextButton.setEnabled(false);
            nextButton.setClickable(false);
            nextButton.setAlpha(.3f);
            nextEnabled = false;
        }
    }

    /**
     * True only when each field's own valid flag is set, so one invalid field keeps Next disabled.
     */
    private boolean allFieldsValid() {
        return (firstNameEt.valid && lastNameEt.valid && emailEt.valid && confirmEmailEt.valid
                && passwordEt.valid && confirmPasswordEt.valid);
    }

    private void enableNextButton() {
        // Acting only on a disabled button keeps nextEnabled in step with it and skips repeated
        // updates when several fields turn valid in turn.
        if (!nextButton.isEnabled())
        {
            nextButton.setEnabled(true);
            nextButton.setClickable(true);
            nextButton.setAlpha(1.0f);
            nextEnabled = true;
        }
    }
}
