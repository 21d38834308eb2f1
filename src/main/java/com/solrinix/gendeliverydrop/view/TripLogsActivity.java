/*
 * Shows the delivery log entries of one trip, or of one document within a trip, as a paged list
 * that the user can refresh and page through. onCreate reads the trip and the optional document
 * from the launching intent, makes sure the global database session is loaded, builds the header,
 * empty view and footer, and then asks RefreshMethod for page 1. RefreshMethod queries
 * GLOBAL_SESSION.myDB on an IO thread. Back on the main thread it fills the list, the page footer
 * and a row of pager buttons, and each of those buttons calls RefreshMethod again with its own
 * page. Tapping a log opens TripImagesActivity, and the Status it returns decides which dialog
 * appears. While the screen is resumed, a broadcast receiver switches the logo between the cloud
 * and cloud_cross images.
 */
package com.solrinix.gendeliverydrop.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.gendeliverydrop.view.widget.RecyclerTripLogsAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * StatusView, ErrorDialog, SuccessDialog and Binding are inherited helpers called unqualified
 * throughout; this class only decides when to call them.
 */
public class TripLogsActivity extends MyAppActivity {

    private RecyclerView listDoc;
    /**
     * Replaced by a new adapter on every successful load, so no row state carries over between
     * pages.
     */
    private RecyclerTripLogsAdapter objAdapter;
    private ImageView imgLogo;
    TextView txtFooter;
    /**
     * Holds the pager buttons; it is emptied and rebuilt after each load that reports at least one
     * page.
     */
    private LinearLayout vwPager;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows per page, passed to every getDeliveryTripLogs call.
     */
    private final int pagemax = 12;

    /**
     * Required: RefreshMethod closes the screen through Out when this is null.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * Optional: when null, the header reads "Trip Logs" and the query covers the whole trip with
     * dispatch number 0.
     */
    private DeliveryTripDetl CurrentTripItem;
    /**
     * Assigned in onCreate; the header, the receiver, the pager buttons and the result callback
     * all use it for resources and for finishing.
     */
    private MyAppActivity curActivity = null;
    private LOCAL_SESSION session;
    private View EmptyView;
    private TextView MessageEmpty;
    /**
     * Remembers the last requested page, so swipe-to-refresh reloads that page instead of jumping
     * back to page 1.
     */
    private int last_page = 1;

    /**
     * Every exit path through here returns RESULT_OK with Status "0" to the caller before
     * finishing.
     */
    void Out() {
        Intent output = new Intent();
        output.putExtra("Status", "0");
        setResult(RESULT_OK, output);
        curActivity.finish();
    }

    /**
     * Depends on session having been created first, because the reload branch reads session.APP_ID
     * and session.USERCODE.
     */
    void DB_INI() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Each key is read only if present, so a missing extra leaves the field at its current
            // value, which is null on a fresh start.
            if (extras.containsKey("DOCUMENT")) {
                CurrentTripItem = (DeliveryTripDetl) extras.get("DOCUMENT");
            }
            if (extras.containsKey("TRIP")) {
                CurrentTrip = (DeliveryTrip) extras.get("TRIP");
            }
        }

        // The global session is re-initialised when there is no profile or its primary database
        // name is null or empty, so queries have a database to run against.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()) {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls() {
        txtFooter = findViewById(R.id.txtFooter);

    }

    /**
     * Reads CurrentTrip and CurrentTripItem, so it has to run after DB_INI.
     */
    void loadHeader_Controls() {
        TextView lblheader = findViewById(R.id.txtHeader);
        if (CurrentTripItem == null) {
            // With no trip the header becomes just "Trip Logs: #"; RefreshMethod then closes the
            // screen anyway.
            lblheader.setText(Html.fromHtml("Trip Logs: #" + (CurrentTrip == null ? "" : CurrentTrip.SHEETNO)));
        } else {
            lblheader.setText(Html.fromHtml("Document Logs: #" + CurrentTripItem.DOCNO));
        }

        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> Out());
        imgLogo = findViewById(R.id.imgLogo);

        // Sets the initial logo from the device's connection state; later changes come through
        // networkStatusReceiver.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
    }

    /**
     * Caches the empty view and its message for ShowRecords and loads the image from
     * GLOBAL_SESSION.Full_IMAGE_URL_360 into it.
     */
    void loadEmpty_Controls() {
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
    }

    /**
     * Shows either the list or the empty view, never both; the message is reset each time, even
     * when the list is the one shown.
     */
    private void ShowRecords(boolean isVisible) {
        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));
        if (isVisible) {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        } else {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends by loading page 1, so onCreate has to call the other control loaders first; onNext
     * writes to txtFooter and the empty view.
     */
    void loadMain_Controls() {
        listDoc = findViewById(R.id.lstEvents);
        vwPager = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new DefaultItemAnimator());

        swipeRefreshLayout.setOnRefreshListener(
                () -> {
                    // The refresh spinner is hidden at once; RefreshMethod shows its own loading
                    // status through StatusView.
                    swipeRefreshLayout.setRefreshing(false);
                    RefreshMethod(last_page);
                }
        );
        // last_page is still 1 here, so the first load shows page 1.
        RefreshMethod(last_page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_logs);

        // The order matters: curActivity and session must exist before DB_INI, and DB_INI must
        // fill the trip fields before the header and the first query use them.
        try {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Set before DB_INI, because GLOBAL_SESSION.ini and LoadLocalParameters receive it.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            loadMain_Controls();
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Routes the back button through Out, so the caller gets the same result as from the power
        // button.
        Out();
    }

    /*registers the network status receiver and starts the network check service*/
    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter statusIntentFilter = new IntentFilter("network_status");
            // From Android 13 the registration call accepts an explicit export flag; older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, statusIntentFilter, Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(networkStatusReceiver, statusIntentFilter);
            }
            //start network service
            startService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Undoes what onResume set up. If registration failed there, unregistering throws, and the
        // catch turns that into a toast.
        super.onPause();
        try {
            //stop network service
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    //network status receiver
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Only the "network_status" action, compared without case, changes the logo; other
                // intents are ignored.
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status")) {
                    // A missing "server_reachable" extra counts as unreachable and shows
                    // cloud_cross.
                    boolean isReachable = intent.getBooleanExtra("server_reachable", false);
                    if (isReachable) {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    } else {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
            }
        }
    };

    /**
     * Runs the query on an IO thread and updates every view on the main thread; a null CurrentTrip
     * skips the query and closes the screen.
     */
    private void RefreshMethod(int page) {

        // Stored before the query starts, so a swipe during loading reloads the same page.
        last_page = page;
        if (CurrentTrip != null) {
            StatusView(true, "Loading Records...");
            Observable
                    .fromCallable(() -> {
                        List<DeliveryTripLog> logs = new ArrayList<>();
                        try {
                            // The query is chosen by scope. A positive DISPATCHNO selects by
                            // dispatch number, a document without one selects by TXTP and DOCNO,
                            // and no document selects the trip with dispatch 0.
                            if (CurrentTripItem != null && CurrentTripItem.DISPATCHNO > 0) {
                                logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, CurrentTripItem.DISPATCHNO, page, pagemax);
                            } else if (CurrentTripItem != null) {
                                logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, CurrentTripItem.TXTP, CurrentTripItem.DOCNO, page, pagemax);
                            } else {
                                logs = GLOBAL_SESSION.myDB.getDeliveryTripLogs(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, 0, page, pagemax);
                            }
                        } catch (Exception e) {
                            e.fillInStackTrace();
                            // Rethrown so the failure reaches onError and shows as a dialog
                            // instead of an empty list.
                            throw e;
                        }
                        return logs;
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<DeliveryTripLog>>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(List<DeliveryTripLog> list) {
                            // Clears the loading status before any view work, so an exception
                            // below still leaves the status hidden.
                            StatusView(false, "");
                            try {
                                // The footer and pager use PAGE_NUM and TOTAL_PAGES held by
                                // GLOBAL_SESSION.myDB; if TOTAL_PAGES is not positive, only a
                                // record count is shown.
                                if (GLOBAL_SESSION.myDB.TOTAL_PAGES > 0) {
                                    txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.myDB.PAGE_NUM + "/" + GLOBAL_SESSION.myDB.TOTAL_PAGES + "</b>"));
                                    // Cleared first so buttons from the previous page are not left
                                    // next to the new ones.
                                    vwPager.removeAllViews();
                                    // Each pager button is 200 pixels wide, with margins of 10
                                    // left and right and 5 top and bottom.
                                    LinearLayout.LayoutParams LButtonParams = new LinearLayout.LayoutParams(
                                            200
                                            , ViewGroup.LayoutParams.WRAP_CONTENT);
                                    LButtonParams.setMargins(10, 5, 10, 5);

                                    if (GLOBAL_SESSION.myDB.TOTAL_PAGES > 0) {
                                        // A single page gets no buttons, only the "1/1" footer,
                                        // because vwPager was already emptied.
                                        if (GLOBAL_SESSION.myDB.TOTAL_PAGES != 1 && GLOBAL_SESSION.myDB.PAGE_NUM <= GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                            boolean isShown = false;
                                            // A window of pages around the current one is drawn.
                                            // Only the page just before the current one appears on
                                            // the left, and only the page just after it (current +
                                            // 1 < to) on the right. For example, page 5 of 9
                                            // gives "<<", 4, 5, 6, ">>". Page 1 of 3 gives 1, 2,
                                            // ">>". Page 3 of 3 gives "<<", 2, 3.
                                            int to = GLOBAL_SESSION.myDB.PAGE_NUM + 2;
                                            // The "<<" button and the previous-page button appear
                                            // only past page 1.
                                            if (GLOBAL_SESSION.myDB.PAGE_NUM > 1) {
                                                Button btnfirst = new Button(curActivity);
                                                btnfirst.setLayoutParams(LButtonParams);
                                                btnfirst.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                // The tag is the page each button loads; the shared
                                                // click handler unboxes it and passes it to
                                                // RefreshMethod.
                                                btnfirst.setTag(1);
                                                btnfirst.setText("<<");
                                                btnfirst.setHint("First Page");
                                                isShown = false;

                                                btnfirst.setOnClickListener(v -> {
                                                    int tag = (int) v.getTag();
                                                    RefreshMethod(tag);
                                                });

                                                vwPager.addView(btnfirst);
                                                // Runs exactly once, with i = PAGE_NUM - 1. For page
                                                // 5 it adds a "4" button after "<<" (tag 1).
                                                for (int i = GLOBAL_SESSION.myDB.PAGE_NUM - 1; i < GLOBAL_SESSION.myDB.PAGE_NUM; i++) {
                                                    if (i > 0) {
                                                        Button btnPage = new Button(curActivity);
                                                        btnPage.setLayoutParams(LButtonParams);
                                                        btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                        btnPage.setTag(i);
                                                        btnPage.setText(String.valueOf(i));
                                                        btnPage.setHint("Page " + i);


                                                        btnPage.setOnClickListener(v -> {
                                                            int tag = (int) v.getTag();
                                                            RefreshMethod(tag);
                                                        });
                                                        vwPager.addView(btnPage);
                                                    }

                                                }
                                            } else {
                                                isShown = true;
                                            }

                                            // The current page is always drawn with button_normal
                                            // and no click listener, so tapping it does nothing.
                                            if (isShown) {
                                                Button btnPage = new Button(curActivity);
                                                btnPage.setLayoutParams(LButtonParams);
                                                btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                                btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                                btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                                vwPager.addView(btnPage);
                                            } else {
                                                if (GLOBAL_SESSION.myDB.PAGE_NUM == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                    Button btnPage = new Button(curActivity);
                                                    btnPage.setLayoutParams(LButtonParams);
                                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                                    btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                                    btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                                    vwPager.addView(btnPage);
                                                } else {
                                                    Button btnPage = new Button(curActivity);
                                                    btnPage.setLayoutParams(LButtonParams);
                                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                    btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                                    btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                                    btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                                    vwPager.addView(btnPage);
                                                }

                                            }

                                            // Also runs at most once, for PAGE_NUM + 1, and is
                                            // skipped at the last page. For page 9 of 9, no
                                            // right-hand number appears.
                                            for (int i = (GLOBAL_SESSION.myDB.PAGE_NUM + 1); i < to; i++) {
                                                if (i <= GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                                    Button btnPage = new Button(curActivity);
                                                    btnPage.setLayoutParams(LButtonParams);
                                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnPage.setTag(i);
                                                    btnPage.setText(String.valueOf(i));
                                                    btnPage.setHint("Page " + i);
                                                    btnPage.setOnClickListener(v -> {
                                                        int tag = (int) v.getTag();
                                                        RefreshMethod(tag);
                                                    });
                                                    vwPager.addView(btnPage);
                                                }
                                            }

                                            // Compares the requested page, not PAGE_NUM, with
                                            // TOTAL_PAGES. The button's tag is TOTAL_PAGES, so a
                                            // tap jumps to the last page.
                                            if (page < GLOBAL_SESSION.myDB.TOTAL_PAGES) {
                                                Button btnlast = new Button(curActivity);
                                                btnlast.setLayoutParams(LButtonParams);
                                                btnlast.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnlast.setTag(GLOBAL_SESSION.myDB.TOTAL_PAGES);
                                                btnlast.setText(">>");
                                                btnlast.setHint("Last Page");
                                                btnlast.setOnClickListener(v -> {
                                                    int tag = (int) v.getTag();
                                                    RefreshMethod(tag);
                                                });
                                                vwPager.addView(btnlast);
                                            }
                                        }
                                    }
                                } else {
                                    // Without paging information the footer shows the number of
                                    // rows returned, for example "Records 7".
                                    txtFooter.setText(Html.fromHtml("Records <b>" + list.size() + "</b>"));

                                }

                                // A new adapter is built for each result list, and the click
                                // handler below reads from that same list.
                                objAdapter = new RecyclerTripLogsAdapter(list);
                                listDoc.setAdapter(objAdapter);
                                objAdapter.setOnManipulationListener((v, position) -> {
                                    // The position indexes the list captured by this load, which
                                    // is the one the adapter shows.
                                    DeliveryTripLog data = list.get(position);
                                    try {
                                        // A log with an empty SHEETNO is refused with "Invalid
                                        // Record!!" and does not open the images screen.
                                        if (data != null && !data.SHEETNO.isEmpty()) {
                                            Intent imgTrips = new Intent(curActivity, TripImagesActivity.class);
                                            imgTrips.putExtra("TYPE", "TRANS");
                                            imgTrips.putExtra("LOG", data);
                                            imgTrips.putExtra("DOCUMENT", CurrentTripItem);
                                            imgTrips.putExtra("TRIP", CurrentTrip);
                                            // Goes through launchActivity so that the Status
                                            // returned by TripImagesActivity is handled in its
                                            // callback.
                                            launchActivity.launch(imgTrips);

                                        } else {
                                            StatusView(false, "");
                                            ErrorDialog("Invalid Record!!");
                                        }
                                    } catch (Exception ex) {
                                        StatusView(false, "");
                                        ErrorDialog(ex.getMessage());
                                    }

                                });
                                // An empty result switches to the empty view and its "No Record
                                // Found!!" message.
                                ShowRecords(!list.isEmpty());
                                // A non-empty connection error message is shown even after records
                                // were displayed.
                                if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) {
                                    ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                                }
                            } catch (Exception e) {
                                // Any failure while building the views hides the list and shows
                                // the exception message.
                                ShowRecords(false);
                                StatusView(false, "");
                                ErrorDialog(e.getMessage());
                            }

                        }

                        // A failed query reaches this method.
                        @Override
                        public void onError(Throwable e) {
                            StatusView(false, "");
                            ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            Out();
        }

    }

    /**
     * Registered as a field initializer, so the launcher exists before the activity starts, as the
     * activity result API requires.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The local session is rebuilt on every result, so any values the launched
                    // screen saved are re-read.
                    session = new LOCAL_SESSION(curActivity);
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // Show the status message returned by the launched screen
                        if (data != null) {
                            String msg = "";
                            String stat = "";
                            Bundle response = data.getExtras();
                            if (response != null) {
                                if (response.containsKey("Status")) {
                                    stat = response.getString("Status");
                                }
                                if (response.containsKey("Message")) {
                                    msg = response.getString("Message");
                                }
                                // "MSG" is checked after "Message", so when both are present "MSG"
                                // wins.
                                if (response.containsKey("MSG")) {
                                    msg = response.getString("MSG");
                                }
                            }



                            // Only RESULT_OK results reach here. Status "1" shows the message as
                            // an error and "0" as a success; an empty message shows nothing, and
                            // any other Status is ignored.
                            switch (Objects.requireNonNull(stat).toLowerCase()) {
                                case "1":
                                    if (!Objects.requireNonNull(msg).isEmpty()) {
                                        ErrorDialog(msg);
                                    }
                                    break;
                                case "0":
                                    if (!Objects.requireNonNull(msg).isEmpty()) {
                                        SuccessDialog(msg);
                                    }
                                    break;
                                // "x" closes this screen as well, finishing directly without Out,
                                // so no result is set on this path.
                                case "x":
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });
}
