package com.telsarel.mscsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.openhapp.android.R;
import com.telsarel.mscsecure.activity.SplashActivity;
import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.util.ConnectionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 1 (start) and job 2 (first-run set-up and sync). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        StandIns.start();
        // The primary store's mode is reset to NONE before each test, so no test starts with a
        // connection mode carried over from an earlier one.
        AppState.primaryStore.mode = ConnectionMode.NONE;
    }

    @Test
    public void firstStartSetsUpFromTheServerAndShowsTheLoginFields() throws Exception {
        // Before the splash screen runs, the site URL still holds its not-set-up value, and
        // message 207 can already be found without any sync.
        assertEquals("NEED_UPDATE", AppState.settings.getSiteURL());
        assertNotNull(Message.findByCode(207));
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.waitFor(() -> splash.findViewById(R.id.login_fields_wrapper).getVisibility() == View.VISIBLE);
        assertEquals(StandIns.server.getUrl(), AppState.settings.getServiceURL());
        assertEquals(StandIns.server.getRegisterDeviceKey(), AppState.credentials.getRegisterDeviceKey());
        assertTrue(AppState.supportedDevices.size() > 0);
        assertTrue(StandIns.server.requestLog().contains("GET /appmessages"));
        assertTrue(splash.findViewById(R.id.login_email_field).isShown());
        assertTrue(splash.findViewById(R.id.sign_in_button).isShown());
    }

    @Test
    public void withoutANetworkThePopupShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets no active network at all (null), rather than one that is disconnected.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The looper is advanced by four seconds without waitFor's real sleeps; no server reply is
        // involved, and the popup must be up by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(RuntimeEnvironment.getApplication().getString(R.string.network_connection_title)));
    }
}
