/*
 * Exercises the connections and settings screens, the network check service and the
 * device-location service against the local server process and fresh database that the base class
 * starts for every test. Each test signs in or opens a trip through the base class helpers and
 * then drives a child screen by clicking its views. It passes that screen's result intent back to
 * the menu with receiveResult, as the framework would after the child finishes. Assertions read
 * GLOBAL_SESSION, the local database and message dialogs, so the order of clicks, results and
 * looper idling matters.
 */
package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendeliverydrop.view.TripSheetActivity;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Settings, connection profile, server reachability and the device's location. */
public class SettingsAndServicesTest extends AppTestBase {

    @Test
    public void aSavedProfileIsWhatTheAppStartsAgainOn() throws Exception {
        MainActivity main = menu("DRV01", "drop01");
        main.findViewById(R.id.btnDB).performClick();
        // The request intent is kept so that the same intent can be passed to receiveResult later,
        // which is how the menu matches the answer to its request.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ConnectionsActivity connections = Robolectric.buildActivity(ConnectionsActivity.class, request).setup().get();
        TextInputEditText url = connections.findViewById(R.id.txtServerURL);
        String localhost = url.getText().toString().replace("127.0.0.1", "localhost").replaceAll("/$", "");
        url.setText(localhost);
        ((TextInputEditText) connections.findViewById(R.id.txtDBName)).setText("BRANCH_DB");
        connections.findViewById(R.id.btnSave).performClick();
        // Saving answers with Status "xx"; the lines below check that the menu responds to this
        // answer by finishing and starting the launcher again.
        assertEquals("xx", shadowOf(connections).getResultIntent().getStringExtra("Status"));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(connections).getResultIntent());
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        // Building the launcher again reloads the profile, and the connection's URL is expected to
        // be the saved host with a slash appended.
        Robolectric.buildActivity(SplashActivity.class, restart).setup();
        assertEquals(localhost + "/", GLOBAL_SESSION.connection.ServerURL);
        // Sign-in must still succeed over the renamed host, and the database name is then checked
        // on the profile the session holds.
        assertEquals(MainActivity.class.getName(), signIn("DRV01", "drop01").getComponent().getClassName());
        assertEquals("BRANCH_DB", GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME);
    }

    @Test
    public void resetEmptiesTheLocalTripAndTheOpenDocument() throws Exception {
        // pickTrip makes the menu download the trip and then start the sheet for a result; waiting
        // for that start means the trip is stored locally before the reset clears it.
        MainActivity main = pickTrip("TS1001");
        waitFor("the trip sheet", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Consumes the sheet's start so the next started-for-result intent is the settings
        // screen's.
        shadowOf(main).getNextStartedActivityForResult();
        main.findViewById(R.id.btnSettings).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request).setup().get();
        settings.findViewById(R.id.btnReset).performClick();
        // The checks follow receiveResult because the menu acts on the settings result: it shows
        // the message, blanks the current document number and leaves no lines and no head for the
        // sheet.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(settings).getResultIntent());
        assertEquals("Local Trip Data Cleared", messageShown());
        assertEquals("", new LOCAL_SESSION(main).CURRENT_DOCNO);
        assertEquals(0, GLOBAL_SESSION.myDB.getDeliveryTripDetl("01", "001", "TS1001").size());
        assertEquals(null, GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "TS1001"));

        // Opened without the menu's request intent, the settings screen hides the reset button
        // entirely.
        SettingsActivity plain = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.btnReset).getVisibility());
    }

    /**
     * Reads which drawable resource the logo was last given, through Robolectric's shadow, so it
     * can be compared with R.drawable ids.
     */
    private static int icon(Activity activity) {
        return shadowOf(((ImageView) activity.findViewById(R.id.imgLogo)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theCloudIconFollowsTheServer() throws Exception {
        MainActivity main = menu("DRV01", "drop01");
        ((ImageView) main.findViewById(R.id.imgLogo)).setImageDrawable(null);
        // create followed by startCommand with flags 0 and start id 1 runs the service's start
        // path as the system would.
        Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
        waitFor("the cloud", () -> ((ImageView) main.findViewById(R.id.imgLogo)).getDrawable() != null);
        assertEquals(R.drawable.cloud, icon(main));
        // With the server process stopped, advancing the main looper ten seconds of fake time lets
        // work posted within that span run, after which the icon must become the crossed cloud.
        stopStandIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the cross", () -> icon(main) == R.drawable.cloud_cross);
    }

    @Test
    public void theDevicesLocationReachesTheNextLog() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        // The service is only created; the fix delivered below must travel through it into the
        // next log row.
        Robolectric.buildService(DeviceUpdateService.class).create();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.9249);
        location.setLongitude(18.4241);
        // simulateLocation hands the fix to listeners registered with the shadow LocationManager,
        // and idling the main looper runs their callbacks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // Card 0's transition dialog offers Add Comment; submitting with nothing typed still
        // writes a log row.
        card(sheet, 0).findViewById(R.id.btnTransition).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddComment).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        // The wait expects two log rows for the trip, and the second must carry the coordinates as
        // strings, e.g. -33.9249 stored as "-33.9249".
        waitFor("the comment", () -> GLOBAL_SESSION.myDB.getDeliveryTripLogs("01", "001", "TS1001").size() == 2);
        List<DeliveryTripLog> logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs("01", "001", "TS1001");
        assertEquals("-33.9249", logs.get(1).Latitude);
        assertEquals("18.4241", logs.get(1).Longitude);
    }
}
