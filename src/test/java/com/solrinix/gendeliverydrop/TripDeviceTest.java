/*
 * Drives a downloaded trip sheet on the device: listing documents by status, opening each
 * document's screens, the offload wizard, photo capture, paged logs and images, and comments and
 * status changes. Every test opens sheet TS1001 through the base class, which downloads it from
 * the local server, then clicks cards and dialogs. It checks both the screens and the local rows
 * for company 01 and branch 001. Device writes are expected to set the sheet head's NEEDS_UPLOAD
 * to Y. The helpers below act on the latest dialog, so each click must come after the dialog it
 * targets has opened.
 */
package com.solrinix.gendeliverydrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendeliverydrop.view.OffLoadActivity;
import com.solrinix.gendeliverydrop.view.TakePhotosActivity;
import com.solrinix.gendeliverydrop.view.TripImagesActivity;
import com.solrinix.gendeliverydrop.view.TripLogsActivity;
import com.solrinix.gendeliverydrop.view.TripSheetActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Working a downloaded trip on the device. */
public class TripDeviceTest extends AppTestBase {

    /**
     * Returns the most recently created dialog whether or not it is still showing; callers rely on
     * the step before having opened the one they mean.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    /**
     * The local lines of the test sheet, in the order the database returns them; index 0 is the
     * first card's document.
     */
    private static List<DeliveryTripDetl> localLines() {
        return GLOBAL_SESSION.myDB.getDeliveryTripDetl("01", "001", "TS1001");
    }

    private static List<DeliveryTripLog> localLogs() {
        return GLOBAL_SESSION.myDB.getDeliveryTripLogs("01", "001", "TS1001");
    }

    /**
     * Reads the head's upload flag; this throws NullPointerException if the head row is absent, as
     * after a reset.
     */
    private static String needsUpload() {
        return GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "TS1001").NEEDS_UPLOAD;
    }

    @Test
    public void theSheetListsDocumentsByStatus() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        // The default filter lists both seeded documents, paints the top bar green and shows the
        // first number with a leading #.
        assertEquals(2, lines(sheet));
        assertEquals(sheet.getColor(R.color.colorGreen), ((ColorDrawable) sheet.findViewById(R.id.pageTop).getBackground()).getColor());
        assertEquals("#IN10001", ((TextView) card(sheet, 0).findViewById(R.id.lblDocNo)).getText().toString());

        Spinner status = sheet.findViewById(R.id.spStatus);
        // Position 5 of the status spinner is the item whose stripped code is "9"; no seeded
        // document has that status, so the list empties and the empty form shows a message naming
        // delivered invoices.
        status.setSelection(5);
        waitFor("the delivered documents", () -> lines(sheet) == 0);
        assertEquals("9", com.solrinix.genesis_core.control.Utils.StripCode(status.getSelectedItem().toString()));
        assertEquals("No Delivered Invoice(s)", ((TextView) sheet.findViewById(R.id.txtEmpty)).getText().toString());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.EmptyForm).getVisibility());
    }

    @Test
    public void eachDocumentOpensItsScreensAndTheMenuTheTripsOnes() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        // Card buttons start screens for a result: Logs passes the document as the serializable
        // DOCUMENT extra, Complete starts the offload screen, and Transition opens a dialog titled
        // with the document number.
        card(sheet, 0).findViewById(R.id.btnLogs).performClick();
        assertEquals("IN10001", ((DeliveryTripDetl) shadowOf(sheet).getNextStartedActivityForResult().intent.getSerializableExtra("DOCUMENT")).DOCNO);
        card(sheet, 0).findViewById(R.id.btnComplete).performClick();
        assertEquals(OffLoadActivity.class.getName(), shadowOf(sheet).getNextStartedActivityForResult().intent.getComponent().getClassName());
        card(sheet, 1).findViewById(R.id.btnTransition).performClick();
        assertEquals("#IN10002", dialogText(R.id.lblTitle));
        dialog().findViewById(R.id.btnTakePhotos).performClick();
        assertEquals(TakePhotosActivity.class.getName(), shadowOf(sheet).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // The sheet's Done button opens a trip-level dialog titled with the sheet number; its Logs
        // button starts the logs screen with no DOCUMENT extra, so it covers the whole trip.
        sheet.findViewById(R.id.btnDone).performClick();
        assertEquals("TS1001", dialogText(R.id.lblTitle));
        dialog().findViewById(R.id.btnLogs).performClick();
        Intent logs = shadowOf(sheet).getNextStartedActivityForResult().intent;
        assertEquals(TripLogsActivity.class.getName(), logs.getComponent().getClassName());
        assertTrue(!logs.hasExtra("DOCUMENT"));

        // Back asks first; the dialog's No button, labelled [EXIT], finishes the sheet with Status
        // "x".
        sheet.onBackPressed();
        assertTrue("the back key asks before closing", !sheet.isFinishing());
        assertEquals("[EXIT]", dialogText(R.id.btnNo));
        dialog().findViewById(R.id.btnNo).performClick();
        assertTrue(sheet.isFinishing());
        assertEquals("x", shadowOf(sheet).getResultIntent().getStringExtra("Status"));
    }

    /**
     * Clicks a button on the latest dialog, then runs one idle pass of the main looper, since
     * waitFor idles once before testing a condition that is always true; the next prompt is then
     * the latest dialog.
     */
    private static void answer(int button) {
        dialog().findViewById(button).performClick();
        waitFor("the next prompt", () -> true);
    }

    /**
     * Types into the latest dialog's notes field and submits it, so the text is saved before the
     * following prompt opens.
     */
    private static void type(String text) {
        ((TextInputEditText) dialog().findViewById(R.id.txtNotes)).setText(text);
        answer(R.id.btnSubmit);
    }

    @Test
    public void theOffloadWizardPromptsInOrderAndDeliversTheDocument() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        card(sheet, 0).findViewById(R.id.btnComplete).performClick();
        OffLoadActivity offload = launched(sheet, OffLoadActivity.class);
        // The wizard's prompts arrive as dialogs in a fixed order, so collecting their titles lets
        // one assertion check the whole sequence: photos, a yes/no prompt and a signature pad each
        // for recipient and driver, then three text prompts.
        List<String> prompts = new ArrayList<>();

        prompts.add(dialogText(R.id.title));
        answer(R.id.btnYes);
        // Yes on the photos prompt starts the photo screen for a result with ACTION_COMMENT
        // "Offloading Photos"; the fake answer reports PHOTOS true, which moves the wizard on.
        Intent photos = shadowOf(offload).getNextStartedActivityForResult().intent;
        assertEquals("Offloading Photos", photos.getStringExtra("ACTION_COMMENT"));
        shadowOf(offload).receiveResult(photos, Activity.RESULT_OK, new Intent().putExtra("Status", "0").putExtra("PHOTOS", true));
        for (int signer = 0; signer < 2; signer++) {
            prompts.add(dialogText(R.id.title));
            answer(R.id.btnYes);
            // The pad is held before its button is clicked so the wait checks that this dialog,
            // and not a later one, has closed.
            Dialog pad = dialog();
            prompts.add(dialogText(R.id.lblTitle));
            answer(R.id.btnYes);
            waitFor("the signature", () -> !pad.isShowing());
        }
        for (String value : new String[]{"Gate Guard", "152", "All good"}) {
            // The greedy (?s) pattern removes everything up to the last "Enter " across line
            // breaks, so a message ending "Enter Comments:" leaves "Comments:".
            prompts.add(dialogText(R.id.message).replaceAll("(?s).*Enter ", ""));
            type(value);
        }
        assertEquals(List.of("Photos", "Recipient", "Recipient's Signature", "Driver", "Driver's Signature",
                "Recipient's Name:", "Drop-Off Mileage :", "Comments:"), prompts);

        // Done finishes the screen with OFFLOAD true and saves the first line as status 9 with the
        // typed name, the mileage 152 as an int and the comment.
        offload.findViewById(R.id.btnDone).performClick();
        waitFor("the save", offload::isFinishing);
        assertTrue(shadowOf(offload).getResultIntent().getBooleanExtra("OFFLOAD", false));
        DeliveryTripDetl line = localLines().get(0);
        assertEquals("9", line.STATUS);
        assertEquals("Gate Guard", line.RecipientName);
        assertEquals(152, line.DropOffKM);
        assertEquals("All good", line.COMMENT);
        // Each log is reduced to "ACTION IMAGES", e.g. a signature row with one image gives "SIGN
        // 1", while the offload row itself has none.
        List<String> actions = new ArrayList<>();
        for (DeliveryTripLog log : localLogs()) {
            actions.add(log.ACTION + " " + log.IMAGES);
        }
        assertEquals(List.of("PHOTOS 1", "SIGN 1", "SIGN 1", "OFFLOAD 0"), actions);
        // Two image rows are expected for the invoice, and the second is the driver's signature at
        // line number 3.
        List<DeliveryTripImage> images = GLOBAL_SESSION.myDB.getDeliveryTripImages("01", "001", "TS1001", "INV", "IN10001", 1, 0);
        assertEquals(2, images.size());
        assertEquals("Driver's Signature", images.get(1).NOTES);
        assertEquals(3, images.get(1).LINENO);
        assertEquals("Y", needsUpload());
    }

    @Test
    public void offloadTakesTheDocumentsTripAndNeedsADocumentToSave() throws Exception {
        openTrip("TS1001");
        // One base intent is copied twice so each offload screen gets a single extra: TRIP alone
        // first, then DOCUMENT alone.
        Intent request = new Intent(app, OffLoadActivity.class);
        OffLoadActivity tripOnly = Robolectric.buildActivity(OffLoadActivity.class,
                new Intent(request).putExtra("TRIP", GLOBAL_SESSION.myDB.getDELTripSheetHead("01", "001", "TS1001"))).setup().get();
        // With only a trip, three No answers end the wizard after the signature prompts, and Done
        // is refused because no document is set.
        for (int prompt = 0; prompt < 3; prompt++) {
            answer(R.id.btnNo);
        }
        assertTrue("without a document the wizard ends after the signatures", !dialog().isShowing());
        tripOnly.findViewById(R.id.btnDone).performClick();
        assertEquals("Document Does Not Exists!", messageShown());

        // With only a document, closing the first prompt and filling name and mileage directly is
        // enough; the wait ends on finishing or on a message, and no message may appear.
        OffLoadActivity documentOnly = Robolectric.buildActivity(OffLoadActivity.class, new Intent(request).putExtra("DOCUMENT", localLines().get(0))).setup().get();
        dialog().findViewById(R.id.btnClose).performClick();
        ((TextInputEditText) documentOnly.findViewById(R.id.txtAuthUser)).setText("Gate Guard");
        ((TextInputEditText) documentOnly.findViewById(R.id.txtKM)).setText("152");
        documentOnly.findViewById(R.id.btnDone).performClick();
        waitFor("the save", () -> documentOnly.isFinishing() || messageShown() != null);
        assertEquals(null, messageShown());
        assertEquals("Y", needsUpload());
    }

    @Test
    public void offloadNeedsTheRecipientsNameAndAMileageAboveZero() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        card(sheet, 0).findViewById(R.id.btnComplete).performClick();
        OffLoadActivity offload = launched(sheet, OffLoadActivity.class);
        // Closing the first prompt leaves the form; Done checks the name first, then the mileage,
        // where "0" counts as missing, so the line keeps status 0 and the screen stays open.
        dialog().findViewById(R.id.btnClose).performClick();
        offload.findViewById(R.id.btnDone).performClick();
        assertEquals("Recipient Name Is Required!", messageShown());
        ((TextInputEditText) offload.findViewById(R.id.txtAuthUser)).setText("Gate Guard");
        ((TextInputEditText) offload.findViewById(R.id.txtKM)).setText("0");
        offload.findViewById(R.id.btnDone).performClick();
        assertEquals("Drop-Off Mileage Is Required!", messageShown());
        assertEquals("0", localLines().get(0).STATUS);
        assertTrue(!offload.isFinishing());
    }

    @Test
    public void photosAreSavedAsANewGroupWithOneLog() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        card(sheet, 0).findViewById(R.id.btnTransition).performClick();
        dialog().findViewById(R.id.btnTakePhotos).performClick();
        TakePhotosActivity photos = launched(sheet, TakePhotosActivity.class);
        // Capture starts the camera for a result; the fake answer puts an 8x8 bitmap in the "data"
        // extra, which the grid shows as one record.
        dialog().findViewById(R.id.btnCapture).performClick();
        Intent camera = shadowOf(photos).getNextStartedActivityForResult().intent;
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(1, ((GridView) photos.findViewById(R.id.lstRecords)).getAdapter().getCount());
        photos.findViewById(R.id.btnAdd).performClick();
        dialog().findViewById(R.id.btnSelect).performClick();
        Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
        // The picked URI is registered with the shadow content resolver to return PNG bytes so the
        // screen can read it; the EXTRA_LOCAL_ONLY extra checks that extras on the answer do not
        // stop the photo from being kept.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked).putExtra(Intent.EXTRA_LOCAL_ONLY, true));
        assertEquals("a picked photo with extras is kept", 2, ((GridView) photos.findViewById(R.id.lstRecords)).getAdapter().getCount());

        // Done asks for a note, then saves one PHOTOS log whose ACTIONVALUE and IMAGES both count
        // the two photos, and finishes with PHOTOS true.
        photos.findViewById(R.id.btnDone).performClick();
        type("Boxes at the door");
        waitFor("the save", photos::isFinishing);
        assertTrue(shadowOf(photos).getResultIntent().getBooleanExtra("PHOTOS", false));
        DeliveryTripLog log = localLogs().get(1);
        assertEquals("PHOTOS", log.ACTION);
        assertEquals("Boxes at the door", log.COMMENT);
        assertEquals("2", log.ACTIONVALUE);
        assertEquals(2, log.IMAGES);
        assertEquals("Y", needsUpload());
    }

    @Test
    public void savingNoPhotosAsksForPhotos() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        sheet.findViewById(R.id.btnDone).performClick();
        dialog().findViewById(R.id.btnTakePhotos).performClick();
        TakePhotosActivity photos = launched(sheet, TakePhotosActivity.class);
        // Closing the first dialog skips capture, so Done with no photos and an empty note is
        // refused with a message.
        dialog().findViewById(R.id.btnClose).performClick();
        photos.findViewById(R.id.btnDone).performClick();
        type("");
        assertEquals("Please Add Photos!", messageShown());
    }

    @Test
    public void logsAndImagesPageTwelveAtATime() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        List<DeliveryTripImage> images = new ArrayList<>();
        // Thirteen logs with distinct times and thirteen images with line numbers from 2 upward go
        // straight into the local database, enough to need a second page at twelve rows per page.
        for (int i = 0; i < 13; i++) {
            DeliveryTripLog log = new DeliveryTripLog();
            log.CO = "01"; log.BRANCH = "001"; log.SHEETNO = "TS1001"; log.ACTION = "COMMENT"; log.LOGTIME = "10:00:" + (10 + i);
            GLOBAL_SESSION.myDB.updateDeliveryTripLog(log);
            DeliveryTripImage image = new DeliveryTripImage();
            image.CO = "01"; image.BRANCH = "001"; image.SHEETNO = "TS1001"; image.GROUP = "1"; image.LINENO = 2 + i; image.ImageType = ".PNG";
            images.add(image);
        }
        GLOBAL_SESSION.myDB.createDeliveryTripImages(images);
        sheet.findViewById(R.id.btnDone).performClick();
        dialog().findViewById(R.id.btnLogs).performClick();
        TripLogsActivity logs = launched(sheet, TripLogsActivity.class);
        // lines gives -1 until an adapter is set, so waiting for a value of at least 0 waits for
        // the first load.
        waitFor("the logs", () -> lines(logs) >= 0);
        assertEquals(12, lines(logs));
        // The footer shows current/total pages; the pager's second child, labelled 2, loads the
        // remaining two rows and moves the footer to 2/2.
        assertEquals("1/2", ((TextView) logs.findViewById(R.id.txtFooter)).getText().toString());
        LinearLayout pager = logs.findViewById(R.id.pagePager);
        assertEquals("2", ((TextView) pager.getChildAt(1)).getText().toString());
        pager.getChildAt(1).performClick();
        waitFor("page 2", () -> lines(logs) == 2);
        assertEquals("2/2", ((TextView) logs.findViewById(R.id.txtFooter)).getText().toString());

        pager.getChildAt(0).performClick();
        waitFor("page 1", () -> lines(logs) == 12);
        // Back on page 1 the first card shows an Images button and the second hides it; the button
        // opens the images grid, also paged at twelve with footer 1/2.
        View first = card(logs, 0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.btnImages).getVisibility());
        assertEquals(View.GONE, card(logs, 1).findViewById(R.id.btnImages).getVisibility());
        first.findViewById(R.id.btnImages).performClick();
        TripImagesActivity grid = launched(logs, TripImagesActivity.class);
        GridView list = grid.findViewById(R.id.lstRecords);
        waitFor("the images", () -> list.getAdapter() != null);
        assertEquals(12, list.getAdapter().getCount());
        assertEquals("1/2", ((TextView) grid.findViewById(R.id.txtFooter)).getText().toString());
    }

    @Test
    public void commentsAndStatusChangesAreLoggedAndFlagTheTrip() throws Exception {
        TripSheetActivity sheet = openTrip("TS1001");
        // A comment on the second document writes a COMMENT log carrying that document's dispatch
        // number 5001 and sets the upload flag.
        card(sheet, 1).findViewById(R.id.btnTransition).performClick();
        dialog().findViewById(R.id.btnAddComment).performClick();
        type("Call on arrival");
        waitFor("the comment", () -> "Trip Comment Saved".equals(messageShown()));
        DeliveryTripLog comment = localLogs().get(1);
        assertEquals("COMMENT", comment.ACTION);
        assertEquals("Call on arrival", comment.COMMENT);
        assertEquals(5001, comment.DISPATCHNO);
        assertEquals("Y", needsUpload());

        card(sheet, 1).findViewById(R.id.btnTransition).performClick();
        // Change Status with spinner position 3 and a comment sets the second line's status to "3"
        // and adds a STATUS log. The card leaves the current filter, so one card remains, and the
        // top bar turns red.
        dialog().findViewById(R.id.btnChangeStatus).performClick();
        ((Spinner) dialog().findViewById(R.id.spStatus)).setSelection(3);
        ((TextInputEditText) dialog().findViewById(R.id.txtComments)).setText("Shop closed");
        dialog().findViewById(R.id.btnSubmit).performClick();
        waitFor("the status", () -> localLogs().size() == 3 && lines(sheet) == 1);
        assertEquals("3", localLines().get(1).STATUS);
        assertEquals("STATUS Shop closed", localLogs().get(2).ACTION + " " + localLogs().get(2).COMMENT);
        assertEquals(sheet.getColor(R.color.colorRed), ((ColorDrawable) sheet.findViewById(R.id.pageTop).getBackground()).getColor());
    }
}
