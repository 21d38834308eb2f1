package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.gendeliverydrop.view.TripSheetActivity;
import com.solrinix.genesis_core.model.ConnectionProfile;
import com.solrinix.genesis_core.model.DeliveryTrip;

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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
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
        shadowOf(splash).getNextStartedActivityForResult();
        return shadowOf(splash).getNextStartedActivity();
    }

    /** The text of the latest message dialog that is showing, or null. */
    protected static String messageShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected MainActivity menu(String userCode, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn(userCode, password)).setup().get();
        waitFor("the menu", () -> ((TextView) main.findViewById(R.id.txtTitle)).getText().length() > 0);
        return main;
    }

    /** Picks the trip as TripsActivity would hand it to the menu, which downloads it; answers the menu. */
    protected MainActivity pickTrip(String sheetNo) throws Exception {
        MainActivity main = menu("DRV01", "drop01");
        DeliveryTrip trip = GLOBAL_SESSION.connection.GetDeliveryTrip("", sheetNo);
        main.findViewById(R.id.btnNewTrip).performClick();
        Intent trips = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(trips, Activity.RESULT_OK, new Intent().putExtra("Status", "0").putExtra("TRIP", trip));
        return main;
    }

    /** Downloads the seeded trip sheet through the menu and opens the sheet it starts. */
    protected TripSheetActivity openTrip(String sheetNo) throws Exception {
        MainActivity main = pickTrip(sheetNo);
        waitFor("the trip sheet", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        TripSheetActivity sheet = launched(main, TripSheetActivity.class);
        waitFor("the documents", () -> lines(sheet) > 0);
        return sheet;
    }

    protected static int lines(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.lstEvents);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The card of the list's item at position, laid out so that its buttons can be clicked. */
    protected static View card(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.lstEvents);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Builds the screen that from launched for a result last, checking that it is of type. */
    protected static <T extends Activity> T launched(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
