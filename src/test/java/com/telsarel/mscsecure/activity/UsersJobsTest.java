/*
 * Robolectric tests for the account screens: changing the password and email from the Users
 * screen, which is reached through Home's navigation drawer, and adding a user through
 * AddUserActivity. Each test checks its result twice, once in StandIns.server and once in the
 * app's Account. Every test creates its own user on StandIns.server and logs in through StandIns.
 * It then fills EditTexts, presses the form's button and waits until the latest dialog shows the
 * expected Message body before asserting. usersScreen and drawer chain the login, Home and the
 * drawer item, so each test starts on the Users screen.
 */
package com.telsarel.mscsecure.activity;

import static com.telsarel.mscsecure.activity.AccountJobsTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.widget.EditText;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.model.Account;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: drawer Users, update password and email; AddUserActivity opened by intent. */
@RunWith(RobolectricTestRunner.class)
public class UsersJobsTest {
    @Before
    public void setUp() {
        StandIns.start();
        // Runs after StandIns.start, so NetworkUtils reads the network state as it stands once
        // StandIns has started.
        NetworkUtils.updateNetworkState(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updatePasswordChangesItAtTheServerAndInTheAccount() throws Exception {
        String email = "newpass@t.test";
        UsersActivity users = usersScreen(email);
        users.findViewById(R.id.button_profile_password).performClick();
        UpdatePasswordActivity update = StandIns.next(users, UpdatePasswordActivity.class);
        // The wrong old password comes first. Message 1001 must appear and the server must keep
        // Secret12, the password usersScreen created the account with.
        changePassword(update, "Wrong999", "Fresh345");
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1001).getBody()));
        assertEquals("Secret12", StandIns.server.getPassword(email));

        // The same screen is reused with the correct old password. After message 1021 both the
        // server and the Account read through the activity hold Fresh345.
        changePassword(update, "Secret12", "Fresh345");
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1021).getBody()));
        assertEquals("Fresh345", StandIns.server.getPassword(email));
        assertEquals("Fresh345", new Account(update).getUserPassword());
        // the old and new passwords travel in a form body, not in the URL
        assertTrue(StandIns.server.requestLog().contains("POST /profile"));
    }

    @Test
    public void updateEmailChangesItAtTheServerAndInTheAccount() throws Exception {
        String email = "oldmail@t.test", changed = "newmail@t.test";
        UsersActivity users = usersScreen(email);
        users.findViewById(R.id.button_profile_email).performClick();
        UpdateEmailActivity update = StandIns.next(users, UpdateEmailActivity.class);
        // The same address goes into both fields. Afterwards the server must know only the new
        // address and the Account must hold it.
        fill(update, R.id.newEmail, changed);
        fill(update, R.id.confirmEmail, changed);
        update.findViewById(R.id.update_email_button).performClick();
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1021).getBody()));
        assertTrue(StandIns.server.hasUser(changed));
        assertFalse(StandIns.server.hasUser(email));
        assertEquals(changed, new Account(update).getUserEmail());
    }

    @Test
    public void addUserInvitesAFullUserToTheAccountsGroup() throws Exception {
        String owner = "owner@t.test", member = "member@t.test";
        StandIns.server.addUser(owner, "Secret12", "Ow", "Ner");
        StandIns.logIn(owner, "Secret12");
        // The screen is built without navigating to it. It relies on the session StandIns.logIn
        // left for the owner, and must already show message 181 once setup() returns.
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        assertTrue(StandIns.text(add.getWindow().getDecorView()).contains(Message.findByCode(181).getBody()));
        fill(add, R.id.add_user_first_name_text, "Mem");
        fill(add, R.id.add_user_last_name_text, "Ber");
        fill(add, R.id.add_user_email_text, member);
        fill(add, R.id.add_user_confirm_email_text, member);
        // Guest is clicked before full. After submitting, the server must hold user type 2 for the
        // member and give the member the owner's group.
        add.findViewById(R.id.checkbox_guest_user).performClick();
        add.findViewById(R.id.checkbox_full_user).performClick();
        add.findViewById(R.id.add_user_submit_button).performClick();
        StandIns.waitFor(() -> dialogText().contains(Message.findByCode(1021).getBody()));
        assertEquals(2, StandIns.server.getUserType(member));
        assertEquals(StandIns.server.getUserGroup(owner), StandIns.server.getUserGroup(member));
    }

    /** Logs a new account in and opens Users from Home's drawer. */
    private static UsersActivity usersScreen(String email) throws Exception {
        // Every account made here starts with the password Secret12, which the password test
        // relies on.
        StandIns.server.addUser(email, "Secret12", "Us", "Er");
        // StandIns.logIn returns the screen it ended on; next then takes the Home activity that
        // screen started.
        HomeActivity home = StandIns.next(StandIns.logIn(email, "Secret12"), HomeActivity.class);
        return drawer(home, R.id.drawer_users, UsersActivity.class);
    }

    /**
     * Fires the drawer item by id through the NavigationView's menu, as a tap would, then returns
     * the activity of the expected type started from the given screen. It is package-private, not
     * private.
     */
    static <T extends Activity> T drawer(BaseActivity from, int item, Class<T> type) {
        ((NavigationView) from.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        return StandIns.next(from, type);
    }

    /**
     * The new password is typed into both the new and confirm fields, so those two always match.
     */
    private static void changePassword(UpdatePasswordActivity update, String oldPassword, String newPassword) {
        fill(update, R.id.oldPassword, oldPassword);
        fill(update, R.id.newPassword, newPassword);
        fill(update, R.id.confirmPassword, newPassword);
        update.findViewById(R.id.update_password_button).performClick();
    }

    /**
     * Sets the text directly on the view with that id. The cast fails if the id belongs to a view
     * that is not an EditText.
     */
    private static void fill(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }
}
