/*
 * Tests the local GenesisDB directly, with a database named "TEST" opened before each test. Small
 * builders make lines, logs and images under company "01" and branch "001". The tests cover
 * replace-or-insert by keys, status filters, paging with PAGE_NUM and TOTAL_PAGES set as side
 * effects, image counts carried on logs, and the last image line and group.
 */
package com.solrinix.genesis_core.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local database's rules that the trip screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class GenesisDBTest {

    /**
     * PAGE_NUM and TOTAL_PAGES are fields on this object, set by the paged queries, so they are
     * read right after the call.
     */
    private GenesisDB db;

    @Before
    public void open() {
        db = new GenesisDB(RuntimeEnvironment.getApplication(), "TEST");
    }

    /**
     * Every line is on sheet TS1 with type INV; only the document number and status vary.
     */
    private static DeliveryTripDetl line(String docNo, String status) {
        DeliveryTripDetl line = new DeliveryTripDetl();
        line.CO = "01"; line.BRANCH = "001"; line.SHEETNO = "TS1"; line.TXTP = "INV"; line.DOCNO = docNo; line.STATUS = status;
        return line;
    }

    private static DeliveryTripLog log(String docNo, int dispatchNo, String group, String time) {
        DeliveryTripLog log = new DeliveryTripLog();
        // A log with no document number gets an empty type as well; ACTIONVALUE carries the image
        // group as text.
        log.CO = "01"; log.BRANCH = "001"; log.SHEETNO = "TS1"; log.DOCNO = docNo; log.TXTP = docNo.isEmpty() ? "" : "INV";
        log.DISPATCHNO = dispatchNo; log.ACTIONVALUE = group; log.LOGTIME = time; log.ACTION = "PHOTOS";
        return log;
    }

    private static DeliveryTripImage image(String sheetNo, String group, int lineNo) {
        DeliveryTripImage image = new DeliveryTripImage();
        // The two-byte payload lets the tests check that image bytes come back.
        image.CO = "01"; image.BRANCH = "001"; image.SHEETNO = sheetNo; image.GROUP = group; image.LINENO = lineNo; image.ImageData = new byte[]{1, 2};
        return image;
    }

    @Test
    public void updateChangesTheRowWithTheSameKeysOrInsertsOne() {
        // The second call for D1 replaces the first row instead of adding one, so D2 makes 2 rows
        // with D1 at "9"; an identical log stored twice also stays 1 row.
        assertTrue(db.updateDeliveryTripDetl(line("D1", "0")));
        assertTrue(db.updateDeliveryTripDetl(line("D1", "9")));
        assertTrue(db.updateDeliveryTripDetl(line("D2", "0")));
        List<DeliveryTripDetl> lines = db.getDeliveryTripDetl("01", "001", "TS1");
        assertEquals(2, lines.size());
        assertEquals("9", lines.get(0).STATUS);
        assertTrue(db.updateDeliveryTripLog(log("D1", 0, "", "10:00:00")));
        assertTrue(db.updateDeliveryTripLog(log("D1", 0, "", "10:00:00")));
        assertEquals(1, db.getDeliveryTripLogs("01", "001", "TS1").size());
    }

    @Test
    public void linesAreFilteredByTheirStatusCodes() {
        db.createDeliveryTripDetl(List.of(line("D1", "0"), line("D2", "9"), line("D3", "3")));
        // A line matches if its status is any code in the array; here page 1 with size 0.
        assertEquals("D2", db.getDeliveryTripDetl("01", "001", "TS1", new String[]{"9"}, 1, 0).get(0).DOCNO);
        assertEquals(2, db.getDeliveryTripDetl("01", "001", "TS1", new String[]{"0", "3"}, 1, 0).size());
        assertEquals(0, db.getDeliveryTripDetl("01", "001", "TS2", new String[]{"0"}, 1, 0).size());
    }

    @Test
    public void pagedQueriesSetThePageAndThePagesCount() {
        List<DeliveryTripLog> logs = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            logs.add(log("", 0, "", String.valueOf(i)));
        }
        db.createDeliveryTripLog(logs);
        // 25 logs at 12 per page: 12 + 12 + 1, so page 3 holds only the 25th (LOGTIME "24") and
        // there are 3 pages.
        List<DeliveryTripLog> page = db.getDeliveryTripLogs("01", "001", "TS1", 0, 3, 12);
        assertEquals(1, page.size());
        assertEquals("24", page.get(0).LOGTIME);
        assertEquals(3, db.PAGE_NUM);
        assertEquals(3, db.TOTAL_PAGES);
        // Empty type and document number do not filter, so page 2 is a full 12.
        assertEquals(12, db.getDeliveryTripLogs("01", "001", "TS1", "", "", 2, 12).size());
        // Page size 0 returns all 25 rows and sets TOTAL_PAGES to 0.
        assertEquals(25, db.getDeliveryTripLogs("01", "001", "TS1", 0, 1, 0).size());
        assertEquals(0, db.TOTAL_PAGES);
    }

    @Test
    public void logsCarryTheCountOfTheirGroupsImagesAndFilterByDocumentOrDispatch() {
        // Group "1" of TS1 has 2 images and group "2" has 1; TS2's group "1" image must not count,
        // so the logs read 2, 1 and 0.
        db.createDeliveryTripImages(List.of(image("TS1", "1", 1), image("TS1", "1", 2), image("TS1", "2", 3), image("TS2", "1", 1)));
        db.createDeliveryTripLog(List.of(log("", 0, "1", "1"), log("D1", 0, "2", "2"), log("D2", 7, "", "3")));
        List<Integer> counts = new ArrayList<>();
        for (DeliveryTripLog log : db.getDeliveryTripLogs("01", "001", "TS1")) {
            counts.add(log.IMAGES);
        }
        assertEquals(List.of(2, 1, 0), counts);
        // One overload filters logs by type and document number, the other by dispatch number 7.
        assertEquals("D1", db.getDeliveryTripLogs("01", "001", "TS1", "INV", "D1", 1, 12).get(0).DOCNO);
        assertEquals("D2", db.getDeliveryTripLogs("01", "001", "TS1", 7, 1, 12).get(0).DOCNO);
        assertEquals(2, db.getDeliveryTripImages("01", "001", "TS1", "", "", "1", 1, 12).size());
        assertEquals(2, db.getDeliveryTripImages("01", "001", "TS1", "", "", "1", 1, 12).get(0).ImageData.length);
    }

    @Test
    public void lastImageLineAndGroupStartAtZeroAndGroupsCompareAsNumbers() {
        assertEquals(0, db.getLastImageLine("01", "001", "TS1"));
        assertEquals(0, db.getLastImageGroup("01", "001", "TS1"));
        db.createDeliveryTripImages(List.of(image("TS1", "2", 4), image("TS1", "10", 5), image("TS2", "30", 9)));
        assertEquals(5, db.getLastImageLine("01", "001", "TS1"));
        assertEquals(10, db.getLastImageGroup("01", "001", "TS1"));
        // A fresh database has no type record for "INV".
        assertNull(db.getTXTp("INV"));
    }
}
