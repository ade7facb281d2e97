/*
 * Covers the Help, About and shop pages. Each is reached through Home, either from the drawer via
 * UsersJobsTest.drawer or from a split-screen launch, and popups are read with AccountJobsTest's
 * dialog helpers. Help must post the typed text to the server, About must fill in message 191, and
 * the legal and shop links must open WebViewActivity with the expected title and URL.
 * NetworkUtils.updateNetworkState runs after StandIns.start so screens see the current network
 * state before sending.
 */
package com.telsarel.mscsecure.activity;

import static com.telsarel.mscsecure.activity.AccountJobsTest.clickDialogButton;
import static com.telsarel.mscsecure.activity.AccountJobsTest.dialogText;
import static com.telsarel.mscsecure.activity.UsersJobsTest.drawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.StandIns;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 14: Help (contact form), About (message 191, legal page), shop page. */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {
    @Before
    public void setUp() {
        StandIns.start();
        NetworkUtils.updateNetworkState(RuntimeEnvironment.getApplication());
    }

    @Test
    public void helpSendsTheMessageToTheServer() throws Exception {
        ContactFormActivity help = drawer(home("help@t.test", 1), R.id.drawer_help, ContactFormActivity.class);
        assertTrue(StandIns.text(help.getWindow().getDecorView()).contains(Message.findByCode(190).getBody()));
        ((EditText) help.findViewById(R.id.contact_form_field)).setText("The porch camera is dark");
        help.findViewById(R.id.contact_form_send_button).performClick();
        StandIns.waitFor(help::isFinishing);
        // The newest contact text is the last in the server's list; it must start with a Device:
        // line and end with the typed message after a newline.
        String sent = StandIns.server.getContactTexts().get(StandIns.server.getContactTexts().size() - 1);
        assertTrue(sent, sent.startsWith("Device: ") && sent.endsWith("\nThe porch camera is dark"));
    }

    @Test
    public void aboutFillsMessage191AndOpensTheLegalPage() throws Exception {
        AboutActivity about = drawer(home("about@t.test", 1), R.id.drawer_about, AboutActivity.class);
        String text = ((TextView) about.findViewById(R.id.copyright_text)).getText().toString();
        assertTrue(text, text.contains("\u2122") && text.contains("\u00A9") && text.contains("V2.2.8"));
        assertFalse(text, text.contains("[") || text.contains("\\n"));
        about.findViewById(R.id.legal_link).performClick();
        WebViewActivity page = StandIns.next(about, WebViewActivity.class);
        assertPage(page, about.getString(R.string.legal_link), StandIns.server.getUrl() + "/terms?");
    }

    @Test
    public void theShopOfferOpensInTheWebPage() throws Exception {
        HomeActivity home = home("offers@t.test", 0);
        Intent splitscreen = new Intent(home, HomeActivity.class).putExtra("launchSplitscreen", true);
        // A plan-0 account opened with the launchSplitscreen extra is expected to show the popup
        // carrying message 108, whose shop button opens the web page.
        HomeActivity offer = Robolectric.buildActivity(HomeActivity.class, splitscreen).setup().get();
        assertTrue(dialogText().contains(Message.findByCode(108).getBody()));
        clickDialogButton(home.getString(R.string.shop_title));
        WebViewActivity shop = StandIns.next(offer, WebViewActivity.class);
        assertPage(shop, home.getString(R.string.shop_title), StandIns.server.getUrl() + "/shop");
    }

    /**
     * Creates an account without devices on the given plan and returns the Home screen after
     * login.
     */
    private static HomeActivity home(String email, int planType) throws Exception {
        StandIns.server.addUser(email, "Secret12", "He", "Lp");
        StandIns.server.setPlanType(email, planType);
        return StandIns.next(StandIns.logIn(email, "Secret12"), HomeActivity.class);
    }

    private static void assertPage(WebViewActivity page, String title, String url) {
        // getTitle returns a CharSequence, so String.valueOf turns it into a String before
        // comparing; the URL is the last one the WebView loaded.
        assertEquals(title, String.valueOf(((Toolbar) page.findViewById(R.id.msc_toolbar)).getTitle()));
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
