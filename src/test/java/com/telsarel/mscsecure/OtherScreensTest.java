package com.telsarel.mscsecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.openhapp.android.R;
import com.telsarel.mscsecure.activity.CameraDetailsActivity;
import com.telsarel.mscsecure.activity.KillApp;
import com.telsarel.mscsecure.activity.PlanDetailsActivity;
import com.telsarel.mscsecure.activity.ThingsActivity;
import com.telsarel.mscsecure.activity.UpdateHomeBridgeActivity;
import com.telsarel.mscsecure.activity.WebViewWithBackButtonActivity;
import com.telsarel.mscsecure.activity.setup.base.HomeWifiConnectActivity;
import com.telsarel.mscsecure.util.ConnectionMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: the screens that nothing in the app opens, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Before
    public void setUp() {
        StandIns.start();
        AppState.primaryStore.mode = ConnectionMode.NONE;
    }

    @Test
    public void planDetailsShowsItsTitleAndFooterAndGoesBack() {
        PlanDetailsActivity plan = Robolectric.buildActivity(PlanDetailsActivity.class).setup().get();
        assertEquals(plan.getString(R.string.plan_details_title), ((TextView) plan.findViewById(R.id.title_bar_text)).getText().toString());
        // Only the footer background's type is checked, a bitmap drawable, not its image.
        assertTrue(plan.findViewById(R.id.sticky_footer).getBackground() instanceof BitmapDrawable);
        // The title bar's left button acts as back: one click is enough for the activity to be
        // finishing.
        plan.findViewById(R.id.title_left_button_background).performClick();
        assertTrue(plan.isFinishing());
    }

    @Test
    public void webViewWithBackButtonLoadsTheUrlAndTheBackButtonCloses() throws Exception {
        logIn("otherWebView@t.test");
        String url = StandIns.server.getUrl() + "/terms";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewWithBackButtonActivity.class)
                .putExtra("url", url).putExtra("title", "Terms of use");
        WebViewWithBackButtonActivity page = Robolectric.buildActivity(WebViewWithBackButtonActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.webview);
        // The shadow WebView records the last URL given to loadUrl, so this check fetches no page.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.msc_toolbar);
        assertEquals("Terms of use", toolbar.getTitle().toString());
        // The toolbar's navigation icon is an ImageButton child with no id of its own, so every
        // ImageButton child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void homeWifiConnectOkLeavesThroughKillApp() {
        HomeWifiConnectActivity screen = Robolectric.buildActivity(HomeWifiConnectActivity.class).setup().get();
        Button ok = (Button) screen.findViewById(R.id.ok_button);
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        // The text size scales with screen height: height times the signup_next_button integer
        // over 1200. For example, a value of 40 on a 1200-pixel screen gives 40 pixels, and the
        // 0.5 tolerance covers rounding.
        assertEquals(height * screen.getResources().getInteger(R.integer.signup_next_button) / 1200, ok.getTextSize(), 0.5f);
        ok.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(KillApp.class.getName(), next.getComponent().getClassName());
        // Both flags together make KillApp start in a new task with the old task cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void thingsListsTheCamerasAndOpensTheTappedOnesDetails() throws Exception {
        String email = "otherThings@t.test";
        StandIns.server.addUser(email, "Secret123", "Tia", "Things");
        // The two cameras differ in id, key, name and the final flag; both must still appear in
        // the list.
        StandIns.server.addDevice(email, "0A0B0C0D0E01", "KEYTHING1", "Porch", 1, 5, "127.0.0.1", true);
        StandIns.server.addDevice(email, "0A0B0C0D0E02", "KEYTHING2", "Garage", 1, 5, "127.0.0.1", false);
        StandIns.logIn(email, "Secret123");
        assertEquals(2, AppState.cameras.size());

        ThingsActivity things = Robolectric.buildActivity(ThingsActivity.class).setup().get();
        // Running the posted main-thread work lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        String shown = StandIns.text(things.findViewById(R.id.available_cam_list));
        assertTrue(shown, shown.contains("Porch") && shown.contains("Garage"));
        assertEquals(View.GONE, things.findViewById(R.id.button_system_addbridge).getVisibility());
        ListView list = (ListView) things.findViewById(R.id.available_cam_list);
        // Row 1 is compared with AppState.cameras.get(1), which holds because the list shows the
        // cameras in that list's order.
        View second = list.getChildAt(1);
        String name = ((TextView) second.findViewById(R.id.template_dynamic_button_text)).getText().toString();
        second.findViewById(R.id.button_thing_rl).performClick();
        Intent details = shadowOf(things).getNextStartedActivity();
        assertEquals(CameraDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(name, AppState.cameras.get(1).getName());
        // The details screen receives the camera's numeric id in the cameraID int extra, not the
        // row position.
        assertEquals(AppState.cameras.get(1).getId().intValue(), details.getExtras().getInt("cameraID"));

        // without cameras: no list, the "no cameras found" text
        AppState.cameras.clear();
        ThingsActivity empty = Robolectric.buildActivity(ThingsActivity.class).setup().get();
        // With no cameras, the screen leaves the list without any adapter instead of giving it an
        // empty one.
        assertNull(((ListView) empty.findViewById(R.id.available_cam_list)).getAdapter());
        assertTrue(StandIns.text(empty.getWindow().getDecorView()).contains(empty.getString(R.string.no_cameras_found)));
    }

    @Test
    public void updateHomeBridgeStoresTheTrimmedNameAndRefusesAnEmptyOne() throws Exception {
        logIn("otherBridge@t.test");
        AppState.settings.setHomeBridgeName("Old bridge");
        UpdateHomeBridgeActivity screen = Robolectric.buildActivity(UpdateHomeBridgeActivity.class).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.home_bridge_name);
        assertEquals("Old bridge", name.getText().toString());

        // A name of spaces only counts as empty: a dialog appears, the stored name is unchanged
        // and the screen stays open.
        name.setText("   ");
        screen.findViewById(R.id.update_home_bridge_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandIns.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Fill in every field."));
        assertEquals("Old bridge", AppState.settings.getHomeBridgeName());
        assertTrue(!screen.isFinishing());

        // The first dialog is dismissed before the second try; that save trims the leading and
        // trailing spaces, stores the result and finishes the screen.
        ShadowDialog.getLatestDialog().dismiss();
        name.setText("  Hall bridge ");
        screen.findViewById(R.id.update_home_bridge_button).performClick();
        assertEquals("Hall bridge", AppState.settings.getHomeBridgeName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Adds an account with a fixed password and names, then logs it in and returns the screen
     * StandIns.logIn ends on.
     */
    private static Activity logIn(String email) throws Exception {
        StandIns.server.addUser(email, "Secret123", "Oli", "Other");
        return StandIns.logIn(email, "Secret123");
    }
}
