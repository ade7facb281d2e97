/*
 * Robolectric tests run against the app's seeded database and the server that StandIns provides;
 * each test starts from StandIns.start and a freshly read network state. The helpers read the
 * settings database directly through row and count GET /appmessages requests to tell whether a
 * sync ran. They also take the first line of the newest showing dialog, so assertions can compare
 * it with a Message title looked up by code.
 */
package com.telsarel.mscsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.openhapp.android.R;
import com.telsarel.mscsecure.activity.SignUpActivity;
import com.telsarel.mscsecure.activity.SplashActivity;
import com.telsarel.mscsecure.database.SettingsDbHelper;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.network.BaseCallback;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.util.NetworkUtils;
import com.telsarel.mscsecure.util.ValidationUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.RetrofitError;

/** The rules the account jobs rest on: first rows, the sync's date rule, reply codes, field checks. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    @Before
    public void setUp() {
        StandIns.start();
        // Records the current network in AppState before each test runs.
        NetworkUtils.updateNetworkState(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theFirstRowsHoldWhatTheAccountJobsRead() {
        // The first rows carry NEED_UPDATE as the site URL and a last sync more than eight days
        // old, which the sync test shows is old enough to trigger a sync.
        assertEquals("NEED_UPDATE", AppState.settings.getSiteURL());
        assertTrue(AppState.settings.getLastSyncDate().before(daysAgo(8)));
        assertNull(new Account(RuntimeEnvironment.getApplication()).getUserEmail());
        String codes = "118, 119, 120, 121, 122, 123, 124, 126, 143, 144, 145, 154, 181, 190, 191, 203, 207, "
                + "1000, 1001, 1002, 1003, 1004, 1006, 1021";
        // codes holds 24 numbers and split gives 24 pieces, so the count must read "24" English
        // rows among these codes.
        assertEquals(String.valueOf(codes.split(",").length),
                row("SELECT COUNT(*) FROM Messages WHERE language = 'EN' AND code IN (" + codes + ")"));
        AppState.settings.setSiteURL("http://site.test");
        assertEquals("http://site.test/terms?", ReferenceURL.resolve("security_terms"));
        assertEquals("http://site.test/shop", ReferenceURL.resolve("shop"));
        assertEquals("http://site.test/plans?device=droid", ReferenceURL.resolve("plan_offer"));
    }

    @Test
    public void theSyncRunsOnlyWhenTheLastOneIsOverAWeekOld() throws Exception {
        StandIns.useServer();
        AppState.settings.setSiteURL(StandIns.server.getUrl());
        StandIns.server.addUrl(90, "accounts_help", "[siteurl]/help", null);
        StandIns.server.addUrl(9, "lockstate_base2", "[serviceurl]/partner3", null);
        StandIns.server.addMessage(9901, 9901, "Synced", "A synced message", "EN", "", null);

        // Taken as a baseline, since earlier requests may already be in the server's log.
        int syncs = syncCalls();
        // Midnight seven days ago is not over a week old, so the login screen comes up with no GET
        // /appmessages.
        AppState.settings.setLastSyncDate(daysAgo(7));
        loginScreen();
        assertEquals(syncs, syncCalls());
        assertNull(row("SELECT url FROM ReferenceURL WHERE name = 'accounts_help'"));

        AppState.settings.setLastSyncDate(daysAgo(8));
        loginScreen();
        // Eight days triggers the sync, which the log shows as two GET /appmessages requests.
        assertEquals(syncs + 2, syncCalls());
        assertEquals("[siteurl]/help", row("SELECT url FROM ReferenceURL WHERE id = 90 AND name = 'accounts_help'"));
        assertEquals("[serviceurl]/partner3", row("SELECT url FROM ReferenceURL WHERE name = 'lockstate_base2'"));
        assertEquals("A synced message", row("SELECT body FROM Messages WHERE id = 9901 AND code = 9901 AND language = 'EN'"));
        // The stored [siteurl] placeholder is replaced by the site URL when the name is resolved.
        assertEquals(StandIns.server.getUrl() + "/help", ReferenceURL.resolve("accounts_help"));
        assertEquals("Synced", Message.findByCode(9901).getTitle());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The sync stores today's date as yyyy-MM-dd.
        assertEquals(day.format(new Date()), row("SELECT lastSyncDate FROM Application"));
    }

    @Test
    public void theCallbackActsOnTheReplyCode() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        BaseCallback<BaseResponse> callback = new BaseCallback<BaseResponse>(screen) {
            public void onAllFailures() { calls.add("failures"); }
            public void onSuccess(BaseResponse r) { calls.add("success " + r.code); }
        };
        Dialog none = ShadowDialog.getLatestDialog();
        callback.success(reply(1000), null);
        assertEquals("[success 1000]", calls.toString());
        // Code 1000 counts as success and opens no dialog, so the latest dialog is still the one
        // from before.
        assertSame(none, ShadowDialog.getLatestDialog());

        // Each pair is a reply code and the message code whose title the dialog shows. 1003 shows
        // its own message, while 1999, -1000 and 99 all fall back to 143.
        int[][] shown = {{1003, 1003}, {1999, 143}, {-1000, 143}, {99, 143}};
        for (int[] c : shown) {
            calls.clear();
            callback.success(reply(c[0]), null);
            assertEquals("[failures]", calls.toString());
            assertEquals("reply " + c[0], Message.findByCode(c[1]).getTitle(), dialogTitle());
        }
        calls.clear();
        callback.success(reply(null), null);
        assertEquals("[failures]", calls.toString());
        assertEquals(Message.findByCode(143).getTitle(), dialogTitle());
        // A network error shows message 144; an unexpected error shows 143, like a null code.
        callback.failure(RetrofitError.networkError("http://x", new IOException("down")));
        assertEquals(Message.findByCode(144).getTitle(), dialogTitle());
        callback.failure(RetrofitError.unexpectedError("http://x", new IllegalStateException()));
        assertEquals(Message.findByCode(143).getTitle(), dialogTitle());
        // These are the three failures since the last clear: the null code, the network error and
        // the unexpected error.
        assertEquals("[failures, failures, failures]", calls.toString());
    }

    @Test
    public void theFieldChecksShowTheirMessages() {
        assertTrue(ValidationUtils.isValidEmail("a.b+c@d-e.fr"));
        assertFalse(ValidationUtils.isValidEmail("a@b"));
        assertFalse(ValidationUtils.isValidEmail("a b@c.de"));
        // As the asserts show, six to sixteen characters pass and five or seventeen fail; "@" is
        // refused while "!#$^" are allowed.
        assertTrue(ValidationUtils.isValidPassword("abc123") && ValidationUtils.isValidPassword("ab!#$^12abcdefgh"));
        assertFalse(ValidationUtils.isValidPassword("abc12") || ValidationUtils.isValidPassword("abc123abc123abc12")
                || ValidationUtils.isValidPassword("abc12@"));

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View next = signUp.findViewById(R.id.next_button);
        fill(signUp, "Ann", "Lee", "a@t.test", "a@t.test", "Pass1234", "Pass1234");
        assertTrue(next.isEnabled());
        type(signUp, R.id.password, "abc");
        assertFalse(next.isEnabled());

        // Each row holds email, confirm email, password, confirm password and the code of the
        // expected message; mismatched passwords, for example, show 123.
        String[][] cases = {
                {"a@t.test", "", "Pass1234", "Pass1234", "122"},
                {"a@t", "a@t", "Pass1234", "Pass1234", "118"},
                {"a@t.test", "b@t.test", "Pass1234", "Pass1234", "119"},
                {"a@t.test", "a@t.test", "abc", "abc", "120"},
                {"a@t.test", "a@t.test", "Pass1234", "Pass9999", "123"}};
        for (String[] c : cases) {
            fill(signUp, "Ann", "Lee", c[0], c[1], c[2], c[3]);
            next.performClick();
            // The assertion message names the failing row by its confirm email and confirm
            // password.
            assertEquals(c[1] + " " + c[3], Message.findByCode(Integer.valueOf(c[4])).getTitle(), dialogTitle());
        }
        Dialog last = ShadowDialog.getLatestDialog();
        fill(signUp, "Ann1", "Lee", "a@t.test", "a@t.test", "Pass1234", "Pass1234");
        next.performClick();
        // A digit in the first name opens no new dialog and starts no other screen.
        assertSame(last, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signUp).peekNextStartedActivity());
    }

    private static void fill(Activity screen, String first, String last, String email, String confirmEmail,
                             String password, String confirmPassword) {
        type(screen, R.id.firstName, first);
        type(screen, R.id.lastName, last);
        type(screen, R.id.email, email);
        type(screen, R.id.confirmEmail, confirmEmail);
        type(screen, R.id.password, password);
        type(screen, R.id.confirmPassword, confirmPassword);
    }

    private static void type(Activity screen, int field, String value) {
        ((EditText) screen.findViewById(field).findViewById(R.id.signup_edittext)).setText(value);
    }

    private static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Takes the first line of the dialog's text as its title; null when the dialog is not
        // showing.
        return dialog.isShowing() ? StandIns.text(dialog.getWindow().getDecorView()).split("\n")[0] : null;
    }

    private static BaseResponse reply(Integer code) {
        BaseResponse r = new BaseResponse();
        r.code = code;
        return r;
    }

    private static void loginScreen() throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash screen shows the login fields, the point at which the sync test
        // reads the log.
        StandIns.waitFor(() -> splash.findViewById(R.id.login_fields_wrapper).isShown());
    }

    private static int syncCalls() {
        int n = 0;
        for (String line : StandIns.server.requestLog()) {
            // Counts exact request lines, so each sync request shows up as a GET /appmessages
            // entry.
            n += line.equals("GET /appmessages") ? 1 : 0;
        }
        return n;
    }

    /** Midnight, the given number of days before today. */
    private static Date daysAgo(int days) {
        // For example, daysAgo(8) on the 20th gives the 12th at 00:00:00.000.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    private static String row(String sql) {
        try (Cursor c = new SettingsDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row, or null when the query returns no rows;
            // try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
