package com.telsarel.mscsecure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.openhapp.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The README's start command: the stand-ins on loopback, then what the phone does: the Application
 * from the manifest and the launcher activity. Prints the screen's text, writes target/start.png.
 * With -Dstart.email and -Dstart.password that account is signed up at the stand-in server and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        StandIns.start();
        String email = System.getProperty("start.email", "");
        if (email.isEmpty()) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            // The launch intent comes from the package manager, so whatever activity the manifest
            // marks as launcher is the one built, not a fixed class.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            final Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
            // Either outcome ends the wait, because the start can stop on the login form or on a
            // dialog; the condition is handed to StandIns.waitFor as a lambda.
            StandIns.waitFor(() -> screen.findViewById(R.id.login_fields_wrapper).getVisibility() == View.VISIBLE
                    || ShadowDialog.getLatestDialog() != null);
            show(screen);
        } else {
            String password = System.getProperty("start.password", "");
            // The first and last names are fixed; only the email and password come from
            // properties, and the password is empty when start.password is unset.
            StandIns.server.addUser(email, password, "New", "User");
            Activity screen = StandIns.logIn(email, password);
            // A null intent means the login screen started nothing, and then that screen itself is
            // shown.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            show(screen);
        }
    }

    private static void show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(StandIns.text(activity.getWindow().getDecorView()));
        // Robolectric keeps the most recent dialog even after it closes, hence the isShowing check
        // before printing it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(StandIns.text(dialog.getWindow().getDecorView()));
        }
        View view = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory and the file is overwritten on every run.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
