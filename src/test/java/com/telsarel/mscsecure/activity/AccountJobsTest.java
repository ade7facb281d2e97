/*
 * Robolectric tests of the account screens reached from the login screen: logging in, remember-me
 * with automatic login, sign-up through the terms page, and password reset. Each test adds its own
 * user under a distinct email to the server that all tests share, then checks the screens, the
 * server's request log and the app's database. Small package-level helpers at the end type into
 * fields, read dialogs, press dialog buttons by label, count log lines and query the settings
 * database.
 */
package com.telsarel.mscsecure.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.database.SettingsDbHelper;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Camera;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.NativeEncryptionHooks;
import com.telsarel.mscsecure.util.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3 (log in), 4 (sign up) and 5 (forgot password), from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIns.start();
        // Refreshes the app's network state from whatever the shadows hold for this test.
        NetworkUtils.updateNetworkState(app);
        // demoMode is static and outlives a test, so it is cleared here; one test sets it only
        // around its own login.
        BaseActivity.demoMode = false;
    }

    @Test
    public void logInStoresTheAccountSyncsTheCamerasAndOpensHome() throws Exception {
        String email = "login@t.test", mac = "0A0B0C0D0E01";
        // Registers the user and one device named Porch with the server; the login must bring that
        // device down as a camera.
        StandIns.server.addUser(email, "Secret12", "Lo", "Gin");
        StandIns.server.addDevice(email, mac, "K1", "Porch", 1, 5, "127.0.0.1", true);
        HomeActivity home = StandIns.next(StandIns.logIn(email, "Secret12"), HomeActivity.class);

        // The stored password must differ from the typed one yet decrypt back to it, which shows
        // it is not kept in plain form.
        String stored = column("SELECT userPassword FROM Account");
        assertNotEquals("Secret12", stored);
        assertEquals("Secret12", NativeEncryptionHooks.nativeDecrypt(stored));
        assertEquals(email, new Account(app).getUserEmail());
        // The server's device ID for this MAC must be the one the app sent to /connect2/, and the
        // same ID keys the local camera record.
        String deviceId = StandIns.server.getDeviceID(mac);
        assertEquals(deviceId, StandIns.server.lastRequest("/connect2/").get("deviceID"));
        Camera camera = new Camera(app, deviceId);
        assertEquals(mac, camera.getMacAddress());
        assertEquals("16:9", camera.getAspectRatio());
        assertEquals("admin", camera.getRtspUserName());
        // After the login, the push registration preferences hold the account's email.
        assertEquals(email, app.getSharedPreferences("tpush.registration", 0).getString("account", null));
        assertTrue(StandIns.text(home.getWindow().getDecorView()).contains("Porch"));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        String email = "wrongpass@t.test";
        StandIns.server.addUser(email, "Secret12", "Wr", "Ong");
        // With the wrong password, logIn returns on the dialog rather than on a started activity.
        SplashActivity splash = StandIns.logIn(email, "Secret99");
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertTrue(dialogText().contains(Message.findByCode(1001).getBody()));
        assertTrue(splash.findViewById(R.id.login_fields_wrapper).isShown());
        // A refused login writes no Account row; column returns null for an empty result.
        assertNull(column("SELECT userEmail FROM Account"));
    }

    @Test
    public void rememberMeFillsThePasswordAndOnWifiTheAppLogsInByItself() throws Exception {
        String email = "remember@t.test";
        StandIns.server.addUser(email, "Secret12", "Re", "Member");
        StandIns.logIn(email, "Secret12");

        // A second launch of the login screen fills in the email from the last login but leaves
        // the password empty while remember-me is off.
        SplashActivity again = loginScreen();
        assertEquals(email, text(again, R.id.login_email_field));
        assertEquals("", text(again, R.id.login_password_field));
        again.findViewById(R.id.remember_me_switch).performClick();
        // After the switch is turned on, the next launch fills in the password as well.
        assertEquals("Secret12", text(loginScreen(), R.id.login_password_field));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi connected and the password remembered, a fresh splash screen logs in with no
        // tap at all. POST /mauth2 must rise by exactly one, so it logged in only once.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int logins = count("POST /mauth2");
        final SplashActivity auto = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.waitFor(() -> shadowOf(auto).peekNextStartedActivity() != null);
        StandIns.next(auto, HomeActivity.class);
        assertEquals(logins + 1, count("POST /mauth2"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void signUpShowsTheTermsRegistersAndGoesBackToLogin() throws Exception {
        String email = "signup@t.test";
        SplashActivity splash = loginScreen();
        splash.findViewById(R.id.create_account).performClick();
        SignUpActivity signUp = StandIns.next(splash, SignUpActivity.class);
        // Each sign-up field is a compound view, and type finds the edit text inside it by the
        // shared signup_edittext id.
        type(signUp, R.id.firstName, "Ann");
        type(signUp, R.id.lastName, "Lee");
        type(signUp, R.id.email, email);
        type(signUp, R.id.confirmEmail, email);
        type(signUp, R.id.password, "Pass1234");
        type(signUp, R.id.confirmPassword, "Pass1234");
        // the layout's label size is 14sp, drawn as 28 pixels at xhdpi
        assertEquals(28f, ((TextView) signUp.findViewById(R.id.firstName).findViewById(R.id.signup_textview)).getTextSize(), 0f);
        // With all six fields filled and both pairs matching, the Next button must be enabled.
        assertTrue(signUp.findViewById(R.id.next_button).isEnabled());
        signUp.findViewById(R.id.next_button).performClick();

        final TermsActivity terms = StandIns.next(signUp, TermsActivity.class);
        // The terms page comes from the server with a fontSize parameter. Only the prefix is
        // checked, so the size value itself may vary.
        String page = shadowOf((WebView) terms.findViewById(R.id.terms_webview)).getLastLoadedUrl();
        assertTrue(page, page.startsWith(StandIns.server.getUrl() + "/terms?fontSize="));
        terms.findViewById(R.id.agree_button).performClick();
        // Message 124 is checked right after the tap with no looper pumping, so agreeing shows it
        // at once. Dismissing it leads back to the login screen.
        assertTrue(dialogText().contains(Message.findByCode(124).getBody()));
        clickDialogButton(app.getString(R.string.dialog_button_dismiss_text));
        StandIns.waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);

        Intent back = shadowOf(terms).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
        // The way back is the splash screen with the login extra set. The server now holds the
        // user with the chosen password, and the app has stored that password encrypted.
        assertTrue(back.getBooleanExtra("login", false));
        assertEquals("Pass1234", StandIns.server.getPassword(email));
        assertEquals(email, new Account(app).getUserEmail());
        assertEquals("Pass1234", NativeEncryptionHooks.nativeDecrypt(column("SELECT userPassword FROM Account")));
    }

    @Test
    public void aTermsUpdateThatTheServerTakesAsANewSignUpGoesBackToLogin() throws Exception {
        String email = "demo@t.test";
        // addUser returns the server's user ID, which the profile call below needs.
        int id = StandIns.server.addUser(email, "Secret12", "De", "Mo");
        // demoMode is on only for this login and is cleared right after it; with it on, this login
        // leads to the terms screen.
        BaseActivity.demoMode = true;
        SplashActivity splash = StandIns.logIn(email, "Secret12");
        BaseActivity.demoMode = false;
        final TermsActivity terms = StandIns.next(splash, TermsActivity.class);
        // the account moved to another email elsewhere, so the server registers this email anew
        StandIns.call("/profile?action=updateEmail&userID=" + id + "&newEmail=moved@t.test");
        terms.findViewById(R.id.agree_button).performClick();
        clickDialogButton(app.getString(R.string.dialog_button_dismiss_text));
        StandIns.waitFor(() -> shadowOf(terms).peekNextStartedActivity() != null);

        assertEquals(SplashActivity.class.getName(), shadowOf(terms).getNextStartedActivity().getComponent().getClassName());
        // The original email is a user again on the server, and the local account keeps that
        // email.
        assertTrue(StandIns.server.hasUser(email));
        assertEquals(email, new Account(app).getUserEmail());
    }

    @Test
    public void forgotPasswordAsksTheServerForAReset() throws Exception {
        String email = "forgot@t.test";
        StandIns.server.addUser(email, "Secret12", "For", "Got");
        StandIns.logIn(email, "Secret12");
        SplashActivity splash = loginScreen();
        assertTrue(splash.findViewById(R.id.forgot_password_link).isShown());
        splash.findViewById(R.id.forgot_password_link).performClick();
        ForgotPasswordActivity forgot = StandIns.next(splash, ForgotPasswordActivity.class);
        // resetFor returns the email the server was asked about; with a valid, matching pair, it
        // is the one that was typed.
        assertEquals(email, resetFor(forgot, email, email));
        assertTrue(dialogText().contains(Message.findByCode(1000).getBody()));
        assertTrue(StandIns.server.getPasswordResets().contains(email));
    }

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServersAnswer() throws Exception {
        // The screen is opened directly rather than from the login screen, so useServer supplies
        // the result of the first-run set-up.
        StandIns.useServer();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        int calls = count("GET /password");
        // First an invalid email, then two emails that differ: each is refused in the app with its
        // own message. The request count is unchanged afterwards, so neither reached the server.
        resetFor(forgot, "not-an-email", "not-an-email");
        assertTrue(dialogText().contains(Message.findByCode(118).getBody()));
        resetFor(forgot, "a@t.test", "b@t.test");
        assertTrue(dialogText().contains(Message.findByCode(119).getBody()));
        assertEquals(calls, count("GET /password"));
        // An unknown but valid email is sent. The server's refusal comes back as message 1002, and
        // no reset is recorded.
        resetFor(forgot, "nobody@t.test", "nobody@t.test");
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1002).getBody()));
        assertFalse(StandIns.server.getPasswordResets().contains("nobody@t.test"));
    }

    /** Types both fields, taps submit and returns the email the server was asked about (or null). */
    private static String resetFor(ForgotPasswordActivity forgot, String email, String confirm) throws Exception {
        // The current latest dialog is remembered so that the wait ends only when a new dialog
        // shows, not on one left from an earlier call.
        final Dialog before = ShadowDialog.getLatestDialog();
        int calls = count("GET /password");
        ((EditText) forgot.findViewById(R.id.email_field)).setText(email);
        ((EditText) forgot.findViewById(R.id.confirm_email_field)).setText(confirm);
        forgot.findViewById(R.id.submit_button).performClick();
        StandIns.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        // Returns the email only if a new GET /password line appeared. For example, 3 lines before
        // and 4 after means the server was asked, and its last /password request names the email.
        return count("GET /password") > calls ? StandIns.server.lastRequest("/password").get("email") : null;
    }

    private SplashActivity loginScreen() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // isShown requires the wrapper and all its ancestors to be visible, not just the wrapper's
        // own flag.
        StandIns.waitFor(() -> splash.findViewById(R.id.login_fields_wrapper).isShown());
        return splash;
    }

    static void type(Activity screen, int signupField, String value) {
        ((EditText) screen.findViewById(signupField).findViewById(R.id.signup_edittext)).setText(value);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns an empty string rather than null when no dialog is showing, so callers can call
        // contains on the result directly.
        return dialog != null && dialog.isShowing() ? StandIns.text(dialog.getWindow().getDecorView()) : "";
    }

    static void clickDialogButton(String label) {
        // If no button carries the label, findButton returns null and performClick throws a
        // NullPointerException.
        Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        button.performClick();
    }

    private static Button findButton(View view, String label) {
        // contentEquals compares the label with the button's text as a CharSequence, which may be
        // a spanned string rather than a String.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first, and the first match in child order wins.
                Button found = findButton(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int count(String request) {
        int n = 0;
        for (String line : StandIns.server.requestLog()) {
            // A line counts only if it matches the whole request; a line with extra text does not
            // count.
            n += line.equals(request) ? 1 : 0;
        }
        return n;
    }

    /** The first column of the query's first row in the app's database, or null. */
    static String column(String sql) {
        // Opens a fresh helper on the app's settings database; try-with-resources closes the
        // cursor, and only the first column of the first row is read.
        try (Cursor c = new SettingsDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
