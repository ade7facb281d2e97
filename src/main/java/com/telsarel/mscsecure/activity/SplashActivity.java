/*
 * Runs the login screen. On resume it first checks connectivity. It then fetches base service
 * settings while the site URL still reads NEED_UPDATE, refreshes stored URLs and messages when the
 * last sync is over a week old, and asks for storage permission. After that it either auto-logs in
 * on a local network or shows the email and password fields. Manual sign-in goes straight to the
 * login service or, when AppState is locked, through a Lockstate token, property and sign-in chain
 * first. A successful login stores account data, connects each newly added camera, waits for all
 * of them, then opens the next screen.
 */
package com.telsarel.mscsecure.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.Flags;
import com.telsarel.mscsecure.database.SettingsDbHelper;
import com.telsarel.mscsecure.dialog.PopupDialog;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.AppLog;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.Property;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.model.SupportedDevice;
import com.telsarel.mscsecure.network.ApiManager;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.BaseLockstateCallback;
import com.telsarel.mscsecure.network.LockstateConnectApiManager;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.BaseUrlResponse;
import com.telsarel.mscsecure.network.model.ConnectResponse;
import com.telsarel.mscsecure.network.model.LockstateLoginResponse;
import com.telsarel.mscsecure.network.model.LockstatePropertiesResponse;
import com.telsarel.mscsecure.network.model.LockstateSignInRequest;
import com.telsarel.mscsecure.network.model.LockstateSignInResponse;
import com.telsarel.mscsecure.network.model.LoginResponse;
import com.telsarel.mscsecure.network.model.MessagesUpdateResponse;
import com.telsarel.mscsecure.network.model.UrlUpdateResponse;
import com.telsarel.mscsecure.util.CameraFactory;
import com.telsarel.mscsecure.util.ConnectionMode;
import com.telsarel.mscsecure.util.LoginResponseProcessor;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.openhapp.android.R;
import com.tencent.android.tpush.XGPushManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.zhanghai.android.materialprogressbar.IndeterminateProgressDrawable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the permission-result callback so the storage request made in checkStoragePermission
 * is answered in onRequestPermissionsResult.
 */
public class SplashActivity extends StyledActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    @InjectView(R.id.loading_container)
    LinearLayout loadingContainer;
    @InjectView(R.id.login_email_field)
    EditText emailField;
    @InjectView(R.id.login_password_field)
    EditText passwordField;
    @InjectView(R.id.remember_me_switch)
    SwitchCompat rememberMeSwitch;
    @InjectView(R.id.sign_in_button)
    CardView loginButton;
    @InjectView(R.id.forgot_password_link)
    CardView forgotPasswordButton;
    @InjectView(R.id.create_account)
    CardView createAccountButton;
    @InjectView(R.id.login_fields_wrapper)
    LinearLayout loginFieldsWrapper;
    /**
     * Text read from the fields on each sign-in click. The Lockstate chain and storeLoginResult
     * read these later, so they are set before any login call issued from the click.
     */
    String email;
    String password;
    /**
     * Rebuilt from stored data in every onResume and replaced when a first login creates a new
     * record. It is null until the first onResume, so the click handler relies on onResume having
     * run.
     */
    Account account;
    /**
     * Incremented by every camera connect callback, on success or failure, and reset to 0 before
     * each batch of connects. It is volatile because WaitForCamerasTask polls it from a background
     * thread.
     */
    private volatile int connectedCount;
    /**
     * Number of connect calls issued in the current batch. The wait loop ends when connectedCount
     * reaches it, so three cameras need three callbacks.
     */
    private int cameraCount;
    /**
     * Set once storage permission is refused. From then on checkStoragePermission does nothing, so
     * the startup chain stops at that step.
     */
    private boolean permissionDenied;
    private String userEmail;
    private String userPassword;
    private Typeface typeface;
    private DisplayMetrics displayMetrics;
    private NotificationManager notificationManager;
    /**
     * True when the starting intent carries a boolean login extra set to true. showLoginFields
     * then opens HomeActivity instead of showing the fields.
     */
    private boolean fromLoginExtra;
    /**
     * The single no-connection dialog, built once in onCreate and reused for every retry.
     */
    private PopupDialog dialog;

    /**
     * Outcome of the messages update: empty until its callback runs, then noInternet,
     * responseError or success. It is volatile because WaitForUpdatesTask polls it from a
     * background thread.
     */
    public volatile String messageTaskState = "";
    /**
     * Outcome of the URL update, with the same values and polling as messageTaskState.
     */
    public volatile String urlTaskState = "";

    /**
     * Kept as fields so the same callback objects serve every request and write into the state
     * strings above.
     */
    private UrlUpdateCallback urlUpdateCallback = new UrlUpdateCallback();
    private BaseUrlCallback baseUrlCallback = new BaseUrlCallback();
    private MessagesUpdateCallback messagesUpdateCallback = new MessagesUpdateCallback();

    /**
     * Formats the since-date sent to both update services as two-digit month, two-digit day and
     * four-digit year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Cameras added and removed by the last login sync, as reported by LoginResponseProcessor;
     * only the added list drives the connect loop.
     */
    private List<Camera> cameras = new ArrayList<>();
    private List<Camera> removedCameras = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must follow setContentView so the injector finds the views of activity_login.
        ButterKnife.inject(this);

        // Font loaded from assets and applied to the remember-me switch further down.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/trebuc.ttf");
        displayMetrics = new DisplayMetrics();

        // Builds a large indeterminate spinner tinted with the primary colour and places it in the
        // loading container, which stays visible until the login fields are shown.
        ProgressBar progressBar = new ProgressBar(new ContextThemeWrapper(this, R.style.Widget_MaterialProgressBar_ProgressBar_Large));
        progressBar.setIndeterminate(true);
        IndeterminateProgressDrawable drawable = new IndeterminateProgressDrawable(this);
        drawable.setTint(getResources().getColor(R.color.msc_primary));
        progressBar.setIndeterminateDrawable(drawable);
        loadingContainer.addView(progressBar);

        notificationManager = (NotificationManager) getSystemService(Activity.NOTIFICATION_SERVICE);

        // Dialog shown while no usable network is found. Its only button, OK, runs
        // okClickListener, which rechecks the network and retries.
        Message testNetworkMessage = new Message();
        testNetworkMessage.setTitle(getResources().getString(R.string.network_connection_title));
        testNetworkMessage.setBody(getResources().getString(R.string.network_connection_body));
        dialog = new PopupDialog(this, testNetworkMessage);
        // An outside touch does not close it, so the user has to press OK to trigger the retry.
        dialog.setCanceledOnTouchOutside(false);
        PopupDialog.DialogButton okButton = dialog.new DialogButton(getResources().getString(R.string.ok));
        okButton.listener = okClickListener;
        PopupDialog.DialogButton[] buttons = {okButton};
        dialog.buttons = buttons;

        // Sign-in click: hides the fields behind the spinner, reads the typed credentials and
        // picks a login route. Both branches of the userEmail check below run identical steps, so
        // having a stored email does not change the route.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingContainer.setVisibility(View.VISIBLE);
                loginFieldsWrapper.setVisibility(View.GONE);
                email = emailField.getText().toString();
                password = passwordField.getText().toString();
                if (account.getUserEmail() == null) {
                    // Locked mode goes through Lockstate first, choosing the step from the expiry
                    // stored in the lockstate preferences. No expiry (-1) means a full password
                    // grant. An expiry within the next hour, or already past, means a
                    // refresh-token grant. A later expiry reuses the stored access token to fetch
                    // properties directly.
                    if (AppState.isLocked()) {
                        SharedPreferences prefs = getSharedPreferences("lockstate", MODE_PRIVATE);
                        long time = prefs.getLong("lockstateExpiresInPref", -1);
                        if (time == -1) {
                            LockstateConnectApiManager.getLoginService().login(email,
                                    password,
                                    "YOUR_CLIENT_ID",
                                    "YOUR_CLIENT_SECRET",
                                    "password",
                                    new LockstateLoginCallback(SplashActivity.this, "password"));
                        } else {
                            // test for time within the hour threshold - token entry is stale
                            if (System.currentTimeMillis() + 3600 * 1000 > time) {
                                // Worked example: with an expiry of now plus 30 minutes, now plus
                                // 3,600,000 ms is past it, so the refresh token is used. With an
                                // expiry of now plus two hours, the stored token is reused
                                // instead.
                                String refreshTokenCode = prefs.getString("lockstateRefreshTokenPref", "");
                                LockstateConnectApiManager.getLoginService().refreshToken("YOUR_CLIENT_ID",
                                        "YOUR_CLIENT_SECRET",
                                        refreshTokenCode,
                                        "refresh_token",
                                        new LockstateLoginCallback(SplashActivity.this, "refresh_token"));

                            } else {
                                // Puts the stored token in AppState.savedState before the
                                // properties call; on a fresh grant, LockstateLoginCallback sets
                                // it instead.
                                AppState.savedState = prefs.getString("lockstateAuthTokenPref", "");
                                LockstateConnectApiManager.createService(LockstateConnectApiManager.ConnectService.class, AppState.savedState).properties(new PropertiesCallback(SplashActivity.this));
                            }
                        }
                    } else {
                        // Unlocked mode logs in directly with the stored partner user id, which is
                        // null until a Lockstate sign-in has recorded one.
                        String partnerUserId = account.getPartnerUserId();
                        ApiManager.getLoginService().login(email, password, partnerUserId, new LoginCallback(SplashActivity.this, false));
                    }
                } else {
                    // Same route selection as the branch above.
                    if (AppState.isLocked()) {
                        SharedPreferences prefs = getSharedPreferences("lockstate", MODE_PRIVATE);
                        long time = prefs.getLong("lockstateExpiresInPref", -1);
                        if (time == -1) {
                            LockstateConnectApiManager.getLoginService().login(email,
                                    password,
                                    "YOUR_CLIENT_ID",
                                    "YOUR_CLIENT_SECRET",
                                    "password",
                                    new LockstateLoginCallback(SplashActivity.this, "password"));
                        } else {
                            // test for time within the hour threshold - token entry is stale
                            if (System.currentTimeMillis() + 3600 * 1000 > time) {
                                String refreshTokenCode = prefs.getString("lockstateRefreshTokenPref", "");
                                LockstateConnectApiManager.getLoginService().refreshToken("YOUR_CLIENT_ID",
                                        "YOUR_CLIENT_SECRET",
                                        refreshTokenCode,
                                        "refresh_token",
                                        new LockstateLoginCallback(SplashActivity.this, "refresh_token"));

                            } else {
                                AppState.savedState = prefs.getString("lockstateAuthTokenPref", "");
                                LockstateConnectApiManager.createService(LockstateConnectApiManager.ConnectService.class, AppState.savedState).properties(new PropertiesCallback(SplashActivity.this));
                            }
                        }
                    } else {
                        String partnerUserId = account.getPartnerUserId();
                        ApiManager.getLoginService().login(email, password, partnerUserId, new LoginCallback(SplashActivity.this, false));
                    }
                }
            }
        });

        // The remember-me state lives in AppState.settings and each toggle writes through at once.
        // showLoginFields reads it to decide whether to refill the stored password.
        rememberMeSwitch.setTypeface(typeface);
        rememberMeSwitch.setChecked(AppState.settings.getAutoLoginRemote());
        rememberMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppState.settings.setAutoLoginRemote(isChecked);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SplashActivity.this, SignUpActivity.class);
                startActivity(intent);
                // Finishing removes the login screen, so leaving sign-up does not return here,
                // unlike the forgot-password path.
                finish();
            }
        });
        // Clears every known camera's temperature reading to 0 each time the screen is created.
        for (Camera camera : AppState.cameras) {
            camera.setTemperature(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A missing extras bundle or a missing login key both give false.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("login")) {
            fromLoginExtra = true;
        } else {
            fromLoginExtra = false;
        }
        // Reloaded on every resume so account changes stored while another screen was in front are
        // picked up.
        account = new Account(this);
        // Both links start hidden. With Flags.ENABLED, a device with no stored email offers
        // account creation, and one with an email offers password recovery.
        forgotPasswordButton.setVisibility(View.GONE);
        createAccountButton.setVisibility(View.GONE);
        if (Flags.ENABLED.equals(true)) {
            if (account.getUserEmail() == null) {
                createAccountButton.setVisibility(View.VISIBLE);
            } else {
                forgotPasswordButton.setVisibility(View.VISIBLE);
            }
        }
        userEmail = account.getUserEmail();
        userPassword = account.getUserPassword();
        // Only the email is prefilled here; the password is filled later by showLoginFields, and
        // only when remember-me is on.
        emailField.setText(userEmail);

        // NONE and CAMERA count as unusable modes. The network state is refreshed and checked
        // again after 3 seconds: the retry dialog shows if it is still unusable, otherwise startup
        // continues with checkSiteUrl.
        if (AppState.primaryStore.mode == ConnectionMode.NONE || AppState.primaryStore.mode == ConnectionMode.CAMERA) {
            NetworkUtils.updateNetworkState(this);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (AppState.primaryStore.mode == ConnectionMode.NONE || AppState.primaryStore.mode == ConnectionMode.CAMERA) {
                        showOkDialog();
                    } else {
                        checkSiteUrl();
                    }
                }
            }, 3000);
        } else {
            checkSiteUrl();
        }
    }

    /**
     * Startup step one. NEED_UPDATE marks that no base settings have been fetched yet, so they are
     * requested with the app's version name, or 0 if the package lookup fails. BaseUrlCallback
     * continues with syncDataIfStale on success; otherwise that step runs directly.
     */
    private void checkSiteUrl() {
        if (AppState.settings.getSiteURL().equals("NEED_UPDATE")) {
            String version = "0";
            try {
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ApiManager.getBaseUrlService().baseUrl("openhapp", version, "production", "Android", baseUrlCallback);
        } else {
            syncDataIfStale();
        }
    }

    /**
     * Startup step two. Data is stale when the last sync is before midnight seven days ago. For
     * example, at 15:00 on any day the cutoff is midnight of the same weekday a week earlier: a
     * sync eight days ago is stale, one six days ago is not. Stale data starts both update
     * requests at once and WaitForUpdatesTask waits for both; fresh data goes straight to
     * checkStoragePermission.
     */
    public void syncDataIfStale() {
        boolean staleData = false;
        // The stored sync date is dereferenced directly by before(), so getLastSyncDate has to
        // return a date.
        Date lastUpdated = AppState.settings.getLastSyncDate();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        today.add(Calendar.DATE, -7);
        if (lastUpdated.before(today.getTime())) {
            staleData = true;
        }

        if (staleData) {
            // Both requests ask for changes since the same last sync date.
            String urlDate = dateFormat.format(lastUpdated);
            ApiManager.getAppMessagesService().appMessages("urls", urlDate, "openhapp", urlUpdateCallback);

            String messageDate = dateFormat.format(lastUpdated);
            ApiManager.getMessagesUpdateService().messagesUpdate("messages", messageDate, "openhapp", messagesUpdateCallback);

            Toast.makeText(this, getResources().getString(R.string.update_data), Toast.LENGTH_SHORT).show();
            new WaitForUpdatesTask().execute();
        } else {
            checkStoragePermission();
        }
    }

    /**
     * Startup step three. Request code 9876 links this request to onRequestPermissionsResult.
     * After a denial this method returns without acting, so the later steps never run again on
     * this screen.
     */
    @SuppressLint("NewApi")
    private void checkStoragePermission() {
        if (!permissionDenied) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9876);
            } else {
                attemptLogin();
            }
        }
    }

    /**
     * Startup step four. With no stored user id, or with auto-login off, the fields are shown.
     * Otherwise a fresh network check decides. A local network logs in with the stored email and
     * password as an auto-login. A remote one shows the fields along with a notice. If neither
     * check reports true, this method changes nothing on screen.
     */
    private void attemptLogin() {
        if (account.getUserId() == null || !Flags.AUTO_LOGIN) {
            showLoginFields();
        } else {
            NetworkUtils.updateNetworkState(this);
            if (NetworkUtils.isLocal()) {
                Toast.makeText(this, getResources().getString(R.string.local_login), Toast.LENGTH_SHORT).show();
                if (account.getUserId() != null) {
                    ApiManager.getLoginService().login(account.getUserEmail(), account.getUserPassword(), null, new LoginCallback(this, true));
                }
            } else if (NetworkUtils.isRemote()) {
                showLoginFields();
                Toast.makeText(this, getResources().getString(R.string.remote_login), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Restores the saved password only when remember-me is on. With the login extra set, it opens
     * HomeActivity instead and leaves this screen's spinner as it was.
     */
    private void showLoginFields() {
        if (AppState.settings.getAutoLoginRemote()) {
            passwordField.setText(userPassword);
        }
        if (fromLoginExtra) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            loadingContainer.setVisibility(View.GONE);
            loginFieldsWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Final step of every path that moves on. In demo mode the stored name, email and password go
     * to TermsActivity with termsUpdate set; otherwise HomeActivity opens. Either way this screen
     * finishes, so back does not return to it.
     */
    public void openNextScreen() {
        if (BaseActivity.demoMode) {
            Intent intent = new Intent(this, TermsActivity.class);
            intent.putExtra("termsUpdate", true);
            intent.putExtra("firstName", account.getUserFirstName());
            intent.putExtra("lastName", account.getUserLastName());
            intent.putExtra("email", account.getUserEmail());
            intent.putExtra("password", account.getUserPassword());
            startActivity(intent);
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }

    /**
     * Only a single granted result continues to attemptLogin. Any other result, including an empty
     * array from a cancelled request, marks the permission denied and shows the stored message
     * with code 203. Dismissing that message closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 9876) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptLogin();
            } else {
                permissionDenied = true;
                Message storagePermissionError = Message.findByCode(203);
                PopupDialog dialog  = new PopupDialog(this, storagePermissionError);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog.show();
            }
        }
    }

    /**
     * Keeps retries that fire while the shared dialog is still open from showing it again.
     */
    public void showOkDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * OK on the no-connection dialog rechecks the network immediately. If the mode is still
     * unusable it checks again after 10 seconds and shows the dialog once more. This loop repeats
     * until a usable mode appears and checkSiteUrl runs.
     */
    View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dialog.dismiss();
            NetworkUtils.updateNetworkState(SplashActivity.this);
            if (AppState.primaryStore.mode == ConnectionMode.NONE || AppState.primaryStore.mode == ConnectionMode.CAMERA) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AppState.primaryStore.mode == ConnectionMode.NONE || AppState.primaryStore.mode == ConnectionMode.CAMERA) {
                            showOkDialog();
                        } else {
                            checkSiteUrl();
                        }
                    }
                }, 10000);
            } else {
                checkSiteUrl();
            }
        }
    };

    /**
     * Back closes this screen outright instead of using the default handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

	// ###############
	// # UrlUpdate AsyncTasks
	// ###############

    private final class WaitForUpdatesTask extends AsyncTask {
        /**
         * Polls every 150 ms on a background thread until both callbacks have written a state,
         * because the two requests complete independently. Interrupts are swallowed and polling
         * continues.
         */
        private Void waitForUpdates() {
            while (urlTaskState.isEmpty() || messageTaskState.isEmpty()) {
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {

                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForUpdates();
        }

        /**
         * Runs on the main thread once both states are set.
         */
        @Override
        protected void onPostExecute(Object result) {
            // A network failure in either update takes precedence over a service error. Both cases
            // show a dialog whose dismissal closes the activity, and the dialog is skipped if the
            // activity is already finishing. Only when both updates succeed is the sync date
            // stored and the chain resumed at checkStoragePermission. Any value outside the three
            // known ones throws.
            if (urlTaskState.equals("noInternet") || messageTaskState.equals("noInternet")) {
                Message noNetworkMessage = new Message();
                noNetworkMessage.setTitle(getResources().getString(R.string.no_network_popup_title));
                noNetworkMessage.setBody(getResources().getString(R.string.no_network_popup_body));
                PopupDialog dialog = new PopupDialog(SplashActivity.this, noNetworkMessage);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }
            } else if (urlTaskState.equals("responseError") || messageTaskState.equals("responseError")) {
                Message responseErrorMessage = new Message();
                responseErrorMessage.setTitle(getResources().getString(R.string.service_error_popup_title));
                responseErrorMessage.setBody(getResources().getString(R.string.service_error_popup_body));
                PopupDialog dialog = new PopupDialog(SplashActivity.this, responseErrorMessage);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                if (!isFinishing()) {
                    dialog.show();
                }
            } else if (urlTaskState.equals("success") && messageTaskState.equals("success")){
                // Storing now as the sync date makes the next start skip the update until seven
                // more days pass.
                AppState.settings.storeLastSyncDate(Calendar.getInstance().getTime(), true);
                Toast.makeText(SplashActivity.this, getResources().getString(R.string.update_completed), Toast.LENGTH_SHORT).show();
                checkStoragePermission();
            } else {
                throw new IllegalStateException("unexpected state received in WaitTask. urlTask: " + urlTaskState + " messageTask: " + messageTaskState);
            }
        }
    }

    /**
     * Writes urlTaskState for WaitForUpdatesTask: NETWORK failures become noInternet and every
     * other kind becomes responseError.
     */
    private final class UrlUpdateCallback implements Callback {
        @Override
        public void failure(RetrofitError retrofitError) {
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                urlTaskState = "noInternet";
            } else {
                urlTaskState = "responseError";
            }
        }

        @Override
        public void success(Object o, Response response) {
            // Upserts each received URL into the ReferenceURL table. Names already in
            // AppState.strings get their url updated by name; others are inserted with their id,
            // and an insert whose returned row id differs from that id throws SQLiteException.
            // Because autoLoad is false, reloading happens once after the loop.
            UrlUpdateResponse urlUpdateResponse = (UrlUpdateResponse)o;
            ReferenceURL referenceURL = new ReferenceURL();
            List<ReferenceURL> referenceURLList = urlUpdateResponse.urls;
            boolean autoLoad = false;
            for (ReferenceURL remoteUrl : referenceURLList) {
                if (AppState.strings.containsKey(remoteUrl.getName())) {
                    remoteUrl.dbHelper = new SettingsDbHelper(SplashActivity.this);
                    remoteUrl.openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("url", remoteUrl.getUrl());
                    remoteUrl.database.update("ReferenceURL", values, "name=?", new String[]{remoteUrl.getName()});
                    if (autoLoad) {
                        remoteUrl.loadAll(SplashActivity.this);
                    }
                    remoteUrl.dbHelper.close();
                } else {
                    remoteUrl.dbHelper = new SettingsDbHelper(SplashActivity.this);
                    remoteUrl.openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("id", remoteUrl.getId());
                    values.put("name", remoteUrl.getName());
                    values.put("url", remoteUrl.getUrl());
                    if (remoteUrl.database.insertOrThrow("ReferenceURL", null, values) != remoteUrl.getId().intValue()) {
                        throw new SQLiteException();
                    }
                    if (autoLoad) {
                        remoteUrl.loadAll(SplashActivity.this);
                    }
                    remoteUrl.dbHelper.close();
                }
            }
            // Reloads every stored URL into memory after all the writes. The state is set last so
            // the waiting task only resumes once the reload is done.
            referenceURL.loadAll(SplashActivity.this);
            urlTaskState = "success";
        }
    }

    /**
     * Same flow as UrlUpdateCallback, but for the Messages table and messageTaskState.
     */
    private final class MessagesUpdateCallback implements Callback {
        @Override
        public void failure(RetrofitError retrofitError) {
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                messageTaskState = "noInternet";
            } else {
                messageTaskState = "responseError";
            }
        }

        @Override
        public void success(Object o, Response response) {
            MessagesUpdateResponse messagesUpdateResponse = (MessagesUpdateResponse)o;
            Message message = new Message();
            List<Message> messageList = messagesUpdateResponse.messages;
            boolean autoLoad = false;
            for (Message remoteMessage : messageList) {
                // An update by code happens only when messages are already loaded in memory and
                // the code is known. Otherwise the message is inserted with its id, and the row id
                // check applies.
                if (AppState.messages.size() != 0 && Message.hasCode(remoteMessage.getCode())) {
                    remoteMessage.dbHelper = new SettingsDbHelper(SplashActivity.this);
                    remoteMessage.openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("body", remoteMessage.getBody());
                    values.put("code", remoteMessage.getCode());
                    values.put("language", remoteMessage.getLanguage());
                    values.put("logic", remoteMessage.getLogic());
                    values.put("title", remoteMessage.getTitle());
                    remoteMessage.database.update("Messages", values, "code=?", new String[]{remoteMessage.getCode().toString()});
                    if (autoLoad) {
                        remoteMessage.loadAll(SplashActivity.this);
                    }
                    remoteMessage.dbHelper.close();
                } else {
                    remoteMessage.dbHelper = new SettingsDbHelper(SplashActivity.this);
                    remoteMessage.openDatabase();
                    ContentValues values = new ContentValues();
                    values.put("id", remoteMessage.getId());
                    values.put("body", remoteMessage.getBody());
                    values.put("code", remoteMessage.getCode());
                    values.put("language", remoteMessage.getLanguage());
                    values.put("logic", remoteMessage.getLogic());
                    values.put("title", remoteMessage.getTitle());
                    if (remoteMessage.database.insertOrThrow("Messages", null, values) != remoteMessage.getId().intValue()) {
                        throw new SQLiteException();
                    }
                    if (autoLoad) {
                        remoteMessage.loadAll(SplashActivity.this);
                    }
                    remoteMessage.dbHelper.close();
                }
            }
            // Reloads all messages after the writes, then publishes success for the waiting task.
            message.loadAll(SplashActivity.this);
            messageTaskState = "success";
        }
    }

    private final class BaseUrlCallback implements Callback {
        @Override
        public void failure(RetrofitError retrofitError) {
            Message errorMessage = new Message();
            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                errorMessage.setTitle(getResources().getString(R.string.no_network_popup_title));
                errorMessage.setBody(getResources().getString(R.string.no_network_popup_body));
            } else {
                errorMessage.setTitle(getResources().getString(R.string.service_error_popup_title));
                errorMessage.setBody(getResources().getString(R.string.service_error_popup_body));
            }
            PopupDialog dialog = new PopupDialog(SplashActivity.this, errorMessage);
            if (!isFinishing()) {
                dialog.show();
            }
        }

        @Override
        public void success(Object o, Response response) {
            BaseUrlResponse baseUrlResponse = (BaseUrlResponse)o;
            boolean autoLoad = true;
            AppState.settings.setSiteURL(baseUrlResponse.siteURL);
            AppState.settings.setServiceURL(baseUrlResponse.serviceURL);
            AppState.credentials.setRegisterDeviceKey(baseUrlResponse.registerDeviceKey);
            AppState.credentials.setRegisterDeviceSecret(baseUrlResponse.registerDeviceSecret);
            AppState.credentials.setStripeKey(baseUrlResponse.stripeKey);
            AppState.credentials.setStripeSecret(baseUrlResponse.stripeSecret);
            SupportedDevice table = new SupportedDevice(SplashActivity.this);
            List<SupportedDevice> supportedDevices = baseUrlResponse.supportedDevices;
            // replace the stored device list with the received one
            table.openDatabase();
            // Clears both the in-memory list and every stored row before inserting the new set, so
            // devices missing from the response are dropped.
            AppState.supportedDevices.clear();
            table.database.delete("SupportedDevices", null, null);
            table.dbHelper.close();
            for (SupportedDevice device : supportedDevices) {
                device.dbHelper = new SettingsDbHelper(SplashActivity.this);
                device.openDatabase();
                ContentValues values = new ContentValues();
                values.put("deviceType", device.getDeviceType());
                values.put("unitType", device.getUnitType());
                device.database.insertOrThrow("SupportedDevices", null, values);
                // With autoLoad true, the in-memory list is reloaded after each insert and matches
                // the table once the loop ends.
                if (autoLoad) {
                    SupportedDevice.reload(SplashActivity.this);
                }
                device.dbHelper.close();
            }
            // Called before syncDataIfStale issues its update requests through ApiManager.
            ApiManager.updateServiceAdapterUrl();
            syncDataIfStale();
        }
    }

	// ###############
	// # Login
	// ###############
    private abstract class LockstateCallback<T> extends BaseLockstateCallback<T> {
        /**
         * Base for every Lockstate step, so a failure at any step ends the whole chain the same
         * way.
         */
        public LockstateCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void onAllFailures() {
            loadingContainer.setVisibility(View.GONE);
            loginFieldsWrapper.setVisibility(View.VISIBLE);
        }

        @Override
        public void failure(RetrofitError retrofitError) {
            onAllFailures();

            if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
                showMessageDialog(144);
            } else {
                showMessageDialog(1001);
            }
        }
    }

    private final class LockstateLoginCallback extends LockstateCallback<LockstateLoginResponse> {
        /**
         * Records whether the token came from a password or a refresh grant, because only a
         * password grant carries a typed password worth saving.
         */
        private String grantType;

        public LockstateLoginCallback(Activity activity, String grantType) {
            super(activity);
            this.grantType = grantType;
        }

        @Override
        public void success(LockstateLoginResponse lockstateLoginResponse, Response response) {
            AppState.savedState = lockstateLoginResponse.accessToken;
            SharedPreferences prefs = getSharedPreferences("lockstate", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lockstateAuthTokenPref", lockstateLoginResponse.accessToken);
            editor.putString("lockstateRefreshTokenPref", lockstateLoginResponse.refreshToken);
            // expiresIn is in seconds and is stored as an absolute time in milliseconds. For
            // example, 3600 s is stored as now plus 3,600,000, which the click handler later
            // compares against.
            editor.putLong("lockstateExpiresInPref", lockstateLoginResponse.expiresIn * 1000L + System.currentTimeMillis());
            // commit writes synchronously, so the token values are stored before the next request
            // goes out.
            editor.commit();
            // Saves the typed password only after a password grant, and only when it differs from
            // the stored one.
            if (grantType.equals("password")) {
                if (!password.equals(account.getUserPassword())) {
                    account.setUserPassword(password);
                }
            }
            // Next step: list the properties with the fresh access token.
            LockstateConnectApiManager.createService(LockstateConnectApiManager.ConnectService.class, lockstateLoginResponse.accessToken).properties(new PropertiesCallback(SplashActivity.this));
        }
    }

    private final class PropertiesCallback extends LockstateCallback<LockstatePropertiesResponse> {
        public PropertiesCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void success(LockstatePropertiesResponse propertiesResponse, Response response) {
            for (LockstatePropertiesResponse.LockstateProperty prop : propertiesResponse.properties) {
                Property property = new Property(prop.id, prop.name, prop.uuid);
                property.dbHelper = new SettingsDbHelper(SplashActivity.this);
                property.openDatabase();
                ContentValues values = new ContentValues();
                values.put("id", property.getId());
                values.put("uuid", property.getName());
                values.put("name", property.getUuid());
                if (property.database.insertWithOnConflict("Properties", null, values, SQLiteDatabase.CONFLICT_REPLACE) != property.getId().intValue()) {
                    throw new SQLiteException();
                }
                property.dbHelper.close();
            }
            LockstateConnectApiManager.SignInService api = LockstateConnectApiManager.getSignInService();
            LockstateSignInRequest request = new LockstateSignInRequest();
            request.user = new LockstateSignInRequest.User();
            request.user.email = email;
            request.user.password = password;
            api.signIn(request, new SignInCallback(SplashActivity.this));
        }
    }

    private final class SignInCallback extends LockstateCallback<LockstateSignInResponse> {
        public SignInCallback(Activity activity) {
            super(activity);
        }

        @Override
        public void success(LockstateSignInResponse lockstateSignInResponse, Response response) {
            if (account.getPartnerUserId() == null) {
                ContentValues values = new ContentValues();
                values.put("partnerUserID", lockstateSignInResponse.id);
                values.put("userID", 1);
                values.put("userType", 1);
                values.put("userGroup", 1);
                values.put("userFirstName", "first");
                values.put("userLastName", "last");
                values.put("userEmail", email);
                if (password != null) {
                    values.put("userPassword", NativeEncryptionHooks.nativeEncrypt(password));
                } else {
                    values.put("userPassword", password);
                }
                values.put("planType", 1);
                values.put("offer", false);
                account = new Account(SplashActivity.this, values);
                String partnerUserId = account.getPartnerUserId();
                ApiManager.getLoginService().login(email, password, partnerUserId, new LoginCallback(SplashActivity.this, false));
            } else {
                // A stored partner id that matches the returned one continues to login. A mismatch
                // shows the stored message with code 207, and dismissing it closes the activity.
                if (account.getPartnerUserId().equals(lockstateSignInResponse.id)) {
                    String partnerUserId = account.getPartnerUserId();
                    ApiManager.getLoginService().login(email, password, partnerUserId, new LoginCallback(SplashActivity.this, false));
                } else {
                    onAllFailures(); // the user will now be at the login screen
                    Message incorrectUsernameMessage = Message.findByCode(207);
                    PopupDialog dialog  = new PopupDialog(SplashActivity.this, incorrectUsernameMessage);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    private final class LoginCallback extends BaseCallback {
        /**
         * True for a login started by attemptLogin with stored credentials. Such a login moves on
         * to the next screen even on failure, and on success it leaves the stored password
         * unchanged.
         */
        private boolean autoLogin;

        public LoginCallback(Activity activity, boolean autoLogin) {
            super(activity);
            this.autoLogin = autoLogin;
        }

        @Override
        public void onSuccess(BaseResponse baseResponse) {
            storeLoginResult((LoginResponse)baseResponse);
        }

        @Override
        public void success(BaseResponse baseResponse, Response response) {
            handleLoginResponse((LoginResponse)baseResponse);
        }

        @Override
        public void onAllFailures() {
            if (autoLogin) {
                openNextScreen();
            }
            loadingContainer.setVisibility(View.GONE);
            loginFieldsWrapper.setVisibility(View.VISIBLE);
        }

        @Override
        public void success(Object o, Response response) {
            handleLoginResponse((LoginResponse)o);
        }

        /**
         * Code 1000 stores the result. A code that is not four digits long, or has no stored
         * message, shows message 143; for example, 12 has length 2. In locked mode, code 1001
         * moves on to the next screen. Any other known code shows its own message, and a missing
         * code also shows 143.
         */
        private void handleLoginResponse(LoginResponse loginResponse) {
            if (loginResponse.code != null) {
                if (loginResponse.code.equals(1000)) {
                    storeLoginResult(loginResponse);
                } else if (String.valueOf(loginResponse.code).length() != 4 || !Message.hasCode(loginResponse.code)) {
                    onAllFailures();
                    showMessageDialog(143);
                } else if (AppState.isLocked() && loginResponse.code.equals(1001)) {
                    openNextScreen();
                } else {
                    onAllFailures(); // the user will now be at the login screen
                    showMessageDialog(loginResponse.code);
                }
            } else {
                onAllFailures();
                showMessageDialog(143);
            }
        }

        /**
         * Registers push for the typed email. It then either creates the account record from the
         * response or checks the stored user against it. A stored id of 1, as SignInCallback
         * writes for new records, is replaced by the server's id and group. A matching id and
         * group passes. Anything else shows message 207, restores the fields and returns before
         * any camera work.
         */
        private void storeLoginResult(final LoginResponse loginResponse) {
            Integer existingID = account.getUserId();
            String existingGroup = account.getUserGroup();
            final String userEmail = email;
            XGPushManager.registerPush(SplashActivity.this, userEmail);
            if (account.getUserEmail() == null) {
                ContentValues values = new ContentValues();
                values.put("userID", loginResponse.userID);
                values.put("userGroup", loginResponse.userGroup);
                values.put("userEmail", userEmail);
                values.put("userFirstName", "first");
                values.put("userLastName", "last");
                values.put("userType", loginResponse.userType);
                values.put("planType", loginResponse.planType);
                values.put("token", loginResponse.token);
                values.put("offer", false);
                // The password is stored through nativeEncrypt; a null password is stored as null.
                if (password != null) {
                    values.put("userPassword", NativeEncryptionHooks.nativeEncrypt(password));
                } else {
                    values.put("userPassword", password);
                }
                account = new Account(SplashActivity.this, values);
                Crashlytics.log("SplashActivityregisterUserResponse: " +
                                loginResponse + " for email: " + account.getUserEmail() + " userID: " +
                                account.getUserId()
                );
				AppLog.groupId = account.getUserId();
            } else {
                // check for mismatch on userID or userGroup
                if (existingID.equals(1)) {
                    account.setUserId(loginResponse.userID);
                    account.setUserGroup(loginResponse.userGroup);
                } else if (existingID.equals(1) || (existingID.equals(loginResponse.userID) && existingGroup.equals(loginResponse.userGroup))) {
                    // no mismatch to worry about
                } else {
                    Message incorrectUserMessage = Message.findByCode(207);
                    PopupDialog dialog  = new PopupDialog(SplashActivity.this, incorrectUserMessage);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();
                    onAllFailures();
                    // Throwing and catching here only gives Crashlytics an exception with the
                    // mismatch details to record. The return then ends the login at this point.
                    try {
                        throw new RuntimeException("mismatch on userID or userGroup: existingID: " + existingID + " new: " + loginResponse.userID + " existing group: " + existingGroup + " new group: " + loginResponse.userGroup);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        return;
                    }
                }
                // Only a manual login saves a changed password, because an auto-login used the
                // stored one.
                if (!autoLogin) {
                    if (!password.equals(account.getUserPassword())) {
                        account.setUserPassword(password);
                    }
                }
                account.setUserType(loginResponse.userType);
                account.setPlanType(loginResponse.planType);
                account.setToken(loginResponse.token);
            }

            LoginResponseProcessor processor = new LoginResponseProcessor();
            // LoginResponseProcessor syncs the cameras from the response and reports which were
            // added and which removed.
            LoginResponseProcessor.CameraSyncResult camSyncResult = processor.processLoginResponse(SplashActivity.this, loginResponse);
            cameras = camSyncResult.addedCameras;
            removedCameras = camSyncResult.removedCameras;
            // Each added camera gets its own connect call, with the counter reset first.
            // WaitForCamerasTask opens the next screen once every call has answered, whether it
            // succeeded or failed; two cameras finish after two callbacks. With no added cameras,
            // the next screen opens at once.
            if (cameras.size() > 0) {
                connectedCount = 0;
                cameraCount = cameras.size();
                for (Camera camera : cameras) {
                    CameraConnectCallback cameraConnectCallback = new CameraConnectCallback(SplashActivity.this, camera.getDeviceId());
                    ApiManager.getConnectService().connect(camera.getDeviceId(), account.getUserEmail(), account.getUserPassword(), cameraConnectCallback);
                }
                new WaitForCamerasTask().execute();
            } else {
                openNextScreen();
            }
        }
    }

    private final class CameraConnectCallback extends BaseCallback {
        /**
         * Device id kept so the connect response can be turned into a camera for that device.
         */
        String cameraId;

        public CameraConnectCallback(Activity activity, String cameraId) {
            super(activity);
            this.cameraId = cameraId;
        }

        @Override
        public void onSuccess(BaseResponse baseResponse) {
            ConnectResponse connectResponse = (ConnectResponse) baseResponse;
            connectedCount++;
            CameraFactory.createCamera(connectResponse, cameraId, SplashActivity.this);
        }

        @Override
        public void onAllFailures() {
            connectedCount++;
        }
    }

    private final class WaitForCamerasTask extends AsyncTask {
        /**
         * Polls every 250 ms off the main thread until every connect callback has been counted.
         * Interrupts are logged and polling continues.
         */
        private Boolean waitForCameras() {
            while (connectedCount != cameraCount) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return waitForCameras();
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            openNextScreen();
        }
    }
}
