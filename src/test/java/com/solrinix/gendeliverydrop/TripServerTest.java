/*
 * Drives the trip screens end to end under Robolectric: the main menu opens the trip list, the
 * picked trip is downloaded into the local database and its sheet opened, document details page
 * through the server's lines, and ending a trip uploads it. Each test starts from a base-class
 * helper (menu, pickTrip, openTrip) and waits on background work with waitFor. It then checks the
 * screens, LOCAL_SESSION, the local database GLOBAL_SESSION.myDB and the server through
 * GLOBAL_SESSION.connection. The failure test runs python3 to break the server's sqlite file, so
 * python3 must be on the path.
 */
package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solrinix.gendeliverydrop.view.DocDetailsActivity;
import com.solrinix.gendeliverydrop.view.TripSheetActivity;
import com.solrinix.gendeliverydrop.view.TripsActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Trips from the server, their download, the documents' details and the upload. */
public class TripServerTest extends AppTestBase {

    @Test
    public void newTripListsOpenTripsAndDownloadsThePickedOne() throws Exception {
        MainActivity main = menu("DRV01", "drop01");
        main.findViewById(R.id.btnNewTrip).performClick();
        // The trip list is started for a result, so the test builds it from that same intent and
        // later hands its result back to main by hand.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        TripsActivity trips = Robolectric.buildActivity(TripsActivity.class, request).setup().get();
        ListView list = trips.findViewById(R.id.lstTrips);
        // The list fills in the background, so the adapter is read only once it is set; two open
        // trips are expected, the first labelled from "#TS1001".
        waitFor("the trips", () -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("#TS1001"));
        // Picking a row finishes the list with RESULT_OK, and its result intent carries the
        // choice.
        shadowOf(list).performItemClick(0);
        assertTrue(trips.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trips).getResultCode());

        // receiveResult replays the list's answer to main, which starts the download; the sheet is
        // only started after that, hence the wait.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(trips).getResultIntent());
        waitFor("the trip sheet", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(TripSheetActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // After the download TS1001 is the current trip, and its 2 lines, 1 log and 1 image (with
        // its bytes) are stored locally under company "01" and branch "001".
        assertEquals("TS1001", new LOCAL_SESSION(main).CURRENT_DOCNO);
        assertEquals(2, GLOBAL_SESSION.myDB.getDeliveryTripDetl("01", "001", "TS1001").size());
        assertEquals(1, GLOBAL_SESSION.myDB.getDeliveryTripLogs("01", "001", "TS1001").size());
        List<DeliveryTripImage> images = GLOBAL_SESSION.myDB.getDeliveryTripImages("01", "001", "TS1001");
        assertEquals(1, images.size());
        assertTrue("the image's bytes were downloaded", images.get(0).ImageData.length > 0);
    }

    @Test
    public void aTripWithNoLinesIsRefused() throws Exception {
        MainActivity main = pickTrip("TS1002");
        waitFor("the answer", () -> messageShown() != null);
        // A trip with no lines is refused with this message and never becomes current, so
        // CURRENT_DOCNO stays empty.
        assertEquals("Sorry, No Documents Found On The Trip", messageShown());
        assertEquals("", new LOCAL_SESSION(main).CURRENT_DOCNO);
    }

    @Test
    public void anOpenTripReopensItsSheetAtStart() throws Exception {
        // With TS1001 left current, a fresh MainActivity restarts its sheet by itself, with no
        // click.
        openTrip("TS1001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the trip sheet", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(TripSheetActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void detailsComeFromTheServerWithItsPages() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        card(sheet, 0).findViewById(R.id.btnDetails).performClick();
        DocDetailsActivity details = launched(sheet, DocDetailsActivity.class);
        // The wait holds until the details' first page has loaded.
        waitFor("the lines", () -> lines(details) >= 0);
        // Card 0's document has 12 lines shown 10 per page: 10 here, footer "1/2", and one
        // numbered pager entry per page.
        assertEquals(10, lines(details));
        assertEquals("1/2", ((TextView) details.findViewById(R.id.txtFooter)).getText().toString());
        LinearLayout pager = details.findViewById(R.id.pagePager);
        assertEquals("1", ((TextView) pager.getChildAt(0)).getText().toString());
        assertEquals("2", ((TextView) pager.getChildAt(1)).getText().toString());
        // The second pager entry loads page 2, which holds the remaining 2 of the 12 lines.
        pager.getChildAt(1).performClick();
        waitFor("page 2", () -> lines(details) == 2);
        assertEquals("2/2", ((TextView) details.findViewById(R.id.txtFooter)).getText().toString());

        card(sheet, 1).findViewById(R.id.btnDetails).performClick();
        DocDetailsActivity dispatch = launched(sheet, DocDetailsActivity.class);
        waitFor("the dispatch lines", () -> lines(dispatch) >= 0);
        // Card 1 is a dispatch whose 2 lines fit on one page.
        assertEquals(2, lines(dispatch));
    }

    /**
     * Done only opens a dialog; the upload starts from the End Trip button in that dialog.
     */
    private void endTrip(TripSheetActivity sheet) {
        sheet.findViewById(R.id.btnDone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnEndTrip).performClick();
    }

    @Test
    public void endTripUploadsTheTripAndClosesTheSheet() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        // The first line is edited and a second log added locally, so the upload must carry local
        // changes: status "9", comment and recipient name.
        DeliveryTripDetl line = GLOBAL_SESSION.myDB.getDeliveryTripDetl("01", "001", "TS1001").get(0);
        line.STATUS = "9";
        line.COMMENT = "Left at the gate";
        line.RecipientName = "Gate Guard";
        GLOBAL_SESSION.myDB.updateDeliveryTripDetl(line);
        DeliveryTripLog log = new DeliveryTripLog();
        log.CO = "01"; log.BRANCH = "001"; log.SHEETNO = "TS1001"; log.TXTP = "INV"; log.DOCNO = "IN10001";
        log.LOGDATE = "2026-12-17"; log.LOGTIME = "10:00:00"; log.LOGUSER = "DRV01"; log.ACTION = "OFFLOAD"; log.COMMENT = "It's done";
        GLOBAL_SESSION.myDB.updateDeliveryTripLog(log);

        endTrip(sheet);
        waitFor("the upload", sheet::isFinishing);
        // On success the sheet finishes with Status "0" and the current trip is cleared.
        assertEquals("0", shadowOf(sheet).getResultIntent().getStringExtra("Status"));
        assertEquals("", new LOCAL_SESSION(sheet).CURRENT_DOCNO);

        // On the server the first line has the local edits and the second keeps "0"; the 2 logs
        // are the downloaded one plus the added one; the trip header's status becomes "5".
        List<DeliveryTripDetl> lines = GLOBAL_SESSION.connection.GetDeliveryTripDetls("TS1001");
        assertEquals("9", lines.get(0).STATUS);
        assertEquals("Left at the gate", lines.get(0).COMMENT);
        assertEquals("Gate Guard", lines.get(0).RecipientName);
        assertEquals("0", lines.get(1).STATUS);
        List<DeliveryTripLog> logs = GLOBAL_SESSION.connection.GetDeliveryTripLogs("TS1001");
        assertEquals(2, logs.size());
        assertEquals("It's done", logs.get(1).COMMENT);
        assertEquals(1, GLOBAL_SESSION.connection.GetDeliveryTripImages("TS1001").size());
        assertEquals("5", GLOBAL_SESSION.connection.GetDeliveryTrip("", "TS1001").STATUS);
    }

    @Test
    public void aFailedUploadReportsItsErrorAndChangesNothing() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        DeliveryTripDetl line = GLOBAL_SESSION.myDB.getDeliveryTripDetl("01", "001", "TS1001").get(0);
        line.STATUS = "9";
        GLOBAL_SESSION.myDB.updateDeliveryTripDetl(line);
        // Dropping DELTripSheetLog in the server's sqlite file makes the upload fail partway; the
        // exit code is checked so the test stops here if python3 fails.
        assertEquals(0, new ProcessBuilder("python3", "-c", "import sqlite3, sys; sqlite3.connect(sys.argv[1]).execute('DROP TABLE DELTripSheetLog')",
                serverDb.getPath()).start().waitFor());

        endTrip(sheet);
        waitFor("the error", () -> messageShown() != null);
        // The error shows as "Trip Not Saved: " plus the sqlite message.
        assertTrue(messageShown().startsWith("Trip Not Saved: no such table"));
        // After the failure the sheet stays open and TS1001 stays current; the server's line and
        // trip still read "0", so the line written before the failure was not kept.
        assertFalse(sheet.isFinishing());
        assertEquals("TS1001", new LOCAL_SESSION(sheet).CURRENT_DOCNO);
        assertEquals("0", GLOBAL_SESSION.connection.GetDeliveryTripDetls("TS1001").get(0).STATUS);
        assertNotNull(GLOBAL_SESSION.connection.GetDeliveryTrip("", "TS1001"));
        assertEquals("0", GLOBAL_SESSION.connection.GetDeliveryTrip("", "TS1001").STATUS);
    }
}
