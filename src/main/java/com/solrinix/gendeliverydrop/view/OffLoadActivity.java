/*
 * Guides a driver through offloading a delivery document and records the result on the device.
 * onCreate reads the trip and document from the intent extras, then a wizard driven by the Step
 * field chains dialogs: an offer to take photos, the recipient's signature, the driver's
 * signature, then recipient name, drop-off mileage and comments, which are written into the form
 * fields. Photos are taken in TakePhotosActivity, and its result resumes the wizard; each saved
 * signature becomes a trip image plus a SIGN log row, written on a background thread. Save
 * validates the form, writes the document line as status 9 with a log row, flags the trip head for
 * upload and returns OFFLOAD true to the caller, while leaving returns OFFLOAD false.
 */
package com.solrinix.gendeliverydrop.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class OffLoadActivity extends MyAppActivity {

    /**
     * Trip head that signatures and the upload flag are written to; it comes from the TRIP extra
     * or is read from the local DB for the document.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * Document line being offloaded; it is null when no DOCUMENT extra was passed, which ends the
     * wizard after the signatures and makes Save report an error.
     */
    private DeliveryTripDetl CurrentTripItem;
    /**
     * Form fields that the wizard's text prompts fill and that SaveTripItem reads: comments,
     * recipient name and drop-off mileage.
     */
    private TextInputEditText txtComments,txtAuthUser,txtKM;

    private LOCAL_SESSION session;
    /**
     * Set to this activity in onCreate before anything else uses it; dialogs, the session reload
     * and finish all go through it.
     */
    private MyAppActivity curActivity = null;
    /**
     * Wizard position read by StartWizard: 0 photos, 1 recipient signature, 2 driver signature, 3
     * name, 4 mileage, 5 comments, 6 finished. -1 means the user left the wizard, so dismiss
     * listeners stop chaining prompts.
     */
    private int Step = 0;

    /**
     * Used by the back button and by system back. It returns RESULT_OK with Status "0" but OFFLOAD
     * false, so the caller can tell leaving apart from a saved offload, which sends OFFLOAD true.
     */
    void Out()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("Status","0");
        returnIntent.putExtra("OFFLOAD",false);
        setResult(Activity.RESULT_OK, returnIntent);
        curActivity.finish();
    }

    /**
     * DOCUMENT and TRIP are each optional and leave the field null when absent; without TRIP the
     * document's trip head is read from the local DB. The global session is reloaded when the
     * profile or its primary DB name is missing. This needs session already set, which onCreate
     * does first.
     */
    void DB_INI()
    {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            if(bundle.containsKey("DOCUMENT"))
                CurrentTripItem = (DeliveryTripDetl) bundle.get("DOCUMENT");
            if(bundle.containsKey("TRIP"))
                CurrentTrip = (DeliveryTrip) bundle.get("TRIP");
        }

        if(GLOBAL_SESSION.CurrentProfile==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME==null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
        {
            // Uses curActivity and session, so onCreate must assign both before it calls DB_INI.
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
        }
        if(CurrentTrip == null && CurrentTripItem != null)
            CurrentTrip = GLOBAL_SESSION.myDB.getDELTripSheetHead(CurrentTripItem.CO,CurrentTripItem.BRANCH,CurrentTripItem.SHEETNO);
    }
    void loadHeader_Controls()
    {
        TextView lblTitle = findViewById(R.id.txtHeader);
        // The header shows the document number, or the trip sheet number when only a trip was
        // passed, or just the label when neither was passed.
        if(CurrentTripItem == null)
            lblTitle.setText(Html.fromHtml("Document: #"+(CurrentTrip == null ? "":CurrentTrip.SHEETNO)));
        else
            lblTitle.setText(Html.fromHtml("Document: #"+CurrentTripItem.DOCNO));
        Button btnDone = findViewById(R.id.btnDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Save"));

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());


        // The "OFFLOAD" argument becomes the ACTION of the log row that SaveTripItem writes.
        btnDone.setOnClickListener(v -> {
            SaveTripItem("OFFLOAD");
        });

    }
    void loadMain_Controls()
    {
        txtComments = findViewById(R.id.txtNotes);
        txtAuthUser = findViewById(R.id.txtAuthUser);
        txtKM= findViewById(R.id.txtKM);
        Button btnTakePhotos = findViewById(R.id.btnTakePhotos);
        Button btnDriverSignature = findViewById(R.id.btnDriverSignature);
        Button btnClientSignature = findViewById(R.id.btnClientSignature);
        // These manual actions first set Step to -1 so that no pending prompt chains on. A saved
        // signature still sets Step past its own step and resumes the wizard from there, and a
        // photo result carrying PHOTOS restarts it at the recipient signature.
        btnTakePhotos.setOnClickListener(v -> { Step=-1; TakePhotos();});
        btnDriverSignature.setOnClickListener(v -> { Step=-1; SignDocument("DRIVER");});
        btnClientSignature.setOnClickListener(v -> {Step=-1; SignDocument("CLIENT");});
        // Runs last, after the fields are bound, because the first prompt opens at once and the
        // text steps write into these fields.
        StartWizard();
    }

    /**
     * Prompts for the part of the offload that Step has reached; at 6 (done) and -1 (left by the
     * user) nothing more is asked. Name, mileage and comments serve only a document's save, so
     * without a document the wizard ends after the signatures.
     */
    void StartWizard()
    {
        if (CurrentTripItem == null && Step > 2) return;
        switch (Step)
        {
            case 0: PromptPhotos(); break;
            case 1: PromptSignature("CLIENT"); break;
            case 2: PromptSignature("DRIVER"); break;
            case 3: AskForClientName(); break;
            case 4: AskForDropKM(); break;
            case 5: Comment(); break;
            default: break;
        }
    }

    /**
     * Step 0 prompt. No moves to step 1, and the dismiss listener then continues the wizard. Yes
     * keeps Step at 0, so its dismissal does not continue, and the wizard resumes only when the
     * photo screen returns with PHOTOS. Close stops the wizard.
     */
    void PromptPhotos()
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView lblTitle = dialog.findViewById(R.id.title);
        TextView lblMessage = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {Step=-1; dialog.dismiss();});
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {if(Step>-1) {Step=1;} dialog.dismiss();});
        btnYes.setOnClickListener(v -> {
            try {
                if(Step>-1){Step=0;} TakePhotos();
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        btnNo.setText("[NO]");
        btnYes.setText("[YES]");
        lblTitle.setText(Html.fromHtml("Photos"));
        lblMessage.setText(Html.fromHtml("Do You Want To <b>Take Photos</b>?"));
        // The wizard continues only when Step is above 0. A dismissal that leaves Step at 0, as
        // after Yes, waits for the photo result instead of reopening this prompt.
        dialog.setOnDismissListener(dialog12 -> { if(Step>0) StartWizard();});
        dialog.show();
    }
    /**
     * Prompt for steps 1 and 2. No skips to the next step: the recipient prompt (Step 1) moves to
     * 2 and the driver prompt (Step 2) moves to 3.
     */
    void PromptSignature(String signer)
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_query);
        TextView lblTitle = dialog.findViewById(R.id.title);
        TextView lblMessage = dialog.findViewById(R.id.message);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {  Step=-1;dialog.dismiss();});
        Button btnYes = dialog.findViewById(R.id.btnYes);
        Button btnNo = dialog.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {
            if(Step>-1) { if (signer.equalsIgnoreCase("DRIVER")) Step = 3; else Step = 2;}
            dialog.dismiss();
        });
        btnYes.setOnClickListener(v -> {
            try {
                // Step is set to -1 before the signature dialog opens, so this prompt's own
                // dismiss listener, which fires afterwards, does not restart the wizard; the
                // signature dialog's save sets the next step instead.
                Step=-1;
                SignDocument(signer);
            } catch (Exception e) {
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
        });
        btnNo.setText("[NO]");
        btnYes.setText("[YES]");
        if(signer.equalsIgnoreCase("DRIVER"))
        {
            lblTitle.setText(Html.fromHtml("Driver"));
            lblMessage.setText(Html.fromHtml("Do You Want <b>Driver</b> To <b>Sign</b>, On The App?"));
        }else
        {
            lblTitle.setText(Html.fromHtml("Recipient"));
            lblMessage.setText(Html.fromHtml("Do You Want <b>Recipient</b> To <b>Sign</b>, On The App?"));
        }
        // Any dismissal that keeps Step at 0 or above calls StartWizard, so a dismissal that
        // changes nothing reopens this same prompt.
        dialog.setOnDismissListener(dialog1 -> {
            if(Step>-1) StartWizard();
        });
        dialog.show();
    }

    /**
     * ACTION "DELIVER" and the comment go to the photo screen; its result arrives in
     * launchActivity's callback.
     */
    void TakePhotos()
    {
        Intent cIntent = new Intent(curActivity, TakePhotosActivity.class);
        cIntent.putExtra("DOCUMENT", CurrentTripItem );
        cIntent.putExtra("TRIP", CurrentTrip );
        cIntent.putExtra("ACTION", "DELIVER" );
        cIntent.putExtra("ACTION_COMMENT", "Offloading Photos" );
        launchActivity.launch(cIntent);
    }
    /**
     * Saves the drawn signature as a new PNG image row in a fresh group, plus a SIGN log row, and
     * flags the trip for upload. CurrentTrip must be set (DB_INI reads it for a document passed
     * alone), otherwise the save reports E-0006. The document is optional.
     */
    void SignDocument(String signer)
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_signature);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        TextView lblTitle = dialog.findViewById(R.id.lblTitle);
        Button btnSave = dialog.findViewById(R.id.btnYes);
        SignaturePad SigPad = dialog.findViewById(R.id.signature_view);
        if(signer.equalsIgnoreCase("DRIVER"))
            lblTitle.setText("Driver's Signature");
        else
            lblTitle.setText("Recipient's Signature");
        // Closing stops the wizard: when the dismiss listener fires, Step -1 falls to
        // StartWizard's default case.
        btnClose.setOnClickListener(v -> {Step=-1; dialog.dismiss();});
        btnSave.setOnClickListener(v -> {
            try {
                // Step is advanced before the save, so a successful save's dismissal continues
                // with the step after this signer: after the recipient comes 2 (the driver
                // prompt), after the driver comes 3 (the recipient name). If the save fails, the
                // dialog stays open with Step already advanced.
                if(signer.equalsIgnoreCase("DRIVER")) Step=3; else Step=2;
                Bitmap signatureBitmap = SigPad.getSignatureBitmap();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 0 is ignored and the signature keeps
                // full detail.
                signatureBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                final byte[] imageBytes = byteArrayOutputStream.toByteArray();
                // The image is encoded on the UI thread, and only the DB work runs on the io
                // scheduler below; results come back on the main thread so that views can be
                // updated.
                StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        String SignTitle;if(signer.equalsIgnoreCase("DRIVER"))
                                SignTitle = "Driver's Signature";
                        else
                            SignTitle = "Recipient's Signature";

                        publishStatus("Saving...");
                        Date currentDateTime = new Date();
                        //save image data
                        List<DeliveryTripImage> tripImages = new ArrayList<>();
                        int LastLine = GLOBAL_SESSION.myDB.getLastImageLine(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO);
                        int CurG = GLOBAL_SESSION.myDB.getLastImageGroup(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO)+1;
                        int CurrentLine = LastLine + 1;
                        DeliveryTripImage image = new DeliveryTripImage();
                        image.CO = CurrentTrip.CO;
                        image.BRANCH = CurrentTrip.BRANCH;
                        image.SHEETNO = CurrentTrip.SHEETNO;
                        // Without a document, the image is tied only to the trip.
                        if(CurrentTripItem!=null) {
                            image.TXTP = CurrentTripItem.TXTP;
                            image.DOCNO = CurrentTripItem.DOCNO;
                            image.DISPATCHNO = CurrentTripItem.DISPATCHNO;
                        }
                        image.GROUP = String.valueOf(CurG);
                        image.NOTES = SignTitle;
                        image.ImageType = ".PNG";
                        image.STATUS = "0";
                        image.LINENO = CurrentLine;
                        image.ImageData = imageBytes;
                        tripImages.add(image);

                        //DeliveryTripLog
                        DeliveryTripLog TripLog = new DeliveryTripLog();
                        TripLog.CO = CurrentTrip.CO;
                        TripLog.BRANCH = CurrentTrip.BRANCH;
                        TripLog.SHEETNO = CurrentTrip.SHEETNO;
                        if(CurrentTripItem!=null) {
                            TripLog.TXTP = CurrentTripItem.TXTP;
                            TripLog.TXTP_DESC = CurrentTripItem.TXTP_DESC;
                            TripLog.DOCNO = CurrentTripItem.DOCNO;
                            TripLog.DISPATCHNO = CurrentTripItem.DISPATCHNO;
                        }
                        TripLog.LOGDATE = Utils.dateFormat.format(currentDateTime);
                        TripLog.LOGTIME = Utils.timeFormat.format(currentDateTime);
                        TripLog.LOGUSER = session.USERCODE;
                        TripLog.ACTION = "SIGN";
                        TripLog.COMMENT = SignTitle;
                        TripLog.ACTIONVALUE = String.valueOf(CurG);
                        TripLog.Longitude = GLOBAL_SESSION.LONGITUDE;
                        TripLog.Latitude = GLOBAL_SESSION.LATITUDE;

                        //Save Images
                        if (GLOBAL_SESSION.myDB.createDeliveryTripImages(tripImages)) {
                            //Save log
                            if (GLOBAL_SESSION.myDB.updateDeliveryTripLog(TripLog)) {
                                // The upload flag is set only after both the image write and the
                                // log write succeed; if the log fails after the images were saved,
                                // E-1 is reported with the images already stored.
                                CurrentTrip.NEEDS_UPLOAD = "Y";
                                GLOBAL_SESSION.myDB.updateDELTripSheetHead(CurrentTrip);
                                result.put(0, "0");
                                result.put(1, "Trip Images Saved");
                            } else {
                                result.put(0, "E-1");
                                result.put(1, "Failed To Save Trip Log locally");
                            }

                        } else {
                            result.put(0, "E-01");
                            result.put(1, "Failed To Save Images To Local DB");
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                    }
                    return result;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull SparseArray<String> userMap) {
                                StatusView(false, "");
                                try{
                                    btnSave.setVisibility(View.VISIBLE);
                                    String StatusCode = Utils.Number_Map_String(userMap,0);
                                    String StatusMessage = Utils.Number_Map_String(userMap,1);
                                    // Status "0" closes the dialog, which triggers the wizard
                                    // continuation; any other or empty code shows the message and
                                    // leaves the dialog open for another try.
                                    if(!StatusCode.isEmpty()) {
                                        if (StatusCode.equalsIgnoreCase("0")) {
                                            dialog.dismiss();
                                        } else ErrorDialog(StatusMessage);
                                    } else ErrorDialog(StatusMessage);
                                }catch (Exception e)
                                {
                                    ErrorDialog(e.getMessage());
                                }
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                ErrorDialog(e.getMessage());
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } catch (Exception e) {
                ErrorDialog(e.getMessage());
            }
        });
        // Unlike the prompts, this listener always calls StartWizard; StartWizard itself does
        // nothing for Step -1.
        dialog.setOnDismissListener(dialog1 -> StartWizard());
        dialog.show();
    }
    /**
     * Step 3, reached only with a document, because StartWizard returns for any Step above 2
     * without one. The message shows the type description, or the type code when the description
     * is empty.
     */
    void AskForClientName()
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_notes);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        TextView lblMessage = dialog.findViewById(R.id.message);
        TextInputEditText txtNote = dialog.findViewById(R.id.txtNotes);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmit);
        lblMessage.setText(Html.fromHtml("Type <b>" + (CurrentTripItem.TXTP_DESC.isEmpty() ? CurrentTripItem.TXTP : CurrentTripItem.TXTP_DESC)+"</b><br>Number <b>#"+CurrentTripItem.DOCNO+"</b><br><b>Enter Recipient's Name:<b/>"));
        btnClose.setOnClickListener(v -> {Step=-1; dialog.dismiss();});

        txtNote.setMaxLines(1);
        txtNote.setHint("Enter Recipient's Name");
        txtNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtNote.setSingleLine(true);

        // Submit copies the text into the form field as typed, even when empty, and advances to
        // step 4; validation waits until Save.
        btnSubmit.setOnClickListener(v -> {
            txtAuthUser.setText(Objects.requireNonNull(txtNote.getText()).toString());
            Step=4;
            dialog.dismiss();
        });
        // A dismissal by any route other than submit or close keeps Step at 3 and reopens this
        // prompt.
        dialog.setOnDismissListener(dialog1 -> StartWizard());
        dialog.setOnShowListener(dialog12 -> txtNote.requestFocus());
        dialog.show();
    }
    /**
     * Step 4 works like the name prompt; the mileage is stored here as text and is converted to a
     * number only on Save.
     */
    void AskForDropKM()
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_notes);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        TextView lblMessage = dialog.findViewById(R.id.message);
        TextInputEditText txtNote = dialog.findViewById(R.id.txtNotes);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmit);
        lblMessage.setText(Html.fromHtml("Type <b>" + (CurrentTripItem.TXTP_DESC.isEmpty() ? CurrentTripItem.TXTP : CurrentTripItem.TXTP_DESC)+"</b><br>Number <b>#"+CurrentTripItem.DOCNO+"</b><br><b>Enter Drop-Off Mileage :<b/>"));
        btnClose.setOnClickListener(v -> {Step=-1; dialog.dismiss();});

        txtNote.setMaxLines(1);
        txtNote.setHint("Enter Drop-Off Mileage" );
        txtNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtNote.setSingleLine(true);

        btnSubmit.setOnClickListener(v -> {
            txtKM.setText(Objects.requireNonNull(txtNote.getText()).toString());
            Step=5;
            dialog.dismiss();
        });
        dialog.setOnDismissListener(dialog1 -> StartWizard());
        dialog.setOnShowListener(dialog12 -> txtNote.requestFocus());
        dialog.show();
    }
    /**
     * Step 5, the last prompt, accepts up to ten lines; submit sets Step to 6, where StartWizard
     * stops and the user saves from the form.
     */
    void Comment()
    {
        BoldDialog dialog = new BoldDialog(curActivity, Gravity.CENTER);
        dialog.setContentView(R.layout.dialog_notes);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        TextView lblMessage = dialog.findViewById(R.id.message);
        TextInputEditText txtNote = dialog.findViewById(R.id.txtNotes);
        Button btnSubmit = dialog.findViewById(R.id.btnSubmit);
        lblMessage.setText(Html.fromHtml("Type <b>" + (CurrentTripItem.TXTP_DESC.isEmpty() ? CurrentTripItem.TXTP : CurrentTripItem.TXTP_DESC)+"</b><br>Number <b>#"+CurrentTripItem.DOCNO+"</b><br><b>Enter Comments:<b/>"));
        btnClose.setOnClickListener(v -> {Step=-1; dialog.dismiss();});

        txtNote.setMaxLines(10);
        txtNote.setHint("Enter Comments" );
        txtNote.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtNote.setSingleLine(false);

        btnSubmit.setOnClickListener(v -> {
            txtComments.setText(Objects.requireNonNull(txtNote.getText()).toString());
            Step=6;
            dialog.dismiss();
        });

        dialog.setOnDismissListener(dialog1 -> StartWizard());
        dialog.setOnShowListener(dialog12 -> txtNote.requestFocus());
        dialog.show();
    }
    /**
     * Without a document there is nothing to offload, and an error is shown. The form values are
     * copied into the item before validation, so a rejected save still leaves them on the
     * in-memory item.
     */
    void SaveTripItem(String action)
    {
        if(CurrentTripItem == null)
        {
            ErrorDialog("Document Does Not Exists!");
            return;
        }
        CurrentTripItem.RecipientName = Objects.requireNonNull(txtAuthUser.getText()).toString();
        CurrentTripItem.COMMENT = Objects.requireNonNull(txtComments.getText()).toString();
        // The mileage is converted through Utils.String2Int, and only a value above 0 passes the
        // check below.
        CurrentTripItem.DropOffKM = Utils.String2Int(Objects.requireNonNull(txtKM.getText()).toString());
        // An empty comment becomes "Document Delivered!", so from here the line and its log row
        // carry text.
        CurrentTripItem.COMMENT = CurrentTripItem.COMMENT.isEmpty() ? "Document Delivered!" : CurrentTripItem.COMMENT;

        if(!CurrentTripItem.RecipientName.isEmpty())
        {
            if(CurrentTripItem.DropOffKM > 0)
            {
                // Status "9" and the recipient date and time are set before the background save,
                // and they stay on the item even if the save fails.
                CurrentTripItem.STATUS = "9";
                Date currentDateTime = new Date();
                CurrentTripItem.RecipientDate = Utils.dateFormat.format(currentDateTime);
                CurrentTripItem.RecipientTime = Utils.timeFormat.format(currentDateTime);

                StatusView(true,"Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> result = new SparseArray<>();
                    try {
                        publishStatus("Saving...");
                        // The writes run in order: line, then log, then trip head. Each later
                        // write runs only if the one before it succeeded, and an earlier write is
                        // not undone when a later one fails. Example: a saved line whose log write
                        // fails gives E-1 "Failed To Save Trip Line Log locally".
                        if( GLOBAL_SESSION.myDB.updateDeliveryTripDetl(CurrentTripItem))
                        {
                            DeliveryTripLog TripLog = new DeliveryTripLog();
                            TripLog.CO = CurrentTripItem.CO;
                            TripLog.BRANCH = CurrentTripItem.BRANCH;
                            TripLog.SHEETNO = CurrentTripItem.SHEETNO;
                            TripLog.TXTP = CurrentTripItem.TXTP;
                            TripLog.TXTP_DESC = CurrentTripItem.TXTP_DESC;
                            TripLog.DOCNO = CurrentTripItem.DOCNO;

                            TripLog.COMMENT = CurrentTripItem.COMMENT;
                            TripLog.LOGDATE = Utils.dateFormat.format(currentDateTime);
                            TripLog.LOGTIME = Utils.timeFormat.format(currentDateTime);
                            TripLog.LOGUSER = session.USERCODE;
                            // The action is the caller's label, "OFFLOAD" from the Save button;
                            // ACTIONVALUE stays empty, unlike the signature log, which stores the
                            // image group.
                            TripLog.ACTION = action;
                            TripLog.ACTIONVALUE = "";
                            TripLog.Longitude = GLOBAL_SESSION.LONGITUDE;
                            TripLog.Latitude = GLOBAL_SESSION.LATITUDE;
                            TripLog.DISPATCHNO = CurrentTripItem.DISPATCHNO;

                            if(GLOBAL_SESSION.myDB.updateDeliveryTripLog(TripLog))
                            {
                                CurrentTrip.NEEDS_UPLOAD = "Y";
                                GLOBAL_SESSION.myDB.updateDELTripSheetHead(CurrentTrip);
                                result.put(0, "0");
                                result.put(1, "Trip Line Saved");
                            }
                            else
                            {
                                result.put(0, "E-1");
                                result.put(1, "Failed To Save Trip Line Log locally");
                            }
                        }
                        else
                        {
                            result.put(0, "E-1");
                            result.put(1, "Failed To Save Trip Line locally");
                        }
                    } catch (Exception e) {
                        e.fillInStackTrace();
                        result.put(0, "E-0006");
                        result.put(1, e.getMessage());
                    }
                    return result;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<SparseArray<String>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) { }
                            @Override
                            public void onNext(@NonNull SparseArray<String> userMap) {
                                StatusView(false,"");
                                try{
                                    String StatusCode = Utils.Number_Map_String(userMap,0);
                                    String StatusMessage = Utils.Number_Map_String(userMap,1);
                                    if(!StatusCode.isEmpty()) {
                                        if (StatusCode.equalsIgnoreCase("0")) {
                                            // Success returns OFFLOAD true and closes the
                                            // activity; an error keeps it open with the form
                                            // values intact.
                                            Intent returnIntent = new Intent();
                                            returnIntent.putExtra("Status","0");
                                            returnIntent.putExtra("OFFLOAD",true);
                                            setResult(Activity.RESULT_OK, returnIntent);
                                            curActivity.finish();
                                        } else ErrorDialog(StatusMessage);
                                    } else ErrorDialog(StatusMessage);
                                }catch (Exception e)
                                {ErrorDialog(e.getMessage()); }
                            }
                            @Override
                            public void onError(@NonNull Throwable e) {  ErrorDialog(e.getMessage()); }
                            @Override
                            public void onComplete() { }
                        });
            }else
            {
                // Mileage is checked only after the recipient name passes, so one Save reports at
                // most one missing field.
                ErrorDialog("Drop-Off Mileage Is Required!");
                txtKM.setError("Drop-Off Mileage Is Required!");
                txtKM.requestFocus();
            }
        }else
        {
            ErrorDialog("Recipient Name Is Required!");
            txtAuthUser.setError("Recipient Name Is Required!");
            txtAuthUser.requestFocus();
        }
    }

    /**
     * The launcher is registered as a field initializer, so it exists before the activity starts,
     * which AndroidX requires of registerForActivityResult.
     */
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>()
                    {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            session = new LOCAL_SESSION(curActivity);
                            if (result.getResultCode() == Activity.RESULT_OK)
                            {
                                Intent data = result.getData();
                                String CurrentStatus = "",CurrentMessage = "";
                                if (data != null) {
                                    Bundle myBundle = data.getExtras();
                                    if (myBundle != null) {
                                        if (myBundle.containsKey("Status"))
                                            CurrentStatus = myBundle.getString("Status");
                                        if (myBundle.containsKey("Message"))
                                            CurrentMessage = myBundle.getString("Message");
                                        // MSG is read after Message, so when both are present MSG
                                        // wins.
                                        if (myBundle.containsKey("MSG"))
                                            CurrentMessage = myBundle.getString("MSG");

                                    }
                                    // Lower-casing lets an "X" status match case "x"; results
                                    // other than RESULT_OK, and results without data, are ignored.
                                    CurrentStatus = Objects.requireNonNull(CurrentStatus).toLowerCase();

                                    switch(CurrentStatus)
                                    {
                                        case "1":
                                            if(!Objects.requireNonNull(CurrentMessage).isEmpty())
                                            {
                                                ErrorDialog(CurrentMessage);
                                            }
                                            break;
                                        case "0":
                                            if(!Objects.requireNonNull(CurrentMessage).isEmpty())
                                            {
                                                SuccessDialog(CurrentMessage);
                                            }
                                            // Only a result marked PHOTOS resumes the wizard, at
                                            // the recipient signature, whatever step was current;
                                            // other successful results just show their message.
                                            if(myBundle != null && myBundle.containsKey("PHOTOS")) {
                                                Step = 1;
                                                StartWizard();
                                            }
                                            break;
                                        // "x" closes this activity as well, without setting a
                                        // result of its own.
                                        case "x":
                                            curActivity.finish();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    });

    // --------------------------------------------------------------------
    // Activity life cycle
    // --------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_off_load);
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Order matters here: DB_INI uses curActivity and session, the header needs the trip
            // and document that DB_INI loads, and loadMain_Controls opens the first wizard prompt,
            // so it runs last.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadMain_Controls();
        }catch (Exception e)
        {
            e.fillInStackTrace();
            // A failure during setup only shows a toast; the activity stays open with whatever was
            // initialised before the failure.
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStatus_Controls();
    }

    @Override
    public void onBackPressed() { Out(); }
}
