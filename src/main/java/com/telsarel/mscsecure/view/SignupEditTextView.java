/*
 * A labelled text field that checks its input on each text change against a regex, a minimum
 * length and an optional confirmation string. When a check passes, the label is hidden and a
 * status image is shown. The constructor inflates the layout and applies styled attributes.
 * Checking starts only after setValidationRules registers this view as a watcher on its own
 * EditText. onTextChanged then sets the public valid flag and calls the listener's accept and
 * show-image callbacks, or its reject callback.
 */
package com.telsarel.mscsecure.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsarel.mscsecure.AttrRes;
import com.openhapp.android.R;

import java.util.regex.Pattern;

/**
 * Customized EditText.
 * E-mail address, password and verification code.
 *
 */
public class SignupEditTextView extends RelativeLayout implements TextWatcher
{

    private Context context;

    private String text;
    private String checkPattern;
    private String confirmText; // Password Confirm Text
    private String hint; // when editText is empty.
    private float textSize;
    private Pattern compiledPattern;
    private Integer minLength;

    private TextView textView;  // label
    private EditText editText;
    public boolean valid; // true if the entered text is valid

    private ImageView statusImage;

    // Interface
    private OnSignupTextListener mOnTextChangedListener;
    public interface OnSignupTextListener
    {
        void onTextAccepted(View _this, CharSequence text);
        void onTextRejected();
        void onShowImage(View _this);
    }

    private int inputType;
    public SignupEditTextView(Context context) {
        this(context, null);
    }

    public SignupEditTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SignupEditTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;

        hint = "";
        textSize = 10;
        text = "";
        valid = false;

        // The layout is inflated without a parent and attached later by addView. resetState runs
        // first so the status image starts hidden and the label visible.
        View mLayout = LayoutInflater.from(this.context).inflate(R.layout.cust_signup_edittext, null);
        textView = (TextView) mLayout.findViewById(R.id.signup_textview);
        editText = (EditText) mLayout.findViewById(R.id.signup_edittext);
        statusImage = (ImageView) mLayout.findViewById(R.id.signup_image);
        resetState();

        // Attributes are read by index: 0 is the label size in pixels (default 20 px, since
        // COMPLEX_UNIT_PX leaves the value unscaled), 1 is the label text, 2 is the hint and 3 is
        // the input type (default 2).
        TypedArray ta = this.context.obtainStyledAttributes(attrs, AttrRes.Styleable.SignupEditTextView);
        text = ta.getString(1);
        textSize = (float) ta.getDimensionPixelSize(0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 20, getResources().getDisplayMetrics()));
        hint = ta.getString(2);
        inputType = ta.getInt(3, 2);
        ta.recycle();

        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(getResources().getColor(R.color.msc_accent));
        editText.setHint(hint);
        editText.setInputType(inputType);
        addView(mLayout);

    }

    //EditText 체크 할 패턴 설정
    public void setCheckEditText(String string)
    {
        // A minLength of 0 and no confirmation text mean any non-empty text that matches the
        // pattern is accepted.
        setValidationRules(string, 0, null);
    }

    //체크 할 패턴설정 ,  최소길이 설정, 비밀번호 체크시에 사용할 문자열 설정
    public final void setValidationRules(String checkPattern, int minLength, String confirmText) {
        // minLength is a strict lower bound checked in onTextChanged, so with 5 the text needs at
        // least 6 characters.
        this.checkPattern = checkPattern;
        this.minLength = minLength;
        this.confirmText = confirmText;
        editText.addTextChangedListener(this);
    }

    //비밀번호 Validation 체크시에 사용할 비밀번호
    public void setConfirmStr(String confirmText) {
        // The new value is used from the next text change on; text already entered is not checked
        // again.
        this.confirmText = confirmText;
    }

    

    //검증 상태 리셋
    private void resetState()
    {
        valid = false;
        statusImage.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
    }

    public String getEditTextStr() {
        // The trimmed value is returned, which matches the trimming used for the confirmation
        // comparison.
        return editText.getText().toString().trim();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
        // Pattern/Password Confirm check
        compiledPattern=Pattern.compile(checkPattern);
        // The pattern and the length test use the untrimmed text, while the confirmation
        // comparison below trims it, so " abc" can fail the pattern yet still equal "abc" after
        // trimming.
        if ( compiledPattern.matcher(charSequence).matches() && charSequence.length()>minLength )
        {
            if ( confirmText==null // If it doesn't need Password Confirm check
              || (confirmText!=null && confirmText.equals(charSequence.toString().trim())) ) // If  Password Confirm matches
            {
                // valid stays true until a later change fails a check and resetState clears it.
                valid = true;

                statusImage.setVisibility(VISIBLE); // Success
                textView.setVisibility(GONE);
                if ( mOnTextChangedListener!=null )
                {
                    mOnTextChangedListener.onTextAccepted(this, charSequence);
                    mOnTextChangedListener.onShowImage(this); //Show checked image.
                }
            }
            else
            {
                resetState(); //Password Confirm doesn't match
            }
        }
        else
        {
            resetState();
        }

        // The rejection callback fires on every failing change, after resetState has already
        // restored the label.
        if ( !valid )
        {
            if ( mOnTextChangedListener != null )
            {
                mOnTextChangedListener.onTextRejected();
            }
        }
    }

    public void setmOnTextChangedListener(OnSignupTextListener textChangedListener)
    {
        mOnTextChangedListener = textChangedListener;
    }

}
