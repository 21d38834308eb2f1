/*
 * Shows the invoice lines of one delivery trip sheet, lets the user act on each line, and finally
 * uploads the whole trip to the server. onCreate resolves the trip from the launching intent and
 * builds the header, empty-state and list controls; loadMain_Controls ends in SetupPage, which
 * loads parameters and the trip header on an IO thread and then calls RefreshMethod to query the
 * lines for the status chosen in spStatus. Line and menu actions open dialogs or child activities
 * through launchActivity, whose result callback can add lines and refresh. Local edits set
 * CurrentTrip.NEEDS_UPLOAD to "Y", and SaveToServer sends one upsert batch of header, lines and
 * logs together with the trip images, finishing the activity on success. SetupPage and every save
 * task report back in a SparseArray whose key 0 holds a status code, where "0" means success, and
 * key 1 holds a message.
 */
package com.solrinix.gendeliverydrop.view;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.gendeliverydrop.view.widget.RecyclerTripItemsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBDISPHDR;
import com.solrinix.genesis_core.model.DEBDISPINV;
import com.solrinix.genesis_core.model.DOCHeader;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.model.PostFileObject;
import com.solrinix.genesis_core.model.SysTxTp;
import com.solrinix.genesis_core.view.BoldDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Every database and network call runs inside Observable.fromCallable on Schedulers.io(), and
 * results are handled on the main thread, so view updates only happen in onNext or onError.
 * CurrentTrip is the single piece of state shared by the screen, the save tasks and the child
 * activities it launches.
 */
public class TripSheetActivity extends MyAppActivity {
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, intents and
     * preferences; it is null before onCreate runs.
     */
    private MyAppActivity curActivity = null;
    /**
     * Built in onCreate and built again in the activity-result callback before anything reads it;
     * USERCODE, APP_ID and CURRENT_DOCNO are read from it.
     */
    private LOCAL_SESSION session ;
    private View pageTop;
    /**
     * Replaced by a new adapter on every successful refresh, so it always wraps the most recently
     * loaded list.
     */
    private RecyclerTripItemsAdapter objAdapter;
    /**
     * The trip being shown. It comes from the "TRIP" intent extra or is loaded in SetupPage. While
     * it is null, RefreshMethod shows nothing. The save tasks change NEEDS_UPLOAD and STATUS on it
     * in place, and it is passed as the "TRIP" extra to every child activity.
     */
    private DeliveryTrip CurrentTrip;
    private RecyclerView listDoc;
    TextView txtFooter;
    private View EmptyView;
    private TextView MessageEmpty;
    private TextView txtHeader;
    /**
     * Status filter for the list. Utils.StripCode turns the selected item's text into the code
     * used in the query, and Utils.StripDescription turns it into the label used in the empty
     * message.
     */
    private Spinner spStatus;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Exit dialog used by both the header back button and the system back key. "[EXIT]" leaves
     * without uploading, and "[Save And Close]" starts SaveToServer. SaveToServer finishes the
     * activity itself only when the server replies with status "0"; on any other reply the
     * activity stays open.
     */
    void Out(){
        BoldDialog objDlg = new BoldDialog(curActivity, Gravity.CENTER);
        objDlg.setContentView(R.layout.dialog_query);
        TextView mTitle = objDlg.findViewById(R.id.title) ;
        TextView mMessage = objDlg.findViewById(R.id.message) ;
        ImageButton img = objDlg.findViewById(R.id.btnClose);
        img.setOnClickListener(v -> objDlg.dismiss());
        Button btnYes = objDlg.findViewById(R.id.btnYes);
        Button btnNo = objDlg.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(v -> {
            objDlg.dismiss();
            // Status "x" tells the caller that the trip was left without saving, as distinct from
            // the "0" that SaveToServer returns after an upload.
            Intent returnIntent  = new Intent();
            returnIntent.putExtra("Status","x");
            setResult(Activity.RESULT_OK,returnIntent);
            curActivity.finish();
        });
        btnYes.setOnClickListener(v -> {
            // SaveToServer only starts an asynchronous task, so this catch sees only errors raised
            // while starting it; server failures appear later through ErrorDialog. The dialog is
            // dismissed whether or not the start succeeded.
            try {
                SaveToServer();
            }catch (Exception ex){
                Toast.makeText(curActivity,"Button Close: "+ex.getMessage(),Toast.LENGTH_LONG).show();
            }
            objDlg.dismiss();
        });
        btnNo.setText("[EXIT]");
        btnYes.setText("[Save And Close]");
        mTitle.setText(Html.fromHtml("Closing"));
        mMessage.setText(Html.fromHtml("Select Closing Method:"));
        objDlg.show();
    }
    /**
     * Must run after session is created, because it reads session.APP_ID and session.USERCODE, and
     * before loadHeader_Controls, which prints CurrentTrip.SHEETNO.
     */
    void DB_INI(){
        Bundle extras = getIntent().getExtras();
        // When the extra is absent, CurrentTrip stays null and SetupPage resolves the trip later
        // from the local database or the server.
        if ((extras != null) && (extras.containsKey("TRIP"))) {
            CurrentTrip =(DeliveryTrip) extras.get("TRIP");
        }
        // Static GLOBAL_SESSION fields are empty when this activity is the first to run in a new
        // process, so the profile and local parameters are loaded again before any database
        // access.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }
    void loadFooter_Controls(){
        txtFooter = findViewById(R.id.txtFooter);
    }

    /**
     * Wires the header bar: the back button opens the exit dialog and the "Menu" button opens the
     * trip menu.
     */
    void loadHeader_Controls(){
        pageTop = findViewById(R.id.pageTop);
        txtHeader = findViewById(R.id.txtHeader);
        // Before the trip is known, the header reads "Trip: #" with no number; RefreshMethod
        // rewrites it once CurrentTrip is loaded.
        txtHeader.setText(Html.fromHtml("Trip: #"+((CurrentTrip == null?"":CurrentTrip.SHEETNO))));
        Button btnDone = findViewById(R.id.btnDone);
        btnDone.setVisibility(View.VISIBLE);
        btnDone.setText(Utils.fromHtml("Menu"));
        // Context.getColor(int) exists only from API 23 (M), so older devices fall back to
        // Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btnDone.setTextColor(getColor(R.color.colorBlack));
        } else {
            btnDone.setTextColor(getResources().getColor(R.color.colorBlack));
        }
        btnDone.setBackground(getDrawable(R.drawable.button_white));
        btnDone.setCompoundDrawablesWithIntrinsicBounds(null,null,getDrawable(R.drawable.icons8_squared_menu_30px),null);
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> Out());
        btnDone.setOnClickListener(v -> Menu());
    }
    /**
     * Finds the empty-state panel that ShowRecords swaps with the list, and loads its image from
     * GLOBAL_SESSION.Full_IMAGE_URL_360.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }
    /**
     * Toggles between the list and the empty panel: true shows the list and hides the panel, false
     * does the reverse. Msg is HTML and must not be null; an empty Msg becomes "No Record
     * Found!!". The message is set on every call, even when the panel is hidden.
     */
    private void ShowRecords(boolean visible,String Msg){
        MessageEmpty.setText(Html.fromHtml(Msg.isEmpty()?"No Record Found!!":Msg));
        if(visible){
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
        else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after loadHeader_Controls and loadEmpty_Controls, because the SetupPage call at its
     * end leads into RefreshMethod, which uses pageTop, txtHeader, MessageEmpty and EmptyView.
     */
    void loadMain_Controls(){
        spStatus=findViewById(R.id.spStatus);
        listDoc = findViewById(R.id.lstEvents);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());
        // The swipe spinner is stopped at once because RefreshMethod shows its own status view
        // while it loads.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod();
        });
        // Choosing a different status reloads the list, since the status code is read from this
        // spinner on every refresh.
        spStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                RefreshMethod();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Runs last so that listDoc, spStatus and swipeRefreshLayout already exist when the loaded
        // trip triggers RefreshMethod.
        SetupPage();
    }
    /**
     * Trip-level menu. Photos and logs are opened with a null record, so the child activities
     * receive only the "TRIP" extra and no document. "End trip" starts the same upload as "[Save
     * And Close]".
     */
    void Menu(){
        BoldDialog objDlg = new BoldDialog(curActivity, Gravity.CENTER);
        objDlg.setContentView(R.layout.dialog_trip_menu);
        ImageButton img = objDlg.findViewById(R.id.btnClose);
        TextView lblTitle = objDlg.findViewById(R.id.lblTitle);
        Button btnEndTrip=objDlg.findViewById(R.id.btnEndTrip);
        Button btnTakePhotos=objDlg.findViewById(R.id.btnTakePhotos);
        Button btnLogs=objDlg.findViewById(R.id.btnLogs);
        img.setOnClickListener(v -> objDlg.dismiss());
        lblTitle.setText(CurrentTrip == null ? "" : CurrentTrip.SHEETNO);
        btnEndTrip.setOnClickListener(v ->{
            SaveToServer();
            objDlg.dismiss();
        });
        btnTakePhotos.setOnClickListener(v ->{
            TakePhotos_Document(null);
            objDlg.dismiss();
        });
        btnLogs.setOnClickListener(v ->{
            TripLogs_Document(null);
            objDlg.dismiss();
        });
        objDlg.show();
    }


    /**
     * The order of setup matters. The layout must be set before any findViewById, curActivity and
     * session before DB_INI, DB_INI before the header that shows the sheet number, and the header
     * and empty controls before loadMain_Controls. Any exception during setup only shows a toast,
     * so the activity can stay open partly initialised.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_sheet);
        try {
            Binding(SplashActivity.class);
            // Runs the screen without the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
            curActivity = this;
            session=new LOCAL_SESSION(curActivity);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        }catch (Exception ex){
            ex.fillInStackTrace();
            Toast.makeText(this,"Window Error: "+ex.getMessage(),Toast.LENGTH_LONG).show();
        }

    }
    @Override
    protected void onResume() {
        super.onResume();
        loadStatus_Controls();
    }
    /**
     * Routes the system back key to the same exit dialog as the header back button, so leaving
     * always offers the save option.
     */
    @Override
    public void onBackPressed() {
        Out();
    }
    /**
     * Resolves the trip in the background. First it loads the local parameters, and their result
     * becomes the status carrier. The trip is looked up in the local database by company, branch
     * and session.CURRENT_DOCNO, and then on the server with the same number if the local lookup
     * finds nothing. On the main thread, status "0" leads to RefreshMethod; any other status, or
     * an empty one, shows an error whose close callback calls Out.
     */
    private void SetupPage(){
        StatusView(true, "Please Wait...");
        Observable.fromCallable(() -> {
            SparseArray<String> vars = new SparseArray<>();
            try {
                publishStatus("Getting Parameters...");
                // vars is replaced by the result of LoadLocalParameters. This block never writes
                // "0" itself, so success depends on that result carrying "0" in key 0 and on the
                // trip being found. For example, a parameter result of {0:"0"} with a trip found
                // reaches RefreshMethod, while a missing trip overwrites key 0 with "E-0006".
                vars = GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);
                publishStatus("Getting Trip Header...");
                // An intent-supplied trip skips both lookups.
                if(CurrentTrip == null ) {
                    CurrentTrip = GLOBAL_SESSION.myDB.getDELTripSheetHead( GLOBAL_SESSION.ACCOUNT_COMPANY, GLOBAL_SESSION.ACCOUNT_BRANCH, session.CURRENT_DOCNO);
                    if( CurrentTrip == null) {
                        CurrentTrip = GLOBAL_SESSION.connection.GetDeliveryTrip(GLOBAL_SESSION.APP_VERSION, session.CURRENT_DOCNO);
                    }
                }
                if(CurrentTrip == null){
                    // The preferences file is named by the app_name string. Both CURRENT_DOCNO and
                    // CURRENT_ACTION are blanked when no trip header can be found.
                    SharedPreferences.Editor prefs =getSharedPreferences(curActivity.getResources().getString(R.string.app_name),MODE_PRIVATE).edit();
                    prefs.putString("CURRENT_DOCNO","");
                    prefs.putString("CURRENT_ACTION","");
                    prefs.apply();
                    vars.put(0,"E-0006");
                    vars.put(1,"Failed To Get Header");
                }
            } catch (Exception ex) {
                ex.fillInStackTrace();
                vars.put(0, "E-0006");
                vars.put(1, ex.getMessage());
            }
            return vars;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onNext(SparseArray<String> vars) {
                StatusView(false,  "");
                try {
                    String Status = Utils.Number_Map_String(vars, 0);
                    String Message = Utils.Number_Map_String(vars, 1);
                    // An empty status takes the same error-and-exit path as a non-zero one.
                    if (!Status.isEmpty()) {
                        if (Status.equalsIgnoreCase("0")) {
                            RefreshMethod();
                        } else {
                            ErrorDialog(Message, new MyAppActivity.DialogListenerCallback() {
                                @Override
                                public void onClose() {
                                    Out();
                                }
                                @Override
                                public void onError(Throwable e) {
                                }
                            });
                        }
                    } else {
                        ErrorDialog(Message, new MyAppActivity.DialogListenerCallback() {
                            @Override
                            public void onClose() {
                                Out();
                            }
                            @Override
                            public void onError(Throwable e) {
                            }
                        });
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage(), new MyAppActivity.DialogListenerCallback() {
                        @Override
                        public void onClose() {
                            Out();
                        }
                        @Override
                        public void onError(Throwable e) {
                        }
                    });
                }
            }
            // The callable catches every Exception itself, so this path only sees throwables that
            // the try does not catch.
            @Override
            public void onError(Throwable e) {
                FatalError("EX",e.getMessage());
            }
            @Override
            public void onComplete() {

            }
            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }
    /**
     * Reloads the lines of CurrentTrip for the selected status and rebuilds the list. The header
     * turns green when NEEDS_UPLOAD is non-empty and not "Y" (any case), and red otherwise. For
     * example, "N" gives green, while "" or "y" gives red. NEEDS_UPLOAD must not be null. With no
     * trip, the method only clears the status view and leaves the list as it was.
     */
    private void RefreshMethod(){
        StatusView(true, "Loading Records...");
        if(CurrentTrip != null){
            if(!CurrentTrip.NEEDS_UPLOAD.isEmpty() && !CurrentTrip.NEEDS_UPLOAD.equalsIgnoreCase("Y")) {
                pageTop.setBackground(curActivity.getResources().getDrawable(R.color.colorGreen));
                txtHeader.setTextColor(curActivity.getResources().getColor(R.color.colorWhite));
            }else{
                pageTop.setBackground(curActivity.getResources().getDrawable(R.color.colorRed));
                txtHeader.setTextColor(curActivity.getResources().getColor(R.color.colorWhite));
            }
            txtHeader.setText(Html.fromHtml("Trip: #"+CurrentTrip.SHEETNO));
            // The status code is captured on the main thread, so the background callable only uses
            // this string and never touches the spinner.
            String Status = Utils.StripCode(spStatus.getSelectedItem().toString());
            Observable.fromCallable(() -> {
                List<DeliveryTripDetl> objRecords = new ArrayList<>();
                try{
                    // Lines are filtered by the trip's company, branch and sheet number and by the
                    // single selected status code.
                    objRecords =GLOBAL_SESSION.myDB.getDeliveryTripDetl(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO,new String[]{ Status },1,0);
                }catch (Exception ex){
                    ex.fillInStackTrace();
                    // Rethrowing sends the failure to onError, which shows it in an error dialog.
                    throw ex;
                }
                return objRecords;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<List<DeliveryTripDetl>>() {
                @Override
                public void onNext(List<DeliveryTripDetl> result) {
                    StatusView(false,  "");
                    try{
                        // Every listener below captures this result list, so a position always
                        // indexes the list that was bound in this refresh.
                        objAdapter =new RecyclerTripItemsAdapter(result);
                        listDoc.setAdapter(objAdapter);
                        objAdapter.setOnManipulationListener(new RecyclerTripItemsAdapter.ManipulationListener() {
                            @Override
                            public void onItemView(View view, int position) {
                                DeliveryTripDetl objRecord = result.get(position);
                                try{
                                    // Each action first rejects a null record or one with an empty
                                    // DOCNO. If DOCNO is null, the resulting exception is caught
                                    // and its message is shown instead.
                                    if(objRecord == null || objRecord.DOCNO.isEmpty()){
                                        StatusView(false,  "");
                                        ErrorDialog("Invalid Record!!");
                                    }else{
                                        // Tapping a line opens its trip logs.
                                        TripLogs_Document(objRecord);
                                    }
                                }catch (Exception ex){
                                    StatusView(false,  "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }
                            @Override
                            public void onItemComplete(View view, int position) {
                                DeliveryTripDetl objRecord = result.get(position);
                                try{
                                    if(objRecord == null || objRecord.DOCNO.isEmpty()){
                                        StatusView(false,  "");
                                        ErrorDialog("Invalid Record!!");
                                    }else{
                                        // The complete action opens the off-load screen. Its
                                        // result comes back through launchActivity and triggers a
                                        // refresh when it carries the "OFFLOAD" extra.
                                        OffLoad_Document(objRecord);
                                    }
                                }catch (Exception ex){
                                    StatusView(false,  "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }
                            @Override
                            public void onItemTransition(View view, int position) {
                                DeliveryTripDetl objRecord = result.get(position);
                                try{
                                    if(objRecord == null || objRecord.DOCNO.isEmpty()){
                                        StatusView(false,  "");
                                        ErrorDialog("Invalid Record!!");
                                    }else{
                                        // The transition action offers per-line photos, comment or
                                        // status change.
                                        PromptTransition(objRecord);
                                    }
                                }catch (Exception ex){
                                    StatusView(false,  "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }

                            @Override
                            public void onItemLines(View view, int position) {
                                DeliveryTripDetl objRecord = result.get(position);
                                try{
                                    if(objRecord == null || objRecord.DOCNO.isEmpty()){
                                        StatusView(false,  "");
                                        ErrorDialog("Invalid Record!!");
                                    }else{
                                        // Opens the document's detail lines. Both the line and the
                                        // trip are passed, and the result is handled by
                                        // launchActivity.
                                        launchActivity.launch(new Intent( curActivity,DocDetailsActivity.class).putExtra("DOCUMENT", objRecord).putExtra("TRIP",CurrentTrip));
                                    }
                                }catch (Exception ex){
                                    StatusView(false,  "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }
                        });
                        // An empty result shows the empty panel, naming the selected status
                        // description in bold.
                        ShowRecords(!result.isEmpty(), "No <b>"+ Utils.StripDescription(spStatus.getSelectedItem().toString())+ "</b> Invoice(s)");
                        // This refresh only reads the local database, so any text still held in
                        // the shared connection's ErrorMessage was left there by an earlier server
                        // call; it is shown after the list.
                        if(!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()){
                            ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                        }
                    }catch (Exception ex){
                        // If binding fails, the empty panel is shown with the same message so that
                        // no stale list stays visible.
                        ShowRecords(false, "No <b>"+ Utils.StripDescription(spStatus.getSelectedItem().toString())+ "</b> Invoice(s)");
                        StatusView(false,  "");
                        ErrorDialog(ex.getMessage());
                    }
                }
                @Override
                public void onError(Throwable e) {
                    StatusView(false,  "");
                    ErrorDialog(e.getMessage());
                }
                @Override
                public void onComplete() {
                }
                @Override
                public void onSubscribe(Disposable d) {
                }
            });
        }else{
            StatusView(false,  "");
        }
    }
    /**
     * Builds a new trip line from a document header and attaches it to CurrentTrip's sheet,
     * company and branch with STATUS "0" and a fixed comment. DISPDATE, POSTCODE and IBTNO have no
     * source here and are set to empty, and both FROMBRANCH and TOBRANCH take the document's
     * branch. TXTP_DESC is "" when the transaction type is not found. CurrentTrip must not be
     * null.
     */
    DeliveryTripDetl fromDocument(DOCHeader objDoc){
        SysTxTp objTMP = GLOBAL_SESSION.myDB.getTXTp(objDoc.TXTP);
        DeliveryTripDetl objNew = new DeliveryTripDetl();
        objNew.STATUS="0";
        objNew.COMMENT="Document Added To The Trip";
        objNew.DOCNO= objDoc.DOCNO;
        objNew.TXTP= objDoc.TXTP;
        objNew.SHEETNO= CurrentTrip.SHEETNO;
        objNew.CO= CurrentTrip.CO;
        objNew.BRANCH= CurrentTrip.BRANCH;
        objNew.TXTP_DESC=objTMP!=null?objTMP.TxTpDesc:"";
        objNew.ACCOUNT= objDoc.ACCOUNT;
        objNew.NAME= objDoc.NAME;
        objNew.DISPDATE= "";
        objNew.ADDRESS1= objDoc.ADDRESS1;
        objNew.ADDRESS2= objDoc.ADDRESS2;
        objNew.ADDRESS3= objDoc.ADDRESS3;
        objNew.ADDRESS4= objDoc.ADDRESS4;
        objNew.POSTCODE= "";
        objNew.NOTES= objDoc.NOTES;
        objNew.WH= objDoc.WH;
        objNew.IBTNO= "";
        objNew.FROMBRANCH= objDoc.BRANCH;
        objNew.TOBRANCH= objDoc.BRANCH;
        objNew.DETAILLINES= objDoc.DETAILLINES;
        return objNew;
    }
    /**
     * Same mapping for a dispatch header. It also carries DISPATCHNO, the dispatch date, the
     * postcode and separate from and to branches, and it turns IBTNO into text with
     * String.valueOf. The result is saved locally through SaveTripItem with action "ADDLINE".
     */
    DeliveryTripDetl fromDocument(DEBDISPHDR objDoc){
        SysTxTp objTMP = GLOBAL_SESSION.myDB.getTXTp(objDoc.TXTP);
        DeliveryTripDetl objNew = new DeliveryTripDetl();
        objNew.STATUS="0";
        objNew.COMMENT="Document Added To The Trip";
        objNew.DISPATCHNO = objDoc.DISPATCHNO;
        objNew.DOCNO= objDoc.DOCNO;
        objNew.TXTP= objDoc.TXTP;
        objNew.SHEETNO= CurrentTrip.SHEETNO;
        objNew.CO= CurrentTrip.CO;
        objNew.BRANCH= CurrentTrip.BRANCH;
        objNew.TXTP_DESC=objTMP!=null?objTMP.TxTpDesc:"";
        objNew.ACCOUNT= objDoc.ACCOUNT;
        objNew.NAME= objDoc.NAME;
        objNew.DISPDATE= objDoc.DISPDATE;
        objNew.ADDRESS1= objDoc.ADDRESS1;
        objNew.ADDRESS2= objDoc.ADDRESS2;
        objNew.ADDRESS3= objDoc.ADDRESS3;
        objNew.ADDRESS4= objDoc.ADDRESS4;
        objNew.POSTCODE= objDoc.POSTCODE;
        objNew.NOTES= objDoc.NOTES;
        objNew.WH= objDoc.WH;
        objNew.IBTNO= String.valueOf(objDoc.IBTNO);
        objNew.FROMBRANCH= objDoc.FROMBRANCH;
        objNew.TOBRANCH= objDoc.TOBRANCH;
        objNew.DETAILLINES= objDoc.DETAILLINES;
        return objNew;
    }
    /**
     * Per-line action dialog. Each button starts its action and then closes the dialog, and every
     * action works on the same objRecord instance held in the current list.
     */
    void PromptTransition(DeliveryTripDetl objRecord){
        BoldDialog objDlg = new BoldDialog(curActivity, Gravity.CENTER);
        objDlg.setContentView(R.layout.dialog_transition_option);
        ImageButton img = objDlg.findViewById(R.id.btnClose);
        TextView lblTitle = objDlg.findViewById(R.id.lblTitle);
        Button btnTakePhotos=objDlg.findViewById(R.id.btnTakePhotos);
        Button btnChangeStatus=objDlg.findViewById(R.id.btnChangeStatus);
        Button btnAddComment=objDlg.findViewById(R.id.btnAddComment);
        lblTitle.setText("#"+ objRecord.DOCNO);
        img.setOnClickListener(v -> objDlg.dismiss());
        btnTakePhotos.setOnClickListener(v ->{
            TakePhotos_Document(objRecord);
            objDlg.dismiss();
        });
        btnAddComment.setOnClickListener(v ->{
            AddComment(objRecord);
            objDlg.dismiss();
        });
        btnChangeStatus.setOnClickListener(v ->{
            ChangeStatus(objRecord);
            objDlg.dismiss();
        });
        objDlg.show();
    }
    /**
     * Opens the off-load screen for a valid line, with TYPE "TRANS" and both the document and the
     * trip. A null record or an empty DOCNO shows an error instead.
     */
    void OffLoad_Document(DeliveryTripDetl objNew){
        if( objNew != null && !objNew.DOCNO.isEmpty()) {
            Intent intent = new Intent(curActivity, OffLoadActivity.class);
            intent.putExtra("TYPE", "TRANS");
            intent.putExtra("DOCUMENT", objNew);
            intent.putExtra("TRIP", CurrentTrip);
            launchActivity.launch(intent);
        }else{
            ErrorDialog("Document Does Not Exists!");
        }
    }
    /**
     * With a valid line, photos are taken for that document. Otherwise, as from the trip menu,
     * only the trip is passed. The intent is the same in both branches apart from the "DOCUMENT"
     * extra.
     */
    void TakePhotos_Document(DeliveryTripDetl objNew){
        if( objNew != null && !objNew.DOCNO.isEmpty()) {
            Intent intent = new Intent(curActivity, TakePhotosActivity.class);
            intent.putExtra("TYPE", "TRANS");
            intent.putExtra("DOCUMENT", objNew);
            intent.putExtra("TRIP", CurrentTrip);
            launchActivity.launch(intent);
        }else{
            Intent intent = new Intent(curActivity, TakePhotosActivity.class);
            intent.putExtra("TYPE", "TRANS");
            intent.putExtra("TRIP", CurrentTrip);
            launchActivity.launch(intent);
        }
    }
    /**
     * Same split as TakePhotos_Document: with no valid line, the logs screen receives only the
     * trip.
     */
    void TripLogs_Document(DeliveryTripDetl objNew){
        if( objNew != null && !objNew.DOCNO.isEmpty()) {
            Intent intent = new Intent(curActivity, TripLogsActivity.class);
            intent.putExtra("TYPE", "TRANS");
            intent.putExtra("DOCUMENT", objNew);
            intent.putExtra("TRIP", CurrentTrip);
            launchActivity.launch(intent);
        }else{
            Intent intent = new Intent(curActivity, TripLogsActivity.class);
            intent.putExtra("TYPE", "TRANS");
            intent.putExtra("TRIP", CurrentTrip);
            launchActivity.launch(intent);
        }
    }
    /**
     * Saves a line locally in two steps. The line record is updated first, and then a log entry is
     * added with the given Action, the current date and time, the user and the global coordinates.
     * Only when both writes succeed is the trip flagged NEEDS_UPLOAD "Y" and its header stored, so
     * the next refresh paints the header red. A null record does nothing, not even the status
     * view.
     */
    void  SaveTripItem(DeliveryTripDetl objNew, String Action){
        if(objNew != null){
            StatusView(true, "Please Wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> vars = new SparseArray<>();
                try {
                    publishStatus("Saving...");

                    // One Date is used for both LOGDATE and LOGTIME, so the two fields describe
                    // the same instant.
                    final Date dtCurrent = new Date();
                    boolean bLocally=GLOBAL_SESSION.myDB.updateDeliveryTripDetl(objNew);
                    // The log is written only after the line update succeeds. Each failure stage
                    // reports its own "E-1" message.
                    if(bLocally) {
                        DeliveryTripLog objLog = new DeliveryTripLog();
                        objLog.CO = objNew.CO;
                        objLog.BRANCH = objNew.BRANCH;
                        objLog.SHEETNO = objNew.SHEETNO;
                        objLog.TXTP = objNew.TXTP;
                        objLog.TXTP_DESC = objNew.TXTP_DESC;
                        objLog.DOCNO = objNew.DOCNO;
                        objLog.COMMENT = objNew.COMMENT;
                        objLog.LOGDATE = Utils.dateFormat.format(dtCurrent);
                        objLog.LOGTIME = Utils.timeFormat.format(dtCurrent);
                        objLog.LOGUSER = session.USERCODE;
                        objLog.ACTION = Action;
                        objLog.ACTIONVALUE = "";
                        objLog.Longitude = GLOBAL_SESSION.LONGITUDE;
                        objLog.Latitude = GLOBAL_SESSION.LATITUDE;
                        objLog.DISPATCHNO = objNew.DISPATCHNO;
                        bLocally=GLOBAL_SESSION.myDB.updateDeliveryTripLog(objLog);
                        if(bLocally) {
                            // CurrentTrip is changed here on the IO thread and read again on the
                            // main thread by the RefreshMethod call that onNext makes. The status
                            // reported depends only on the line and log writes.
                            CurrentTrip.NEEDS_UPLOAD="Y";
                            GLOBAL_SESSION.myDB.updateDELTripSheetHead(CurrentTrip);
                            vars.put(0, "0");
                            vars.put(1, "Trip Line Saved");
                        }else{
                            vars.put(0, "E-1");
                            vars.put(1, "Failed To Save Trip Line Log locally");
                        }
                    } else{
                        vars.put(0, "E-1");
                        vars.put(1, "Failed To Save Trip Line locally");
                    }
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    vars.put(0, "E-0006");
                    vars.put(1, ex.getMessage());
                }
                return vars;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onNext(SparseArray<String> vars) {
                    StatusView(false,  "");
                    try {
                        String Status = Utils.Number_Map_String(vars, 0);
                        String Message = Utils.Number_Map_String(vars, 1);
                        if (!Status.isEmpty()) {
                            // On success the list is reloaded from the database, which also
                            // repaints the header colour.
                            if (Status.equalsIgnoreCase("0")) {
                                RefreshMethod();
                            } else {
                                ErrorDialog(Message);
                            }
                        } else {
                            ErrorDialog(Message);
                        }
                    } catch (Exception ex) {
                        ErrorDialog(ex.getMessage());
                    }
                }
                @Override
                public void onError(Throwable e) {
                    ErrorDialog(e.getMessage());
                }
                @Override
                public void onComplete() {

                }
                @Override
                public void onSubscribe(Disposable d) {

                }
            });
        }
    }
    /**
     * Unlike SaveTripItem, this sends the dispatch invoice straight to the server instead of the
     * local database, so NEEDS_UPLOAD is left unchanged. DOCNO is passed both as the first
     * argument and again after TXTP, and the comment text is fixed. The server's SparseArray
     * replaces vars and is read with the same status convention.
     */
    void  SaveTripDispatch(DEBDISPINV objNew, String Action){
        if(objNew != null){
            StatusView(true, "Please Wait...");
            Observable.fromCallable(() -> {
                SparseArray<String> vars = new SparseArray<>();
                try {
                    publishStatus("Saving...");
                    vars = GLOBAL_SESSION.connection.SaveTripDispatch(objNew.DOCNO,
                            Action,
                            "Document Added To The Trip",
                            CurrentTrip.SHEETNO,
                        objNew.TXTP,
                            objNew.DOCNO,
                            objNew.ACCOUNT,
                            objNew.NAME,
                            objNew.NOTES,
                            objNew.ADDRESS1,
                            objNew.ADDRESS2,
                            objNew.ADDRESS3,
                            objNew.ADDRESS4,
                            objNew.POSTCODE
                            );
                } catch (Exception ex) {
                    ex.fillInStackTrace();
                    vars.put(0, "E-0006");
                    vars.put(1, ex.getMessage());
                }
                return vars;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                @Override
                public void onNext(SparseArray<String> vars) {
                    StatusView(false,  "");
                    try {
                        String Status = Utils.Number_Map_String(vars, 0);
                        String Message = Utils.Number_Map_String(vars, 1);
                        if (!Status.isEmpty()) {
                            // Success reloads the list so that the new line appears if the local
                            // records include it.
                            if (Status.equalsIgnoreCase("0")) {
                                RefreshMethod();
                            } else {
                                ErrorDialog(Message);
                            }
                        } else {
                            ErrorDialog(Message);
                        }
                    } catch (Exception ex) {
                        ErrorDialog(ex.getMessage());
                    }
                }
                @Override
                public void onError(Throwable e) {
                    ErrorDialog(e.getMessage());
                }
                @Override
                public void onComplete() {

                }
                @Override
                public void onSubscribe(Disposable d) {

                }
            });
        }
    }

    /**
     * Lets the user pick a new status and a comment for one line. The local spStatus here is the
     * dialog's own spinner, separate from the list filter field. objRecord is changed in place
     * before saving, so if the save fails the shown record keeps the new values until the next
     * refresh reloads it.
     */
    void ChangeStatus(DeliveryTripDetl objRecord){
        BoldDialog objDlg = new BoldDialog(curActivity, Gravity.CENTER);
        objDlg.setContentView(R.layout.dialog_change_status);
        ImageButton img = objDlg.findViewById(R.id.btnClose);
        TextView mMessage = objDlg.findViewById(R.id.message) ;
        Spinner spStatus=objDlg.findViewById(R.id.spStatus);
        TextInputEditText txt= objDlg.findViewById(R.id.txtComments);
        Button btnSubmit=objDlg.findViewById(R.id.btnSubmit);
        // The type description is shown when present, otherwise the raw TXTP code.
        mMessage.setText(Html.fromHtml("Type <b>"+(objRecord.TXTP_DESC.isEmpty()? objRecord.TXTP : objRecord.TXTP_DESC)+"</b>"+
                                            "<br>Number <b>#"+ objRecord.DOCNO+"</b><br>"));
        img.setOnClickListener(v -> objDlg.dismiss());
        btnSubmit.setOnClickListener(v ->{
            objRecord.STATUS=Utils.StripCode(spStatus.getSelectedItem().toString());
            objRecord.COMMENT=Objects.requireNonNull(txt.getText()).toString();
            // Logged with action "STATUS"; SaveTripItem writes both the line and the log.
            SaveTripItem(objRecord,"STATUS");
            objDlg.dismiss();
        });
        objDlg.show();
    }
    /**
     * Adds a note to a line as a log entry only, with action "COMMENT"; the line record itself is
     * not updated. On success the trip is flagged for upload and a success dialog appears, but the
     * list is not refreshed, so the header colour changes only at the next refresh.
     */
    void AddComment(DeliveryTripDetl objNew){
        BoldDialog objDlg = new BoldDialog(curActivity, Gravity.CENTER);
        objDlg.setContentView(R.layout.dialog_notes);
        ImageButton img = objDlg.findViewById(R.id.btnClose);
        TextView mMessage = objDlg.findViewById(R.id.message) ;
        TextInputEditText txt= objDlg.findViewById(R.id.txtNotes);
        Button btnSubmit=objDlg.findViewById(R.id.btnSubmit);
        mMessage.setText(Html.fromHtml("<b>Please Enter Notes</b>"));
        txt.requestFocus();
        img.setOnClickListener(v -> objDlg.dismiss());
        btnSubmit.setOnClickListener(v ->{
            try {
                // The note text is read on the main thread before the background task starts.
                final String Remarks = Objects.requireNonNull(txt.getText()).toString();
                StatusView(true, "Please Wait...");
                Observable.fromCallable(() -> {
                    SparseArray<String> vars = new SparseArray<>();
                    try {
                        publishStatus("Saving...");

                        final Date dtCurrent = new Date();
                        DeliveryTripLog objLog = new DeliveryTripLog();
                        objLog.CO = objNew.CO;
                        objLog.BRANCH = objNew.BRANCH;
                        objLog.SHEETNO = objNew.SHEETNO;
                        objLog.TXTP = objNew.TXTP;
                        objLog.TXTP_DESC = objNew.TXTP_DESC;
                        objLog.DOCNO = objNew.DOCNO;
                        objLog.COMMENT = Remarks;
                        objLog.LOGDATE = Utils.dateFormat.format(dtCurrent);
                        objLog.LOGTIME = Utils.timeFormat.format(dtCurrent);
                        objLog.LOGUSER = session.USERCODE;
                        objLog.ACTION = "COMMENT";
                        objLog.ACTIONVALUE = "";
                        objLog.Longitude = GLOBAL_SESSION.LONGITUDE;
                        objLog.Latitude = GLOBAL_SESSION.LATITUDE;
                        objLog.DISPATCHNO = objNew.DISPATCHNO;
                        boolean bLocally = GLOBAL_SESSION.myDB.updateDeliveryTripLog(objLog);
                        if(bLocally) {
                            CurrentTrip.NEEDS_UPLOAD="Y";
                            GLOBAL_SESSION.myDB.updateDELTripSheetHead(CurrentTrip);
                            vars.put(0, "0");
                            vars.put(1, "Trip Comment Saved");
                        }else{
                            vars.put(0, "E-1");
                            vars.put(1, "Failed To Save Trip Comment locally");
                        }
                    } catch (Exception ex) {
                        ex.fillInStackTrace();
                        vars.put(0, "E-0006");
                        vars.put(1, ex.getMessage());
                    }
                    return vars;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onNext(SparseArray<String> vars) {
                        StatusView(false,  "");
                        try {
                            String Status = Utils.Number_Map_String(vars, 0);
                            String Message = Utils.Number_Map_String(vars, 1);
                            if (!Status.isEmpty()) {
                                if (Status.equalsIgnoreCase("0")) {
                                    SuccessDialog(Message);
                                } else {
                                    ErrorDialog(Message);
                                }
                            } else {
                                ErrorDialog(Message);
                            }
                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }
                    @Override
                    public void onError(Throwable e) {
                        ErrorDialog(e.getMessage());
                    }
                    @Override
                    public void onComplete() {

                    }
                    @Override
                    public void onSubscribe(Disposable d) {

                    }
                });
                // The notes dialog closes as soon as the save starts; its result appears later as
                // a success or error dialog.
                objDlg.dismiss();
            }catch (Exception ex){
                Toast.makeText(curActivity,ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
        objDlg.show();
    }
    /**
     * Uploads the whole trip in one call. It sets STATUS to "5" on the in-memory trip only, reads
     * every line for the sheet (with no status filter) along with its images and logs, and builds
     * one SQL batch of IF EXISTS … UPDATE … ELSE INSERT blocks. For example, 3 lines and 4 logs
     * give 1 + 3 + 4 = 8 blocks. The batch is sent with the images through SaveTripFull; success
     * clears CURRENT_DOCNO and finishes with Status "0".
     */
    void  SaveToServer(){
        StatusView(true, "Saving To the Server...");
        Observable.fromCallable(() -> {
            SparseArray<String> vars = new SparseArray<>();
            try {
                // BUILDING QUERY
                CurrentTrip.STATUS="5";
                List<DeliveryTripDetl>objItems=GLOBAL_SESSION.myDB.getDeliveryTripDetl(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO);
                List<DeliveryTripImage> objImages=GLOBAL_SESSION.myDB.getDeliveryTripImages(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO);
                List<DeliveryTripLog> objLogs=GLOBAL_SESSION.myDB.getDeliveryTripLogs(CurrentTrip.CO,CurrentTrip.BRANCH,CurrentTrip.SHEETNO);
                final Date dtCurrent = new Date();
                publishStatus("Saving...");
                StringBuilder sb = new StringBuilder();
                // The header row is matched on CO, BRANCH and SheetNo. The INSERT also writes
                // TranDate and TranTime from the trip, which the UPDATE leaves unchanged. Every
                // value is spliced into the text through Utils.QuotedStr.
                sb.append("IF EXISTS ( SELECT [DELTripSheetHead].* FROM [DELTripSheetHead] WHERE  [CO]="+Utils.QuotedStr(CurrentTrip.CO)+" AND [BRANCH]="+Utils.QuotedStr(CurrentTrip.BRANCH)+" AND [SheetNo]"+ "="+Utils.QuotedStr(CurrentTrip.SHEETNO)+")");
                sb.append(" UPDATE [DELTripSheetHead] SET ");
                sb.append(" [RegNo] ="+Utils.QuotedStr(CurrentTrip.REGNO)+", ");
                sb.append(" [Driver] ="+Utils.QuotedStr(CurrentTrip.DRIVER)+", ");
                sb.append(" [Assistant1] ="+Utils.QuotedStr(CurrentTrip.ASSISTANT1)+", ");
                sb.append(" [Assistant2] ="+Utils.QuotedStr(CurrentTrip.ASSISTANT2)+", ");
                sb.append(" [StartKM] ="+Utils.QuotedStr(CurrentTrip.StartKM)+", ");
                sb.append(" [EndKM] ="+Utils.QuotedStr(CurrentTrip.EndKM)+", ");
                sb.append(" [Status] ="+Utils.QuotedStr(CurrentTrip.STATUS)+", ");
                sb.append(" [Comments] ="+Utils.QuotedStr(CurrentTrip.COMMENTS)+", ");
                sb.append(" [DTODATE] ="+Utils.QuotedStr(Utils.dateFormat.format(dtCurrent))+", ");
                sb.append(" [DTOTIME] ="+Utils.QuotedStr(Utils.timeFormat.format(dtCurrent))+", ");
                sb.append(" [DTOUSER] ="+Utils.QuotedStr(session.USERCODE)+", ");
                sb.append(" [DTOMACID] ="+Utils.QuotedStr(GLOBAL_SESSION.DEVICEID)+" ");
                sb.append(" WHERE  [CO]="+Utils.QuotedStr(CurrentTrip.CO)+" AND [BRANCH]="+Utils.QuotedStr(CurrentTrip.BRANCH)+" AND [SheetNo]"+ "="+Utils.QuotedStr(CurrentTrip.SHEETNO)+" ");
                sb.append(" ELSE ");
                sb.append(" INSERT INTO [DELTripSheetHead]([Comments],[CO], [Branch], [SheetNo], [TranDate], [TranTime], [RegNo], [Driver], [Assistant1], [Assistant2], [StartKM], [EndKM], [Status], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ");
                sb.append(" VALUES("+Utils.QuotedStr(CurrentTrip.COMMENTS)+", "+Utils.QuotedStr(CurrentTrip.CO)+", "+Utils.QuotedStr(CurrentTrip.BRANCH)+" , "+Utils.QuotedStr(CurrentTrip.SHEETNO)+",  "+Utils.QuotedStr(CurrentTrip.TRANSDATE)+",  "+Utils.QuotedStr(CurrentTrip.TRANSTIME)+",  "+Utils.QuotedStr(CurrentTrip.REGNO)+",  "+Utils.QuotedStr(CurrentTrip.DRIVER)+",  "+Utils.QuotedStr(CurrentTrip.ASSISTANT1)+", "+Utils.QuotedStr(CurrentTrip.ASSISTANT2)+",  "+Utils.QuotedStr(CurrentTrip.StartKM)+",  "+Utils.QuotedStr(CurrentTrip.EndKM)+",  "+Utils.QuotedStr(CurrentTrip.STATUS)+",  "+Utils.QuotedStr(Utils.dateFormat.format(dtCurrent))+",  "+Utils.QuotedStr(Utils.timeFormat.format(dtCurrent))+",  "+Utils.QuotedStr(session.USERCODE)+",  "+Utils.QuotedStr(GLOBAL_SESSION.DEVICEID)+") ;");
                for(DeliveryTripDetl i:objItems){
                    // Line rows are matched on company, branch, sheet, dispatch number,
                    // transaction type and document number.
                    sb.append("IF EXISTS ( SELECT [DELTripSheetDetl].* FROM [DELTripSheetDetl] WHERE  [CO]="+Utils.QuotedStr(i.CO)+" AND [BRANCH]="+Utils.QuotedStr(i.BRANCH)+" AND [SheetNo]"+"="+Utils.QuotedStr(i.SHEETNO)+"  AND [DispatchNo]="+Utils.QuotedStr(i.DISPATCHNO)+" AND [TxTp]"+"="+Utils.QuotedStr(i.TXTP)+" AND [DocNo]"+"="+Utils.QuotedStr(i.DOCNO)+")");
                    sb.append(" UPDATE [DELTripSheetDetl] SET ");
                    // Comment, Status and the three recipient fields are added to the UPDATE only
                    // when non-empty, so blank local values do not overwrite server values, while
                    // the INSERT always writes all of them. These strings must not be null.
                    if(!i.COMMENT.isEmpty()) {
                        sb.append(" [Comment] =" + Utils.QuotedStr(i.COMMENT) + ", ");
                    }
                    if(!i.STATUS.isEmpty()) {
                        sb.append(" [Status] =" + Utils.QuotedStr(i.STATUS) + ", ");
                    }
                    if(!i.RecipientName.isEmpty()) {
                        sb.append(" [RecipientName] =" + Utils.QuotedStr(i.RecipientName) + ", ");
                    }
                    if(!i.RecipientDate.isEmpty()) {
                        sb.append(" [RecipientDate] =" + Utils.QuotedStr(i.RecipientDate) + ", ");
                    }
                    if(!i.RecipientTime.isEmpty()) {
                        sb.append(" [RecipientTime] =" + Utils.QuotedStr(i.RecipientTime) + ", ");
                    }
                    // The four fixed columns always close the SET list. Because every optional
                    // clause above ends in ", ", the list is valid even when none of them is
                    // added.
                    sb.append(" [DTODATE] ="+Utils.QuotedStr(Utils.dateFormat.format(dtCurrent))+", ");
                    sb.append(" [DTOTIME] ="+Utils.QuotedStr(Utils.timeFormat.format(dtCurrent))+", ");
                    sb.append(" [DTOUSER] ="+Utils.QuotedStr(session.USERCODE)+", ");
                    sb.append(" [DTOMACID] ="+Utils.QuotedStr(GLOBAL_SESSION.DEVICEID)+" ");
                    sb.append(" WHERE  [CO]="+Utils.QuotedStr(i.CO)+" AND [BRANCH]="+Utils.QuotedStr(i.BRANCH)+" AND [SheetNo]"+"="+Utils.QuotedStr(i.SHEETNO)+"  AND [DispatchNo]="+Utils.QuotedStr(i.DISPATCHNO)+" AND [TxTp]"+"="+Utils.QuotedStr(i.TXTP)+" AND [DocNo]"+"="+Utils.QuotedStr(i.DOCNO)+" ");
                    sb.append(" ELSE ");
                    // Only the INSERT writes Seqno from SEQNO; an existing row keeps its sequence.
                    sb.append(" INSERT INTO [DELTripSheetDetl]([CO], [Branch], [SheetNo], [TxTp], [DocNo], [Comment], [Status],[DTODATE], [DTOTIME], [DTOUSER], [DTOMACID],[RecipientName],[RecipientDate],[RecipientTime],[DispatchNo],[Seqno]) ");
                    sb.append(" VALUES("+Utils.QuotedStr(i.CO)+", "+Utils.QuotedStr(i.BRANCH)+" , "+Utils.QuotedStr(i.SHEETNO)+",  "+Utils.QuotedStr(i.TXTP)+",  "+Utils.QuotedStr(i.DOCNO)+",   "+Utils.QuotedStr(i.COMMENT)+",  "+Utils.QuotedStr(i.STATUS)+",  "+Utils.QuotedStr(Utils.dateFormat.format(dtCurrent))+",  "+Utils.QuotedStr(Utils.timeFormat.format(dtCurrent))+",  "+Utils.QuotedStr(session.USERCODE)+",  "+Utils.QuotedStr(GLOBAL_SESSION.DEVICEID)+","+Utils.QuotedStr(i.RecipientName)+","+Utils.QuotedStr(i.RecipientDate)+","+Utils.QuotedStr(i.RecipientTime)+","+Utils.QuotedStr(i.DISPATCHNO)+","+Utils.QuotedStr(i.SEQNO)+") ;");
                }
                for(DeliveryTripLog i:objLogs) {
                    // A log row is matched on sheet and document keys plus date, time, user,
                    // action and action value, so uploading the same log again updates that row
                    // instead of inserting a second one.
                    sb.append("IF EXISTS ( SELECT [DELTripSheetLog].* FROM [DELTripSheetLog] WHERE  [CO]=" + Utils.QuotedStr(i.CO) + " AND [BRANCH]=" + Utils.QuotedStr(i.BRANCH) + " AND [SheetNo]" + "=" + Utils.QuotedStr(i.SHEETNO) + "  AND [DispatchNo]=" + Utils.QuotedStr(i.DISPATCHNO) + " AND [TxTp]" + "=" + Utils.QuotedStr(i.TXTP) + " AND [DocNo]" + "=" + Utils.QuotedStr(i.DOCNO) + " AND [LogDate]" + "=" + Utils.QuotedStr(i.LOGDATE) + " AND [LogTime]" + "=" + Utils.QuotedStr(i.LOGTIME) + " AND [LogUser]" + "=" + Utils.QuotedStr(i.LOGUSER) + " AND [Action]" + "=" + Utils.QuotedStr(i.ACTION) + " AND [ActionValue]" + "=" + Utils.QuotedStr(i.ACTIONVALUE) + ")");
                    sb.append(" UPDATE [DELTripSheetLog] SET ");
                    // For an existing log, only the comment, coordinates and the four fixed
                    // columns are refreshed.
                    sb.append(" [Comment] =" + Utils.QuotedStr(i.COMMENT) + ", ");

                    sb.append(" [Latitude] =" + Utils.QuotedStr(i.Latitude) + ", ");
                    sb.append(" [Longitude] =" + Utils.QuotedStr(i.Longitude) + ", ");

                    sb.append(" [DTODATE] =" + Utils.QuotedStr(Utils.dateFormat.format(dtCurrent)) + ", ");
                    sb.append(" [DTOTIME] =" + Utils.QuotedStr(Utils.timeFormat.format(dtCurrent)) + ", ");
                    sb.append(" [DTOUSER] =" + Utils.QuotedStr(session.USERCODE) + ", ");
                    sb.append(" [DTOMACID] =" + Utils.QuotedStr(GLOBAL_SESSION.DEVICEID) + " ");

                    sb.append(" WHERE  [CO]=" + Utils.QuotedStr(i.CO) + " AND [BRANCH]=" + Utils.QuotedStr(i.BRANCH) + " AND [SheetNo]" + "=" + Utils.QuotedStr(i.SHEETNO) + "  AND [DispatchNo]=" + Utils.QuotedStr(i.DISPATCHNO) + " AND [TxTp]" + "=" + Utils.QuotedStr(i.TXTP) + " AND [DocNo]" + "=" + Utils.QuotedStr(i.DOCNO) + " AND [LogDate]" + "=" + Utils.QuotedStr(i.LOGDATE) + " AND [LogTime]" + "=" + Utils.QuotedStr(i.LOGTIME) + " AND [LogUser]" + "=" + Utils.QuotedStr(i.LOGUSER) + " AND [Action]" + "=" + Utils.QuotedStr(i.ACTION) + " AND [ActionValue]" + "=" + Utils.QuotedStr(i.ACTIONVALUE));
                    sb.append(" ELSE ");
                    sb.append(" INSERT INTO [DELTripSheetLog]([CO], [Branch], [SheetNo],[DispatchNo], [TxTp], [DocNo],  [LogDate], [LogTime], [LogUser], [Action], [ActionValue], [Comment], [Longitude], [Latitude], [DTODate], [DTOTime], [DTOUser], [DTOMacID]) ");
                    sb.append(" VALUES("+Utils.QuotedStr(i.CO)+", "+Utils.QuotedStr(i.BRANCH)+" , "+Utils.QuotedStr(i.SHEETNO)+", "+Utils.QuotedStr(i.DISPATCHNO)+","+Utils.QuotedStr(i.TXTP)+",  "+Utils.QuotedStr(i.DOCNO)+",  "+Utils.QuotedStr(i.LOGDATE)+",  "+Utils.QuotedStr(i.LOGTIME)+",  "+Utils.QuotedStr(i.LOGUSER)+", "+Utils.QuotedStr(i.ACTION)+",  "+Utils.QuotedStr(i.ACTIONVALUE)+",  "+Utils.QuotedStr(i.COMMENT)+", "+Utils.QuotedStr(i.Longitude)+",  "+Utils.QuotedStr(i.Latitude)+",  "+Utils.QuotedStr(Utils.dateFormat.format(dtCurrent))+",  "+Utils.QuotedStr(Utils.timeFormat.format(dtCurrent))+",  "+Utils.QuotedStr(session.USERCODE)+",  "+Utils.QuotedStr(GLOBAL_SESSION.DEVICEID)+") ;");
                }
                // Creating Photos
                List<PostFileObject>uFiles = new ArrayList<>();
                PostFileObject objFile;
                // Each stored image becomes one upload entry. ImageType fills both FileType and
                // Extension, LINENO becomes Code, and GROUP, TXTP, DOCNO, DISPATCHNO and SHEETNO
                // become Param1 to Param5. The raw ImageData bytes are wrapped in a stream.
                for (DeliveryTripImage objTMP : objImages) {
                    objFile = new PostFileObject();
                    objFile.CO = objTMP.CO;
                    objFile.Branch = objTMP.BRANCH;
                    objFile.FileType = objTMP.ImageType;
                    objFile.Extension = objTMP.ImageType;
                    objFile.Code = String.valueOf(objTMP.LINENO);
                    objFile.Title = objTMP.NOTES;
                    objFile.Param1 = objTMP.GROUP;
                    objFile.Param2 = objTMP.TXTP;
                    objFile.Param3 = objTMP.DOCNO;
                    objFile.Param4 = String.valueOf(objTMP.DISPATCHNO);
                    objFile.Param5 = objTMP.SHEETNO;
                    objFile.Data = new ByteArrayInputStream(objTMP.ImageData);
                    uFiles.add(objFile);
                }
                // The server's reply replaces vars; a thrown exception instead gives "E-0006" with
                // its message.
                vars = GLOBAL_SESSION.connection.SaveTripFull(uFiles,sb.toString());
            } catch (Exception ex) {
                ex.fillInStackTrace();
                vars.put(0, "E-0006");
                vars.put(1, ex.getMessage());
            }
            return vars;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<SparseArray<String>>() {
            @Override
            public void onNext(SparseArray<String> vars) {
                StatusView(false,  "");
                try {
                    String Status = Utils.Number_Map_String(vars, 0);
                    String Message = Utils.Number_Map_String(vars, 1);
                    if (!Status.isEmpty()) {
                        if (Status.equalsIgnoreCase("0")) {
                            // On success, dialogX is closed when it is set, before the activity
                            // finishes.
                            if(dialogX != null) {
                                dialogX.dismiss();
                            }
                            // Only CURRENT_DOCNO is cleared here, while the failed lookup in
                            // SetupPage also clears CURRENT_ACTION.
                            SharedPreferences.Editor prefs =getSharedPreferences(curActivity.getResources().getString(R.string.app_name),MODE_PRIVATE).edit();
                            prefs.putString("CURRENT_DOCNO","");
                            prefs.apply();
                            Intent returnIntent  = new Intent();
                            returnIntent.putExtra("Status","0");
                            setResult(Activity.RESULT_OK,returnIntent);
                            curActivity.finish();
                        } else {
                            ErrorDialog(Message);
                        }
                    } else {
                        ErrorDialog(Message);
                    }
                } catch (Exception ex) {
                    ErrorDialog(ex.getMessage());
                }
            }
            @Override
            public void onError(Throwable e) {
                ErrorDialog(e.getMessage());
            }
            @Override
            public void onComplete() {

            }
            @Override
            public void onSubscribe(Disposable d) {

            }
        });
    }
    /**
     * Registered as a field initializer, because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED. Every child activity launched from this screen
     * returns through this one callback.
     */
    protected ActivityResultLauncher<Intent> launchActivity =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            // session is rebuilt before any of its values are used again after the
                            // child activity.
                            session = new LOCAL_SESSION(curActivity);
                            // Cancelled or other non-OK results are ignored.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                // There are no request codes
                                final Intent data = result.getData();
                                if (data != null) {
                                    String Status = "",Message="";
                                    Bundle extras = data.getExtras();
                                    if (extras != null) {
                                        // Missing keys become "". A "MSG" extra takes priority
                                        // over "Message".
                                        Status = extras.containsKey("Status") ? extras.getString("Status") : "";
                                        Message = extras.containsKey("Message") ? extras.getString("Message") : "";
                                        if (extras.containsKey("MSG")) {
                                            Message = extras.getString("MSG");
                                        }
                                    }
                                    // An "OFFLOAD" extra reloads the list whatever the status is.
                                    if ((extras != null) && (extras.containsKey("OFFLOAD"))) {
                                        RefreshMethod();
                                    }
                                    // The status is lowercased so that "X" also matches "x". A
                                    // missing status becomes "", which matches no case and does
                                    // nothing.
                                    switch (Objects.requireNonNull(Status).toLowerCase()){
                                        case "0":
                                            if(!Objects.requireNonNull(Message).isEmpty()) {
                                                SuccessDialog(Message);
                                            }
                                            // Each of the three document extras is checked on its
                                            // own, so one result can add several lines. DOCHEADER
                                            // and DEBDISPHDR are saved locally as "ADDLINE" lines,
                                            // while DEBDISPINV goes straight to the server through
                                            // SaveTripDispatch.
                                            if ((extras != null) && (extras.containsKey("DOCHEADER"))) {
                                                DOCHeader curDoc =(DOCHeader) extras.get("DOCHEADER");
                                                if(curDoc != null){
                                                    SaveTripItem(fromDocument(curDoc),"ADDLINE");
                                                }
                                            }
                                            if ((extras != null) && (extras.containsKey("DEBDISPINV"))) {
                                                DEBDISPINV curDoc =(DEBDISPINV) extras.get("DEBDISPINV");
                                                if(curDoc != null){
                                                    SaveTripDispatch(curDoc,"ADDLINE");
                                                }
                                            }
                                            if ((extras != null) && (extras.containsKey("DEBDISPHDR"))) {
                                                DEBDISPHDR curDoc =(DEBDISPHDR) extras.get("DEBDISPHDR");
                                                if(curDoc != null){
                                                    SaveTripItem(fromDocument(curDoc),"ADDLINE");
                                                }
                                            }
                                            break;
                                        case "x":
                                            // A child returning "x" closes this screen too,
                                            // without setting a result here.
                                            curActivity.finish();
                                            break;
                                        case "1":
                                            // Status "1" shows the child's message as an error,
                                            // and only when one was sent.
                                            if(!Objects.requireNonNull(Message).isEmpty()) {
                                                ErrorDialog(Message);
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    });
}
