/*
 * Shows the detail lines of one trip document, passed in the DOCUMENT extra, one server page at a
 * time with a numbered pager and a footer. onCreate sets up the session, the empty panel, the
 * header, the footer and the list in that order, then asks RefreshMethod for page 1. RefreshMethod
 * loads dispatch details when the document has a positive DISPATCHNO and plain document details
 * otherwise. It fetches on an IO thread, then on the main thread fills the list and rebuilds the
 * pager from the TOTAL_PAGES and PAGE_NUM that the shared GLOBAL_SESSION.connection holds after
 * the fetch. While the screen is resumed, a broadcast receiver switches the header logo between
 * the cloud and cloud_cross images as server reachability changes.
 */
package com.solrinix.gendeliverydrop.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.gendeliverydrop.view.widget.RecyclerDOCDetailsAdapter;
import com.solrinix.gendeliverydrop.view.widget.RecyclerDispatchDetAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DEBDISPDET;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.services.NetworkCheckService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Every pager button and swipe refresh calls RefreshMethod with a page number, so all navigation
 * goes through that one method and the last_page it records.
 */
public class DocDetailsActivity extends MyAppActivity {

    /**
     * Built in onCreate. DB_INI reads its APP_ID and USERCODE when the global profile needs
     * loading, so it must exist before DB_INI runs.
     */
    private LOCAL_SESSION session;
    /**
     * Set to this in onCreate and used as the context for views, resources and finishing. It is
     * null until then, so Out and the loaders must not run before onCreate assigns it.
     */
    private MyAppActivity curActivity = null;

    TextView txtFooter;
    /**
     * Empty-state panel that ShowRecords shows in place of the list when a page comes back with no
     * rows.
     */
    private View EmptyView;

    private TextView MessageEmpty;
    private RecyclerView listDoc;
    /**
     * Row that holds the page buttons. Each fetch with TOTAL_PAGES above zero clears and refills
     * it.
     */
    private LinearLayout vwPager;
    /**
     * Page most recently requested through RefreshMethod, starting at 1. Swipe refresh reloads
     * this page.
     */
    private int last_page = 1;

    private  SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Connectivity image. loadHeader_Controls sets it once, and networkStatusReceiver replaces it
     * on each network_status broadcast.
     */
    private ImageView imgLogo;
    /**
     * Trip document taken from the launching intent. It stays null when the DOCUMENT extra is
     * absent, and then the first refresh closes the screen.
     */
    private DeliveryTripDetl CurrentTripItem ;
    /**
     * Returns RESULT_OK with Status "0" to the caller and finishes. The power button, back, and a
     * refresh without a document all end here.
     */
    void Out(){

        Intent intent = new Intent();
        intent.putExtra("Status", "0");
        setResult(Activity.RESULT_OK, intent);
        curActivity.finish();

    }


    /**
     * Reads the trip document from the intent. It loads the global profile only when that profile
     * is missing or has a null or empty Primary_DB_NAME, so an already loaded profile is reused as
     * it is.
     */
    void DB_INI(){

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("DOCUMENT")) {
                // bundle.get returns Object. A value that is not a DeliveryTripDetl throws
                // ClassCastException here, and onCreate's catch turns that into a toast.
                CurrentTripItem = (DeliveryTripDetl) bundle.get("DOCUMENT");
            }
        }



        //Login DB
        if (!((GLOBAL_SESSION.CurrentProfile != null) &&
                (GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME != null) &&
                (!GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty()))) {

            // ini runs before LoadLocalParameters. Both take the activity plus one value from the
            // local session.
            GLOBAL_SESSION.ini(curActivity,session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity,session.USERCODE);

        }

    }


    /**
     * Only looks the footer up. Each fetch result writes its text later, either as the page count
     * or as the row count.
     */
    void loadFooter_Controls() {

        txtFooter   = findViewById(R.id.txtFooter);

    }

    /**
     * Titles the screen with the document number and sets the logo from a one-off connectivity
     * check. The power button leaves the screen through Out.
     */
    void loadHeader_Controls(){
        TextView txtHeader = findViewById(R.id.txtHeader);

        // Without a document the header keeps its layout text, and the first refresh then closes
        // the screen.
        if (CurrentTripItem !=null) {
            txtHeader.setText(Html.fromHtml("Details: #"+CurrentTripItem.DOCNO));
        }


        ImageButton btnPower = findViewById(R.id.btnPower);
        btnPower.setOnClickListener(v -> {
            Out();
        });

        imgLogo = findViewById(R.id.imgLogo);
        // Utils.isNetworkConnected supplies only the starting image. Later network_status
        // broadcasts report server reachability and overwrite it.
        if (Utils.isNetworkConnected(curActivity)) {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));

        } else {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }

    }

    /**
     * Must run before the first ShowRecords call, since that method writes to MessageEmpty and
     * EmptyView.
     */
    void loadEmpty_Controls() {

        //************  define variables ****************
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);
        final ImageView imgEmpty = findViewById(R.id.imgEmpty);
        // The empty-state picture is loaded from the session's Full_IMAGE_URL_360.
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360,imgEmpty);


    }

    /**
     * Shows either the list or the empty panel, never both. The empty message is rewritten on
     * every call.
     */
    private  void ShowRecords(boolean isRecords) {


        MessageEmpty.setText(Html.fromHtml("No Record Found!!"));

        if (isRecords) {
            listDoc.setVisibility(RecyclerView.VISIBLE);
            EmptyView.setVisibility(View.GONE);

        } else {
            listDoc.setVisibility(RecyclerView.GONE);
            EmptyView.setVisibility(View.VISIBLE);

        }
    }



    /**
     * Gives the list a vertical linear layout and default animations, hooks up swipe refresh, and
     * issues the first request, for page 1.
     */
    void loadMain_Controls() {

        //************  define variables ****************
        listDoc     = findViewById(R.id.lstEvents);
        vwPager     = findViewById(R.id.pagePager);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        listDoc.setLayoutManager(new LinearLayoutManager(this));
        listDoc.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());

        //************  Form Controls ****************
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // The swipe spinner is dismissed at once because RefreshMethod shows its own status
            // through StatusView. The reload repeats last_page, so a user on page 3 stays on page
            // 3.
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });

        //************  Refresh Data ****************
        RefreshMethod(1);

    }

    /**
     * Order matters here. curActivity and session come first because DB_INI and the loaders use
     * them. DB_INI must set CurrentTripItem before the header and the first refresh read it. The
     * empty, header and footer views are found before loadMain_Controls starts the fetch whose
     * result writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setup Screen Layout
        setContentView(R.layout.activity_doc_details);

        try {
             Binding(SplashActivity.class);

            //Full Screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            //Setup Core Variables
            curActivity = this;
            session     = new LOCAL_SESSION(this);


            // Setup Class References
            DB_INI();

            //Load Screen Components
            loadEmpty_Controls();
            loadHeader_Controls();
            loadFooter_Controls();
            loadMain_Controls();


        } catch (Exception e) {
            // Any failure during setup shows its message in a long toast. The activity stays open
            // with whatever views had been set up by then.
            e.fillInStackTrace();
            Toast.makeText(this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        // Out sets the "0" status result and finishes.
        Out();

    }
    /**
     * Handles network_status broadcasts. It shows cloud when server_reachable is true and
     * cloud_cross otherwise; a missing extra counts as unreachable.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent != null) {
                    String action = intent.getAction();
                    // The action is compared ignoring case, and any other action leaves the logo
                    // unchanged.
                    if (action != null && action.equalsIgnoreCase("network_status")) {
                        boolean isReachable = intent.getBooleanExtra("server_reachable", false);
                        if (isReachable) {
                            // Server is reachable
                            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));

                        } else {
                            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));

                        }
                    }
                }

            } catch (Exception ex) {
                // Any exception while updating the logo is swallowed, so a broadcast only ever
                // changes the image or does nothing.
                ex.fillInStackTrace();
            }
        }
    };
    /**
     * The receiver is registered and the service started on every resume, and onPause undoes both,
     * so logo updates arrive only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Register the receiver
        try {
            IntentFilter filter = new IntentFilter("network_status");
            // The RECEIVER_EXPORTED constant exists only from TIRAMISU on, so older releases use
            // the two-argument form without a flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(networkStatusReceiver, filter, Context.RECEIVER_EXPORTED);
            }else{
                registerReceiver(networkStatusReceiver, filter);
            }

            // Start the service
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            // The service is started after the receiver is registered and stopped again in
            // onPause.
            startService(serviceIntent);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onResume]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister the receiver
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after registration failed in onResume. The catch below turns
            // that into a toast.
            unregisterReceiver(networkStatusReceiver);

            // Stop the service
            Intent serviceIntent = new Intent(this, NetworkCheckService.class);
            stopService(serviceIntent);
        } catch (Exception ex) {
            ex.fillInStackTrace();
            Toast.makeText(this, "[onPause]: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the requested page, then loads it for the current document. A positive DISPATCHNO
     * selects dispatch detail rows; zero or negative selects document detail rows. Each path
     * fetches on an IO thread and hands one list to onNext on the main thread.
     */
    private void RefreshMethod(int pageNumber) {
        last_page = pageNumber;
        if (CurrentTripItem!=null) {

            if (CurrentTripItem.DISPATCHNO>0) {

                StatusView(true, "Loading Records...");
                // fromCallable emits the returned list once and then completes. If the call
                // returned null, RxJava would signal onError instead of onNext.
                Observable.fromCallable(() -> {

                    List<DEBDISPDET> dataset = new ArrayList<>();
                    // Any exception from the server call is swallowed and the empty list is
                    // returned, so a failed fetch shows the empty panel rather than reaching
                    // onError.
                    try {

                        // The dispatch lookup is keyed by dispatch number (as text), transaction
                        // type and document number, a page at a time. The three empty strings are
                        // passed as they stand.
                        dataset = GLOBAL_SESSION.connection.GetDebDispDet(
                                GLOBAL_SESSION.APP_VERSION,
                                String.valueOf(CurrentTripItem.DISPATCHNO),
                                "",
                                "",
                                "",
                                CurrentTripItem.TXTP,
                                CurrentTripItem.DOCNO,
                                pageNumber);

                    } catch (Exception ex) {
                        ex.fillInStackTrace();

                    }

                    return dataset;
                })
                        .subscribeOn(Schedulers.io()) // Load the data on the IO thread
                        .observeOn(AndroidSchedulers.mainThread()) // Update UI on the main thread
                        .subscribe(new Observer<List<DEBDISPDET>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull List<DEBDISPDET> details) {


                                // The loading status is cleared before anything is drawn, so it
                                // goes away even if drawing fails.
                                StatusView(false, "");
                                try {
                                    boolean isFirst = true;
                                    //Display Last Page & Pager
                                    if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                        // The footer shows the PAGE_NUM and TOTAL_PAGES that the
                                        // connection holds after this fetch, not the requested
                                        // pageNumber.
                                        txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                        // Old buttons are removed only on this path. When
                                        // TOTAL_PAGES is zero, the pager row keeps whatever it
                                        // already held.
                                        vwPager.removeAllViews();


                                        // Every button added below shares one width of 200 and
                                        // margins of 10 across and 5 down.
                                        LinearLayout.LayoutParams LParam200 = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        LParam200.setMargins(10, 5, 10, 5);

                                        // Buttons are built only when there is more than one page
                                        // and the requested page is within range. With TOTAL_PAGES
                                        // of 1, or a pageNumber of 6 against 5 pages, the row
                                        // stays empty after clearing.
                                        if   (
                                            (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) &&
                                            (GLOBAL_SESSION.connection.TOTAL_PAGES!=1)  &&
                                            (pageNumber<=GLOBAL_SESSION.connection.TOTAL_PAGES)

                                        )
                                        {

                                        // For page p of T, the row gets a first-page button and
                                        // p-1 when p>1, then p, then p+1 if it exists, then a
                                        // last-page button when p<T. For example, p=3, T=5 gives
                                        // << 2 3 4 >>; p=1, T=5 gives 1 2 >>; p=5, T=5 gives << 4
                                        // 5.
                                        int i=pageNumber;
                                        if (i > 1) {
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            // The tag holds the target page. The click handler
                                            // casts it back to int and passes it to RefreshMethod.
                                            btnResource.setTag(1);
                                            btnResource.setText("<<");
                                            btnResource.setHint("First Page");
                                            btnResource.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);

                                            });
                                            vwPager.addView(btnResource);

                                            // Runs once, for x = p-1. That value is at least 1
                                            // here because p > 1.
                                            for (int x = (pageNumber-1); x < pageNumber; x++) {
                                                if (x>0) {
                                                    Button btnNumb = new Button(curActivity);
                                                    btnNumb.setLayoutParams(LParam200);
                                                    btnNumb.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnNumb.setTag(x);
                                                    btnNumb.setText(String.valueOf(x));
                                                    btnNumb.setHint("Page " + x);
                                                    btnNumb.setOnClickListener(view -> {
                                                        int page = (int) view.getTag();
                                                        RefreshMethod(page);
                                                    });
                                                    vwPager.addView(btnNumb);
                                                }
                                            }

                                            // isFirst stays true only on page 1, which marks that
                                            // no buttons were added before the current one.
                                            isFirst=false;
                                        }

                                        // The current-page button uses the button_normal
                                        // background instead of button_white and has no click
                                        // listener, so pressing it does nothing.
                                        if (isFirst) {
                                            //First Button
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btnResource.setTag(pageNumber);
                                            btnResource.setText(String.valueOf(pageNumber));
                                            btnResource.setHint("Page " + pageNumber);
                                            vwPager.addView(btnResource);
                                        } else {

                                            // Both branches build the same current-page button.
                                            if (pageNumber == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                //Last Button
                                                Button btnResource = new Button(curActivity);
                                                btnResource.setLayoutParams(LParam200);
                                                btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnResource.setTag(pageNumber);
                                                btnResource.setText(String.valueOf(pageNumber));
                                                btnResource.setHint("Page " + pageNumber);
                                                vwPager.addView(btnResource);
                                            } else {
                                                Button btnResource = new Button(curActivity);
                                                btnResource.setLayoutParams(LParam200);
                                                btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnResource.setTag(pageNumber);
                                                btnResource.setText(String.valueOf(pageNumber));
                                                btnResource.setHint("Page " + pageNumber);
                                                vwPager.addView(btnResource);
                                            }
                                        }


                                        // This loop also runs once. It adds page p+1 only when
                                        // that does not exceed TOTAL_PAGES.
                                        i=pageNumber+1;
                                        for (int x = i; x < (i+1); x++) {

                                            if (x<=GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btnNumb = new Button(curActivity);
                                                btnNumb.setLayoutParams(LParam200);
                                                btnNumb.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnNumb.setTag(x);
                                                btnNumb.setText(String.valueOf(x));
                                                btnNumb.setHint("Page " + x);
                                                btnNumb.setOnClickListener(view -> {
                                                    int page = (int) view.getTag();
                                                    RefreshMethod(page);
                                                });
                                                vwPager.addView(btnNumb);
                                            }

                                        }

                                        // Tagged with TOTAL_PAGES, so a click jumps straight to
                                        // the final page.
                                        if (pageNumber < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnResource.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btnResource.setText(">>");
                                            btnResource.setHint("Last Page");
                                            btnResource.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);

                                            });
                                            vwPager.addView(btnResource);
                                        }

                                    }



                                }else {
                                    // When the connection reports no page count, the footer shows
                                    // only the number of rows returned.
                                    txtFooter.setText(Html.fromHtml("Records <b>" + details.size()+ "</b>"));
                                }
                                    // A new adapter replaces the list contents on every fetch.
                                    RecyclerDispatchDetAdapter adapter = new RecyclerDispatchDetAdapter(details);
                                    listDoc.setAdapter(adapter);
                                    adapter.setOnClickListner((view, position) -> {
                                    });

                                    // An empty list, including one returned after a swallowed
                                    // failure, shows the empty panel.
                                    ShowRecords(!details.isEmpty());

                                    // The connection's ErrorMessage is checked after the rows are
                                    // shown. A non-empty message opens an error dialog over
                                    // whatever rows were drawn.
                                    if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) {
                                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                                    }
                                } catch (Exception ex) {
                                    // An exception while drawing hides the list, clears the status
                                    // and reports the message in a dialog.
                                    ShowRecords(false);
                                    StatusView(false, "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // In this dispatch path, errors that reach onError go to
                                // FatalError with true. The document path shows an ErrorDialog
                                // instead.
                                FatalError(e.getMessage(),true); // Handle error cases
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } else {
                // Document details path. Its footer and pager handling repeat the dispatch path
                // above, with RecyclerDOCDetailsAdapter drawing the rows.
                StatusView(true, "Loading Records...");
                Observable.fromCallable(() -> {
                    List<DOCDetails> dataset = new ArrayList<>();
                    // As in the dispatch path, exceptions are swallowed and an empty list comes
                    // back.
                    try {

                        // Document details are keyed by transaction type and document number, a page
                        // at a time.
                        dataset = GLOBAL_SESSION.connection.GetDocumentDetails(
                                CurrentTripItem.TXTP,
                                CurrentTripItem.DOCNO,
                                pageNumber);
                    } catch (Exception ex) {
                        ex.fillInStackTrace();

                    }

                    return dataset;
                })
                        .subscribeOn(Schedulers.io()) // Load the data on the IO thread
                        .observeOn(AndroidSchedulers.mainThread()) // Update UI on the main thread
                        .subscribe(new Observer<List<DOCDetails>>() {
                            @Override
                            public void onSubscribe(@NonNull Disposable d) {
                            }

                            @Override
                            public void onNext(@NonNull List<DOCDetails> details) {


                                StatusView(false, "");
                                try {
                                    boolean isFirst = true;
                                    //Display Last Page & Pager
                                    if (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) {
                                        // The footer again comes from the connection's state after
                                        // this fetch.
                                        txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.connection.PAGE_NUM + "/" + GLOBAL_SESSION.connection.TOTAL_PAGES + "</b>"));
                                        vwPager.removeAllViews();


                                        LinearLayout.LayoutParams LParam200 = new LinearLayout.LayoutParams(200, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        LParam200.setMargins(10, 5, 10, 5);

                                        // Same rule as the dispatch pager: buttons appear only for
                                        // several pages and a pageNumber within range.
                                        if   (
                                            (GLOBAL_SESSION.connection.TOTAL_PAGES > 0) &&
                                            (GLOBAL_SESSION.connection.TOTAL_PAGES!=1)  &&
                                            (pageNumber<=GLOBAL_SESSION.connection.TOTAL_PAGES)

                                        )
                                        {

                                        // Same layout as the dispatch pager. For example, p=2, T=2
                                        // gives << 1 2, with no next or last button.
                                        int i=pageNumber;
                                        if (i > 1) {
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnResource.setTag(1);
                                            btnResource.setText("<<");
                                            btnResource.setHint("First Page");
                                            btnResource.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);

                                            });
                                            vwPager.addView(btnResource);

                                            for (int x = (pageNumber-1); x < pageNumber; x++) {
                                                if (x>0) {
                                                    Button btnNumb = new Button(curActivity);
                                                    btnNumb.setLayoutParams(LParam200);
                                                    btnNumb.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnNumb.setTag(x);
                                                    btnNumb.setText(String.valueOf(x));
                                                    btnNumb.setHint("Page " + x);
                                                    btnNumb.setOnClickListener(view -> {
                                                        int page = (int) view.getTag();
                                                        RefreshMethod(page);
                                                    });
                                                    vwPager.addView(btnNumb);
                                                }
                                            }

                                            // isFirst stays true only on page 1.
                                            isFirst=false;
                                        }

                                        if (isFirst) {
                                            //First Button
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btnResource.setTag(pageNumber);
                                            btnResource.setText(String.valueOf(pageNumber));
                                            btnResource.setHint("Page " + pageNumber);
                                            vwPager.addView(btnResource);
                                        } else {

                                            // Both branches add the same current-page button,
                                            // which has no click listener.
                                            if (pageNumber == GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                //Last Button
                                                Button btnResource = new Button(curActivity);
                                                btnResource.setLayoutParams(LParam200);
                                                btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnResource.setTag(pageNumber);
                                                btnResource.setText(String.valueOf(pageNumber));
                                                btnResource.setHint("Page " + pageNumber);
                                                vwPager.addView(btnResource);
                                            } else {
                                                Button btnResource = new Button(curActivity);
                                                btnResource.setLayoutParams(LParam200);
                                                btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnResource.setTag(pageNumber);
                                                btnResource.setText(String.valueOf(pageNumber));
                                                btnResource.setHint("Page " + pageNumber);
                                                vwPager.addView(btnResource);
                                            }
                                        }


                                        // Adds page p+1 once, only when it is within TOTAL_PAGES.
                                        i=pageNumber+1;
                                        for (int x = i; x < (i+1); x++) {

                                            if (x<=GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                                Button btnNumb = new Button(curActivity);
                                                btnNumb.setLayoutParams(LParam200);
                                                btnNumb.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnNumb.setTag(x);
                                                btnNumb.setText(String.valueOf(x));
                                                btnNumb.setHint("Page " + x);
                                                btnNumb.setOnClickListener(view -> {
                                                    int page = (int) view.getTag();
                                                    RefreshMethod(page);
                                                });
                                                vwPager.addView(btnNumb);
                                            }

                                        }

                                        // Tagged with TOTAL_PAGES, so a click jumps to the final
                                        // page.
                                        if (pageNumber < GLOBAL_SESSION.connection.TOTAL_PAGES) {
                                            Button btnResource = new Button(curActivity);
                                            btnResource.setLayoutParams(LParam200);
                                            btnResource.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnResource.setTag(GLOBAL_SESSION.connection.TOTAL_PAGES);
                                            btnResource.setText(">>");
                                            btnResource.setHint("Last Page");
                                            btnResource.setOnClickListener(view -> {
                                                int page = (int) view.getTag();
                                                RefreshMethod(page);

                                            });
                                            vwPager.addView(btnResource);
                                        }

                                    }



                                }else {
                                    // Row count, shown when the connection reports no pages.
                                    txtFooter.setText(Html.fromHtml("Records <b>" +details.size()+ "</b>"));
                                }
                                    RecyclerDOCDetailsAdapter adapter = new RecyclerDOCDetailsAdapter(details);
                                    listDoc.setAdapter(adapter);
                                    adapter.setOnClickListner((view, position) -> {
                                    });

                                    // An empty result shows the empty panel instead of the list.
                                    ShowRecords(!details.isEmpty());

                                    // A non-empty ErrorMessage on the connection opens a dialog
                                    // after the rows are drawn.
                                    if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) {
                                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                                    }
                                } catch (Exception ex) {
                                    // Drawing failures hide the list and report the message.
                                    ShowRecords(false);
                                    StatusView(false, "");
                                    ErrorDialog(ex.getMessage());
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Errors signalled to onError are shown in a dialog, and the
                                // screen stays open.
                                ErrorDialog(e.getMessage()); // Handle error cases
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            }
        } else {
            // Without a document there is nothing to load, so the screen returns Status "0" and
            // closes.
            Out();
        }
    }


}
