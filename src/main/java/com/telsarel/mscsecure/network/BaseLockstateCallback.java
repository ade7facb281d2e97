/*
 * Retrofit callback base that, on any request failure, first runs the subclass's onAllFailures
 * hook and then shows a blocking popup whose text comes from Message.findByCode. Network errors
 * map to one message code and all other errors to another. Subclasses still supply success
 * themselves.
 */
package com.telsarel.mscsecure.network;

import android.app.Activity;

import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class BaseLockstateCallback<T> implements Callback<T> {
    private static final String TAG = BaseLockstateCallback.class.getSimpleName();

    private final Activity activity;

    public BaseLockstateCallback(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void failure(RetrofitError retrofitError) {
        onAllFailures();

        // Only RetrofitError.Kind.NETWORK picks the first code; HTTP, conversion and unexpected
        // kinds all fall to the else branch.
        if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
            showMessageDialog(144);
        } else {
            showMessageDialog(143);
        }
    }

    public abstract void onAllFailures();

    public void showMessageDialog(Integer code) {
        Message m = Message.findByCode(code);
        PopupDialog d = new PopupDialog(activity, m);
        // With both flags off, neither a back press nor a touch outside dismisses the popup, so
        // the user must act on the popup itself.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        // The dialog is always built, but it is shown only while the activity is not finishing.
        if (!activity.isFinishing()) {
            d.show();
        }
    }
}
