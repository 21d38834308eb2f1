/*
 * Drives sign-in end to end under Robolectric: fills the splash screen's user code and password
 * from system properties, with defaults, and clicks login. It then pumps the main looper for up to
 * 100 rounds, switching to MainActivity once the current screen starts it. Finally it prints the
 * visible, non-empty TextViews of the screen reached, and of the newest showing dialog, as
 * resource-name: text.
 */
package com.solrinix.gendeliverydrop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app from its launcher under Robolectric against the server the connection
 * profile names (by default the stand-in on 127.0.0.1:8765), signs in as -Duser / -Dpassword and
 * prints the texts of the screen it reaches. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((TextInputEditText) splash.findViewById(R.id.txtUserCode)).setText(System.getProperty("user", "DRV01"));
        ((TextInputEditText) splash.findViewById(R.id.txtPassword)).setText(System.getProperty("password", "drop01"));
        splash.findViewById(R.id.btnLogin).performClick();
        Activity screen = splash;
        // 100 rounds with 30 ms sleeps give background work about three seconds to post its
        // results.
        for (int i = 0; i < 100; i++) {
            // Runs whatever has been posted to the main thread so far, including results handed
            // back from background threads.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            Intent next = shadowOf(screen).getNextStartedActivity();
            // Only a start of MainActivity is followed; any other started activity is ignored, and
            // polling continues on the new screen.
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                screen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        // The newest dialog created by any activity, which may be the error or status dialog of
        // either screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views with no id print an empty name before the colon.
            System.out.println((view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId())) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
