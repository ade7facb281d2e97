/*
 * Shows a page in a WebView, with an optional Authorization header taken from the launch intent.
 * The page is loaded on every resume, after a newer saved token is swapped in when the app is
 * locked. When a navigation to a sign-in page starts, loading stops, and once the user dismisses a
 * popup the saved refresh token is exchanged for new tokens. On success the activity relaunches
 * itself with the last URL and a fresh header. If the refresh fails, or no refresh token is saved,
 * the user goes to HomeActivity.
 */
package com.telsarel.mscsecure.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.network.BaseLockstateCallback;
import com.telsarel.mscsecure.network.LockstateConnectApiManager;
import com.telsarel.mscsecure.network.model.LockstateLoginResponse;
import com.openhapp.android.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.client.Response;

public class WebViewActivity extends BaseActivity {
    private final String TAG = WebViewActivity.class.getSimpleName();
    
    private boolean returnToHome;
    @InjectView(R.id.webview) WebView myWebView;
    private String url;
    /**
     * Tracks the last page that started loading and was not a sign-in redirect, so a token refresh
     * returns the user to where they were rather than to the first URL.
     */
    private String currentUrl;
    private String authHeader;
    private DrawerArrowDrawable progressDrawable;
    /**
     * Extra headers for loadUrl. When no authHeader was passed this map stays empty, and the page
     * is requested without Authorization.
     */
    private Map<String, String> headers;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);
        ButterKnife.inject(this);

        returnToHome = getIntent().getBooleanExtra("returnToHome", false);
        url = getIntent().getStringExtra("url");
        currentUrl = url;
        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
        } else {
            title = "";
        }
        if(getIntent().hasExtra("authHeader")) {  //getting the special header if it exists
            authHeader = getIntent().getStringExtra("authHeader");
        }


        headers = new HashMap<String, String>();


        if(authHeader != null)
        {
            headers.put("Authorization", authHeader);
            headers.put("X-LockState-Client-Version", "1");
        }


        myWebView = (WebView) findViewById(R.id.webview);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // a redirect to the sign in page means the auth header has expired
        if(url.toLowerCase().contains("/users/sign_in"))
        {
            // The check lowercases the whole URL, so any address containing /users/sign_in in any
            // letter case stops loading and starts the refresh flow.
            myWebView.stopLoading();
            Message message = Message.findByCode(210);
            final PopupDialog messageDialog = new PopupDialog(WebViewActivity.this, message);
            messageDialog.setCanceledOnTouchOutside(false);
            messageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A refresh is attempted only when a non-empty refresh token was saved.
                    // Otherwise, and also when the refresh fails, HomeActivity is started with
                    // CLEAR_TOP, which removes the activities above it if it is already in the
                    // task.
                    SharedPreferences settings = getSharedPreferences("lockstate", Context.MODE_PRIVATE);
                    String savedRefreshToken = settings.getString("lockstateRefreshTokenPref", "");
                    if (!savedRefreshToken.equals("")) {
                        LockstateConnectApiManager.getLoginService().refreshToken("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", savedRefreshToken, "refresh_token",
                                new RefreshTokenCallback(WebViewActivity.this, "refresh_token")
                        );
                    } else {
                        Intent myIntent = new Intent(WebViewActivity.this, HomeActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                    }
                }
            });
            messageDialog.show();
        }
        else {

            currentUrl = url;
        }
            }
        });

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE sends every load to the network, so a page fetched with an old header is
        // not reused.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The drawer arrow icon is used as an animation, which onResume drives to progress 1. It
        // has to be created here because onResume runs after onPostCreate. Locking the drawer
        // closed stops the icon from opening it.
        progressDrawable = new DrawerArrowDrawable(this);
        progressDrawable.setColor(getResources().getColor(R.color.white));
        toolbar.setNavigationIcon(progressDrawable);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved token replaces the header only when a header came with the launch, the app is
        // locked, and the saved token is non-empty and different. For example, header "Bearer A"
        // with saved token "B" becomes "Bearer B".
        if (authHeader != null && AppState.isLocked()) {
            SharedPreferences settings = getSharedPreferences("lockstate", Context.MODE_PRIVATE);
            String savedToken = settings.getString("lockstateAuthTokenPref", "");
            if (!savedToken.equals("") && !("Bearer " + savedToken).equals(authHeader)){
                authHeader = "Bearer " + savedToken;
                headers.put("Authorization", authHeader);
            }
        }
        ObjectAnimator.ofFloat(progressDrawable, "progress", 1f).start();

        // Loading here reloads url with the current headers each time the screen comes back to the
        // front. url stays the launch URL, not currentUrl.
        myWebView.loadUrl(url, headers);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    private abstract class RedirectHomeCallback<T> extends BaseLockstateCallback<T> {
        public RedirectHomeCallback(Activity activity) {
            super(activity);
        }

        /**
         * Any failure in a callback built on this class sends the user to HomeActivity.
         */
        @Override
        public void onAllFailures() {
            Intent myIntent = new Intent(WebViewActivity.this, HomeActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myIntent);
        }
    }

    private final class RefreshTokenCallback extends RedirectHomeCallback<LockstateLoginResponse> {
        private String grantType;
        public RefreshTokenCallback(Activity activity, String type) {
            super(activity);
            grantType = type;
        }
        @Override
        public final void success(LockstateLoginResponse lockstateLoginResponse, Response response) {
            // The expiry is stored as an absolute time in milliseconds. For example, expiresIn
            // 3600 saved at time T gives T + 3,600,000. The cast to long comes before the
            // multiplication, so the product cannot overflow an int.
            AppState.savedState = lockstateLoginResponse.accessToken;
            SharedPreferences settings = getSharedPreferences("lockstate", Context.MODE_PRIVATE);
            SharedPreferences.Editor preferencesEditor = settings.edit();
            preferencesEditor.putString("lockstateAuthTokenPref", lockstateLoginResponse.accessToken);
            preferencesEditor.putString("lockstateRefreshTokenPref", lockstateLoginResponse.refreshToken);
            preferencesEditor.putLong("lockstateExpiresInPref", (((long)lockstateLoginResponse.expiresIn)*1000) + System.currentTimeMillis());
            preferencesEditor.commit();

            url = currentUrl;
            // The same intent is reused with its url and authHeader extras overwritten, so the new
            // instance opens the last page with the fresh header, and finish removes this one.
            Intent intent = getIntent().putExtra("url",url).putExtra("authHeader", "Bearer " + lockstateLoginResponse.accessToken);
            startActivity(intent);

            finish();
        }
    }
}
