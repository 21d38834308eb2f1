package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.ConnectionProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Starts the server stand-in (stubs/server.py) on a free port with a fresh database for each test,
 * points the connection profile at it, and helps drive the real screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected File serverDb;
    private Process server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverDb = File.createTempFile("genesis", ".db");
        assertTrue(serverDb.delete());
        server = new ProcessBuilder("python3", "stubs/server.py", "--port", String.valueOf(port), "--db", serverDb.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                assertTrue("the stand-in did not start", System.currentTimeMillis() < end && server.isAlive());
                Thread.sleep(50);
            }
        }
        ConnectionProfile profile = ConnectionProfile.load(app);
        profile.ServerURL = "http://127.0.0.1:" + port;
        profile.save(app);
        GLOBAL_SESSION.CurrentProfile = null;
        GLOBAL_SESSION.LATITUDE = "";
        GLOBAL_SESSION.LONGITUDE = "";
    }

    @After
    public void stopServer() throws Exception {
        stopStandIn();
        serverDb.delete();
    }

    protected void stopStandIn() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** Runs the main looper until the condition holds (background work posts its results to it). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Signs in through the launcher and answers the intent it starts the menu with. */
    protected Intent signIn(String userCode, String password) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((TextInputEditText) splash.findViewById(R.id.txtUserCode)).setText(userCode);
        ((TextInputEditText) splash.findViewById(R.id.txtPassword)).setText(password);
        splash.findViewById(R.id.btnLogin).performClick();
        waitFor("sign-in", () -> splash.isFinishing() || messageShown() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The text of the latest message dialog that is showing, or null. */
    protected static String messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
