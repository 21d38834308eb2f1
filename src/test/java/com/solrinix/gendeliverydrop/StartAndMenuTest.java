/*
 * Checks sign-in and the menu: a valid account gets a filled menu and starts the device update
 * service, while a wrong password or a locked account is stopped with a message. The menu's power
 * dialog signs out and returns to the launcher, whereas the back-key dialog only closes the menu.
 * Every test signs in through the launcher via the base class helpers, then reads titles,
 * visibilities and the user code that LOCAL_SESSION reads back from storage.
 */
package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Launch and sign-in, the parameters' answers, and the power dialog. */
public class StartAndMenuTest extends AppTestBase {

    /**
     * Reads a TextView's text by id, used wherever a test compares menu labels.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signInOpensTheMenu() {
        MainActivity main = menu("DRV01", "drop01");
        // Opening the menu starts the device update service, which is the next service recorded on
        // the application shadow.
        assertEquals(DeviceUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Thabo's MENU", text(main, R.id.txtTitle));
        assertEquals("Delivery Drop //GENESIS_DEMO", text(main, R.id.txtHeader));
        assertEquals("Version 5.38.31", text(main, R.id.txtFooter));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnNewTrip).getVisibility());
        // Sign-in stores the user code, which a new LOCAL_SESSION reads back.
        assertEquals("DRV01", new LOCAL_SESSION(main).USERCODE);
    }

    @Test
    public void newTripIsHiddenWithoutAccess107() {
        // The second seeded account gets a titled menu, but its New Trip button is GONE rather
        // than merely invisible.
        MainActivity main = menu("VIEW01", "view01");
        assertEquals("Lerato's MENU", text(main, R.id.txtTitle));
        assertEquals(View.GONE, main.findViewById(R.id.btnNewTrip).getVisibility());
    }

    @Test
    public void aWrongPasswordIsRefused() {
        // signIn returns null because the launcher never starts the menu; the message dialog ends
        // the wait instead, and no user code is stored.
        assertNull(signIn("DRV01", "wrong"));
        assertEquals("Invalid User Code Or Password", messageShown());
        assertEquals("", new LOCAL_SESSION(app).USERCODE);
    }

    @Test
    public void aLockedAccountIsBlockedAndTheHeaderReloadsParameters() {
        // The locked account still passes sign-in; the block only shows once the menu loads, and
        // the title stays empty.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn("LOCK01", "lock01")).setup().get();
        waitFor("the block", () -> messageShown() != null);
        assertEquals("Your Account Is Locked, Please Contact The Office", messageShown());
        assertEquals("", text(main, R.id.txtTitle));

        // Blanking the LOCK preference in the app-named shared preferences and clicking the header
        // makes the menu reload its parameters and fill the title.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("LOCK", "").apply();
        main.findViewById(R.id.txtHeader).performClick();
        waitFor("the menu", () -> !text(main, R.id.txtTitle).isEmpty());
        assertEquals("Sipho's MENU", text(main, R.id.txtTitle));

        // With LOCK set to "707.1" a message shows again, yet after it is dismissed the menu must
        // not be finishing.
        app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString("LOCK", "707.1").apply();
        main.findViewById(R.id.txtHeader).performClick();
        waitFor("the block", () -> messageShown() != null);
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue("707.1 lets the menu stay", !main.isFinishing());
    }

    @Test
    public void logoutSignsOutAndGoesBackToTheSplash() {
        MainActivity main = menu("DRV01", "drop01");
        // The power dialog's Yes button reads "[Logout]"; clicking it clears the stored user code
        // and starts the launcher with an APPID extra.
        main.findViewById(R.id.btnPower).performClick();
        Dialog power = ShadowDialog.getLatestDialog();
        assertEquals("[Logout]", ((TextView) power.findViewById(R.id.btnYes)).getText().toString());
        power.findViewById(R.id.btnYes).performClick();
        // Logout completes through the main looper, so the test idles until the menu finishes.
        waitFor("the splash", main::isFinishing);
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("DELIVERYDROP", splash.getStringExtra("APPID"));
        assertEquals("", new LOCAL_SESSION(main).USERCODE);
    }

    @Test
    public void theBackKeyAsksAndCloseLeavesTheSessionSignedIn() {
        MainActivity main = menu("DRV01", "drop01");
        // The first back press only opens a confirm dialog; its No button closes the menu, and
        // unlike logout the user code stays stored.
        main.onBackPressed();
        assertTrue("the back key asks before closing", !main.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNo).performClick();
        assertTrue(main.isFinishing());
        assertEquals("DRV01", new LOCAL_SESSION(main).USERCODE);
    }
}
