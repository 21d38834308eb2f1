/*
 * Runs the home menu of a delivery-trip app. On creation it prepares the global database session,
 * wires the header, footer and main buttons, then loads the user's parameters in the background
 * and, by the returned code, refreshes the menu or shows a block or error dialog. Every child
 * screen is started through one result launcher, whose callback reads a Status extra and decides
 * whether to finish, reload, show a message, reopen the trip sheet or start a trip. Starting a
 * trip downloads its lines, logs and images on an I/O thread, replaces the local copies, records
 * the sheet number in shared preferences and opens the trip sheet. A broadcast receiver registered
 * between onResume and onPause swaps the cloud icon by server reachability.
 */
package com.solrinix.gendeliverydrop;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.solrinix.gendeliverydrop.view.TripSheetActivity;
import com.solrinix.gendeliverydrop.view.TripsActivity;
import com.solrinix.genesis_core.ConnectionsActivity;
import com.solrinix.genesis_core.SettingsActivity;
import com.solrinix.genesis_core.control.ActionListenerCallback;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;
import com.solrinix.genesis_core.view.BoldDialog;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.List;

/**
 * StatusView, publishStatus, Binding, FatalError and the dialog helpers called here are not
 * declared in this class, so they come from MyAppActivity or its ancestors.
 */
public class MainActivity extends MyAppActivity
{

    /**
     * Set to this in onCreate, and again in onResume when the global profile is null. It stays
     * null before that, so dialogs, intents and callbacks that use it must run after onCreate.
     */
    private MyAppActivity curActivity = null;

    /**
     * Holds per-screen values such as USERCODE, USERNAME, APP_ID and CURRENT_DOCNO. It is rebuilt
     * in onCreate, in onResume when the profile was lost, and on every activity result, so methods
     * should read its fields at the time of use.
     */
    private LOCAL_SESSION session;
    private ImageView picMain, imgLogo;
    private TextView txtTitle;
    private Button btnNewTrip;

    /**
     * Builds the closing dialog from dialog_query. The close icon only dismisses it, [Close]
     * dismisses it and finishes without signing out, and [Logout] signs out of the current app id.
     */
    void Out()
    {

        //OUT
        BoldDialog DL = new BoldDialog(
                curActivity,
                Gravity.CENTER);

        DL.setContentView(R.layout.dialog_query);

        TextView lblTitle = DL.findViewById(R.id.title);
        TextView lblMessage = DL.findViewById(R.id.message);

        ImageButton btnClose = DL.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> DL.dismiss());

        Button btnYes = DL.findViewById(R.id.btnYes);
        Button btnNo = DL.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(view -> {

            DL.dismiss();

            curActivity.finish();
        });

        btnYes.setOnClickListener(view -> {

            try {

                // The completion callback and the error callback both go to SplashActivity with
                // the current module and app id and finish this screen, so a failed sign-out still
                // leaves the menu.
                GLOBAL_SESSION.SignOut(curActivity, GLOBAL_SESSION.CURRENT_APPID, new ActionListenerCallback() {
                    @Override
                    public void onActionComplete(SparseArray<String> params) {
                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);

                        curActivity.finish();
                    }

                    @Override
                    public void onActionError(Throwable error) {

                        Intent intent = new Intent(curActivity, SplashActivity.class);
                        intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                        intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                        startActivity(intent);

                        curActivity.finish();
                    }
                });

            } catch (Exception e) {
                // Only exceptions thrown while starting the sign-out land here. The dialog is
                // still dismissed below, but the screen stays open.
                Toast.makeText(curActivity, "Button Close: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Dismissed right after SignOut is called, whether or not either callback has run yet.
            DL.dismiss();
        });

        btnNo.setText("[Close]");
        btnYes.setText("[Logout]");

        lblTitle.setText(Html.fromHtml("Closing"));
        lblMessage.setText(Html.fromHtml("Select Closing Method:"));
        DL.show();
    }

    /**
     * Initialises the global session for this app id only when no profile is loaded or its primary
     * database name is null or empty. A profile that is already loaded is left as is, so repeated
     * calls do no extra work.
     */
    void DB_INI(){
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()){
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
        }

    }

    void loadHeader_Controls() {
        TextView txtHeader = findViewById(R.id.txtHeader);
        // Reads CurrentProfile.Primary_DB_NAME, so DB_INI must run first. If the profile is still
        // null, the exception reaches the catch in onCreate and the remaining controls stay
        // unwired.
        txtHeader.setText(Html.fromHtml("<b>" + getResources().getString(R.string.app_name) + "</b>" + " //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME));

        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());

        // Tapping the header reloads the parameters through SetupPage, the same path that
        // loadMain_Controls starts.
        txtHeader.setOnClickListener(v -> SetupPage());

        imgLogo = findViewById(R.id.imgLogo);
        // Sets the initial icon from the device's own connectivity only. networkStatusReceiver
        // later replaces it with the service's server-reachable result.
        if (Utils.isNetworkConnected(curActivity)){
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }
        else{
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    void loadFooter_Controls() {
        TextView txtFooter = findViewById(R.id.txtFooter);
        txtFooter.setText(Html.fromHtml(getResources().getString(R.string.app_power) + " <b>" + Utils.getMyVersion(curActivity) + "</b>"));

        ImageButton btnSettings = findViewById(R.id.btnSettings);
        ImageButton btnDB = findViewById(R.id.btnDB);

        // The settings and connections screens are both started through launchActivity, so their
        // returned Status reaches the shared result callback. Only settings also receives
        // SHOW_RESET.
        btnSettings.setOnClickListener(view -> {

            try{

                Intent intent = new Intent(curActivity, SettingsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                intent.putExtra("SHOW_RESET", true);
                launchActivity.launch(intent);

            }catch (Exception e){
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        });

        btnDB.setOnClickListener(v -> {

            try{

                Intent intent = new Intent(curActivity, ConnectionsActivity.class);
                intent.putExtra("USERCODE", session.USERCODE);
                launchActivity.launch(intent);

            }catch (Exception e){
                Toast.makeText(curActivity, "Button OK: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

        });

    }

    void loadMain_Controls() {
        this.picMain = findViewById(R.id.picMain);
        this.txtTitle = findViewById(R.id.txtTitle);


        //newtrip
        this.btnNewTrip = findViewById(R.id.btnNewTrip);
        btnNewTrip.setOnClickListener(v -> NewTrip());

        // Runs last because its result calls RefreshWindow, which uses picMain, txtTitle and
        // btnNewTrip assigned above.
        SetupPage();
    }

    /**
     * Started for a result: a returned Status "0" with a TRIP extra makes the callback call
     * StartTrip.
     */
    void NewTrip(){
        Intent intent = new Intent(curActivity, TripsActivity.class);
        launchActivity.launch(intent);
    }

    /**
     * Access flag 107 in TIL_Access gates both paths. Example: CURRENT_DOCNO "S1" with flag "Y"
     * opens TripSheetActivity and returns without touching the button. CURRENT_DOCNO "" with flag
     * "Y" shows btnNewTrip. Any flag other than "Y", case ignored, hides the button and never
     * opens the sheet.
     */
    void RefreshWindow()
    {

        try {

            Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, picMain);

            //home page
            this.txtTitle.setText(session.USERNAME + "'s MENU");

            if (!session.CURRENT_DOCNO.isEmpty() && Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y")) {
                Intent intent = new Intent(curActivity, TripSheetActivity.class);
                launchActivity.launch(intent);
                return;
            }

            btnNewTrip.setVisibility(Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y") ? View.VISIBLE : View.GONE);

        }catch (Exception ex){
            // Any failure here, including a null session field, goes to FatalError with code
            // EXCEPT_REFRESH and true as its third argument.
            FatalError("EXCEPT_REFRESH", ex.getMessage(), true);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The layout is set before the try so that findViewById in the loaders below has views to
        // search.
        setContentView(R.layout.activity_main);

        // Order matters here. curActivity is set before anything uses it, session before DB_INI
        // reads APP_ID, DB_INI before the header reads the database name, and the main controls
        // last since they start SetupPage. A failure at any step skips the rest and shows a toast.
        try {

            Binding(SplashActivity.class);

            // The fullscreen flag hides the status bar for this window.
            super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            //My Activity
            this.curActivity = this;

            /** SESSION VALUES **/
            this.session = new LOCAL_SESSION(curActivity);

            /** INI DB **/
            DB_INI();

            /** SET HEADER CONTROLS **/
            loadHeader_Controls();

            /** *** SET FOOTER CONTROLS *** **/
            loadFooter_Controls();

            /** SET MAIN CONTROLS **/
            loadMain_Controls();


        }catch (Exception e){
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onResume()
    {

        super.onResume();

        try {

            // Rebuilds the activity reference, session and global database only when the global
            // profile is gone. Otherwise the values set in onCreate are kept.
            if (GLOBAL_SESSION.CurrentProfile == null){

                //My Activity
                this.curActivity = this;

                /** SESSION VALUES **/
                this.session = new LOCAL_SESSION(curActivity);

                /** INI DB **/
                DB_INI();

            }

            // The receiver exists only between onResume and onPause, so icon updates arrive only
            // while this screen is in the foreground.
            IntentFilter filter = new IntentFilter("network_status");
            // From Android 13 the overload with a flag is used. RECEIVER_EXPORTED lets broadcasts
            // from outside this app reach the receiver, while older versions register without a
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, filter);
            }

            //start the network check service
            Intent intentService = new Intent(this, NetworkCheckService.class);
            // NetworkCheckService runs only while this screen is resumed; onPause stops it.
            startService(intentService);

        }catch (Exception ex){
            ex.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + ex.getMessage(), Toast.LENGTH_LONG).show();

        }

    }

    @Override
    protected void onPause() {

        super.onPause();

        try {

            // Undoes the registration made in onResume. If that registration never happened,
            // unregisterReceiver throws IllegalArgumentException and the toast shows it.
            unregisterReceiver(networkStatusReceiver);

            //stop the network check service
            Intent intentService = new Intent(this, NetworkCheckService.class);
            stopService(intentService);

        }catch (Exception ex){
            ex.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Out asks whether to sign out or only close; its choices finish the screen.
        Out();

    }

    @Override
    protected void onDestroy() {

        try {
            // Stops DeviceUpdateService by intent. Any error is swallowed so that super.onDestroy
            // still runs.
            stopService(new Intent(this, DeviceUpdateService.class));
        }catch (Exception e){
            e.fillInStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Loads the user's local parameters on an I/O thread and returns a SparseArray whose key 0
     * holds a code and key 1 a message. The observer runs on the main thread, so it can touch
     * dialogs and views.
     */
    private void SetupPage(){

        StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {
            SparseArray<String> params = new SparseArray<>();

            try{

                publishStatus("Getting Parameters...");
                params = GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);

            }catch (Exception e){
                e.fillInStackTrace();
                // A thrown exception becomes code E-0006 with the exception text. onNext, not
                // onError, then shows it as an ErrorDialog.
                params.put(0, "E-0006");
                params.put(1, e.getMessage());
            }

            return params;
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> params) {

                        // The wait view is hidden before any branch, so it does not stay up behind
                        // a dialog or the refreshed menu.
                        StatusView(false, "");

                        try{

                            String ErrCode = Utils.Number_Map_String(params, 0);
                            String ErrMessage = Utils.Number_Map_String(params, 1);

                            // Codes are compared ignoring case. "0" refreshes the menu, "707" or
                            // "808" opens BlockDialog with false, and "707.1" opens it with true.
                            // Any other code, or an empty one, shows ErrorDialog with the message
                            // under key 1. Example: E-0006 from the catch above lands in the last
                            // branch.
                            if (!ErrCode.isEmpty()){
                                if (ErrCode.equalsIgnoreCase("0")){
                                    RefreshWindow();
                                }
                                //locked or blocked
                                else if (ErrCode.equalsIgnoreCase("707") || ErrCode.equalsIgnoreCase("808")) {
                                    BlockDialog(ErrMessage, false);
                                }
                                else if (ErrCode.equalsIgnoreCase("707.1")){
                                    BlockDialog(ErrMessage, true);
                                }
                                else{
                                    ErrorDialog(ErrMessage);
                                }

                            }else{
                                ErrorDialog(ErrMessage);
                            }

                        }catch (Exception ex){
                            ErrorDialog(ex.getMessage());
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Reached only when the stream itself fails, since the callable catches
                        // its own Exceptions.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }

                });

    }

    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the network_status action is handled. A missing server_reachable extra
                // counts as unreachable and shows the crossed cloud.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    boolean isConnected = intent.getBooleanExtra("server_reachable", false);

                    if (isConnected) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }

                }
            }catch (Exception ex){
                // Errors here, such as imgLogo not yet being set after a failed onCreate, are
                // swallowed so a broadcast cannot crash the screen.
                ex.fillInStackTrace();
            }
        }
    };

    /**
     * Created as a field initializer because the Activity Result API needs registration before the
     * activity starts. Every child screen in this class is launched through it, so this one
     * callback handles all of their results.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {

                    // Rebuilt before any branch, so the branches read a fresh session rather than
                    // the one built before the child screen ran.
                    session = new LOCAL_SESSION(curActivity);

                    // There are no request codes
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {

                            Bundle returnData = data.getExtras();
                            String Status = "";
                            String Message = "";
                            if (returnData != null) {
                                Status = returnData.containsKey("Status") ? returnData.getString("Status") : "";
                                Message = returnData.containsKey("Message") ? returnData.getString("Message") : "";
                                // MSG wins over Message when both are present. Example: Status
                                // "0", Message "A" and MSG "B" show a success dialog with "B".
                                if (returnData.containsKey("MSG")) {
                                    Message = returnData.getString("MSG");
                                }
                            }

                            // Status is lowercased, so "X" and "x" both finish the screen. A
                            // status that matches no case is ignored.
                            switch (Status.toLowerCase()){
                                case "x":{
                                    curActivity.finish();
                                    break;
                                }
                                case "0":{

                                    if (!Message.isEmpty()) {
                                        SuccessDialog(Message);
                                    }

                                    // A TRIP extra turns the success into a trip start after any
                                    // success dialog is shown. The trip travels as an intent extra
                                    // and is cast back here.
                                    if (returnData != null && returnData.containsKey("TRIP")) {
                                        DeliveryTrip trip = (DeliveryTrip) returnData.get("TRIP");
                                        if (trip != null){
                                            StartTrip(trip);
                                        }
                                    }

                                    break;
                                }
                                case "1":{
                                    if (!Message.isEmpty()) {
                                        ErrorDialog(Message); // Show dialog with the message
                                    }

                                    break;
                                }
                                case "9":{
                                    // Reloads the parameters, which leads to a refreshed menu, a
                                    // block dialog or an error dialog, depending on the code.
                                    SetupPage();
                                    break;
                                }
                                case "7":{

                                    // RefreshWindow itself launches TripSheetActivity when a
                                    // document is open and the access check passes; the sheet is
                                    // opened here only when it did not.
                                    RefreshWindow();

                                    if (session.CURRENT_DOCNO.isEmpty() || !Utils.Number_Map_String(GLOBAL_SESSION.TIL_Access, 107).equalsIgnoreCase("Y")) {
                                        Intent intent = new Intent(curActivity, TripSheetActivity.class);
                                        launchActivity.launch(intent);
                                    }

                                    break;
                                }
                                case "xx":{

                                    // Reinitialises the database only if the profile was lost. It
                                    // then restarts from SplashActivity with the current module
                                    // and app id and closes this menu.
                                    DB_INI();

                                    Intent intent = new Intent(curActivity, SplashActivity.class);
                                    intent.putExtra("MODULE", GLOBAL_SESSION.CURRENT_MODULE);
                                    intent.putExtra("APPID", GLOBAL_SESSION.CURRENT_APPID);
                                    startActivity(intent);

                                    curActivity.finish();

                                    break;
                                }
                            }
                        }
                    }
                }
            });

    /**
     * Pulls the trip's lines, logs and file list from the server connection on an I/O thread,
     * downloads each image and replaces the sheet's local rows. The main-thread observer then
     * saves the sheet number and opens the trip sheet.
     */
    private void StartTrip(DeliveryTrip TRIP) {

        StatusView(true, "Please Wait...");

        Observable.fromCallable(() -> {
                    SparseArray<String> params = new SparseArray<>();

                    try {

                        List<DeliveryTripDetl> LIST_TRIP_LINES;
                        List<DeliveryTripLog> LIST_TRIP_LOGS;
                        List<DeliveryTripImage> LIST_TRIP_IMAGES;

                        publishStatus("Getting Trip Details...");
                        LIST_TRIP_LINES = GLOBAL_SESSION.connection.GetDeliveryTripDetls(TRIP.SHEETNO);

                        // Each downloaded line starts with STATUS "0" before it is stored locally.
                        for (DeliveryTripDetl line : LIST_TRIP_LINES) {
                            line.STATUS = "0";
                        }

                        publishStatus("Getting Trip Logs...");
                        LIST_TRIP_LOGS = GLOBAL_SESSION.connection.GetDeliveryTripLogs(TRIP.SHEETNO);

                        publishStatus("Getting Trip Files...");
                        LIST_TRIP_IMAGES = GLOBAL_SESSION.connection.GetDeliveryTripImages(TRIP.SHEETNO);

                        publishStatus("Download Images...");
                        // A failed download is swallowed per image: that image keeps its ImageData
                        // unchanged and the loop continues. Images are fetched even when the trip
                        // turns out to have no lines.
                        for (DeliveryTripImage line : LIST_TRIP_IMAGES) {
                            try {

                                // Example: for recID 42 the URL ends in /TRIP/42?h=300 followed by
                                // the client, co and branch parameters. The app id is upper-cased,
                                // and all values are taken from GLOBAL_SESSION.
                                String Full_IMAGE_URL = GLOBAL_SESSION.connection.ServerURL + "V1/LOCAL-IMAGE/" + GLOBAL_SESSION.CURRENT_APPID.toUpperCase() + "/TRIP/" + line.recID + "?h=300";
                                Full_IMAGE_URL += "&client=" + GLOBAL_SESSION.SERVER_CODE + "&co=" + GLOBAL_SESSION.ACCOUNT_COMPANY + "&branch=" + GLOBAL_SESSION.ACCOUNT_BRANCH;

                                line.ImageData = Utils.getImageBytes(Full_IMAGE_URL);

                            } catch (Exception e) {
                                e.fillInStackTrace();
                            }
                        }

                        // A trip with no lines writes nothing locally and reports E-0006.
                        if (LIST_TRIP_LINES.size() > 0) {

                            // Old rows are deleted only after the head update succeeds, then
                            // recreated from the fresh lists, so starting the same trip again
                            // replaces its rows instead of adding to them. A failed head update
                            // leaves the old rows untouched.
                            if (GLOBAL_SESSION.myDB.updateDELTripSheetHead(TRIP)) {

                                //CLEAR OLD
                                GLOBAL_SESSION.myDB.deleteDeliveryTripDetl(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);
                                GLOBAL_SESSION.myDB.deleteDeliveryTripLog(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);
                                GLOBAL_SESSION.myDB.deleteDeliveryTripImages(TRIP.CO, TRIP.BRANCH, TRIP.SHEETNO);

                                //RECREATE NEW
                                GLOBAL_SESSION.myDB.createDeliveryTripDetl(LIST_TRIP_LINES);
                                GLOBAL_SESSION.myDB.createDeliveryTripLog(LIST_TRIP_LOGS);
                                GLOBAL_SESSION.myDB.createDeliveryTripImages(LIST_TRIP_IMAGES);

                                params.put(0, "0");
                                params.put(1, "Ready");

                            } else {

                                params.put(0, "E-0006");
                                params.put(1, "Sorry, Failed To Save Trip On Local DB");

                            }

                        } else {
                            params.put(0, "E-0006");
                            params.put(1, "Sorry, No Documents Found On The Trip");
                        }

                    } catch (Exception e) {
                        e.fillInStackTrace();
                        params.put(0, "E-0006");
                        params.put(1, e.getMessage());
                    }
                    return params;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SparseArray<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(SparseArray<String> params) {

                        StatusView(false, "");

                        try {
                            String ErrCode = Utils.Number_Map_String(params, 0);
                            String ErrMessage = Utils.Number_Map_String(params, 1);

                            if (!ErrCode.isEmpty()) {
                                if (ErrCode.equalsIgnoreCase("0")) {

                                    //SAVE CURRENT
                                    final SharedPreferences prefs = getSharedPreferences(curActivity.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                                    final SharedPreferences.Editor edt = prefs.edit();

                                    edt.putString("CURRENT_DOCNO", TRIP.SHEETNO );
                                    edt.putString("CURRENT_ACTION", "TRIP");
                                    edt.apply();

                                    //GO TO
                                    Intent intent = new Intent(curActivity, TripSheetActivity.class);
                                    intent.putExtra("TRIP", TRIP);

                                    // Launched through launchActivity, so the sheet's returned
                                    // Status is handled by the shared callback.
                                    launchActivity.launch(intent);

                                } else {
                                    ErrorDialog(ErrMessage);
                                }
                            } else {
                                ErrorDialog(ErrMessage);
                            }

                        } catch (Exception ex) {
                            ErrorDialog(ex.getMessage());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // As in SetupPage, only stream failures arrive here. Errors inside the
                        // callable come through onNext as E-0006.
                        ErrorDialog(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }



}
