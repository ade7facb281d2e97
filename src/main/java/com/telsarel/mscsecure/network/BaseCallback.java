/*
 * Adapts Retrofit's Callback to responses that carry a result code. Code 1000 goes to onSuccess.
 * Any other code, a missing code or a transport error runs onAllFailures first, then shows a
 * message dialog chosen by code.
 */
package com.telsarel.mscsecure.network;

import android.app.Activity;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.model.BaseResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseCallback<T extends BaseResponse> implements Callback<T> {

    private static final String TAG = "BaseCallback";

    private Activity activity;

    public BaseCallback() { }

    public BaseCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void success(T t, Response response) {
        if (t.code != null) {
            if (t.code.equals(1000)) {
                onSuccess(t);
            } else {
                onAllFailures();
                // A four-digit code known to Message is shown as is. Code 500 has three digits, so
                // it falls back to 143, the same message shown for a null code.
                if (String.valueOf(t.code).length() == 4 && Message.hasCode(t.code)) {
                    showMessageDialog(t.code);  //Will parse response for defined messages, if not uses default.
                }else{
                    showMessageDialog(143);
                }
            }
        } else {
            onAllFailures();
            showMessageDialog(143);
        }
    }

    public abstract void onAllFailures();

    public abstract void onSuccess(T t);

    @Override
    public void failure(RetrofitError error) {
        onAllFailures();
        // NETWORK errors show 144; HTTP, conversion and unexpected errors show 143.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            showMessageDialog(144);
        } else {
            showMessageDialog(143);
        }
    }

    public void showMessageDialog(Integer code) {
        // Nothing is shown without an Activity or while it is finishing; the dialog ignores back
        // and outside touches.
        if (activity != null) {
            Message message = Message.findByCode(code);
            final PopupDialog dialog = new PopupDialog(activity, message);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            if (!activity.isFinishing()) {
                dialog.show();
            }
        }
    }

}
