/*
 * Shows a delivery trip's stored images in a paged grid. The grid can be narrowed to one trip
 * document when a DOCUMENT extra is passed, or to one trip log entry when a LOG extra is passed,
 * and the log wins if both are present. onCreate reads the extras and makes sure the global
 * session is loaded, then builds the header, empty view and footer before loadMain_Controls starts
 * the first load through RefreshMethod. RefreshMethod queries one page on an io thread, then fills
 * the grid, footer and a row of page buttons on the main thread; each button click calls
 * RefreshMethod again. A receiver registered between onResume and onPause swaps the cloud icon on
 * reachability broadcasts, and the back key, the power button and a missing trip all leave through
 * Out.
 */
package com.solrinix.gendeliverydrop.view;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.gendeliverydrop.view.widget.GridTripImageAdapter;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.LOCAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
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
 * StatusView, SuccessDialog, ErrorDialog and Binding are not declared here, so they come from the
 * MyAppActivity superclass chain.
 */
public class TripImagesActivity extends MyAppActivity
{
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Grid filled by a new adapter on every load; ShowRecords hides it when the page has no
     * images.
     */
    private GridView listDoc;
    /**
     * Required for any load: RefreshMethod calls Out instead of querying when this is null.
     */
    private DeliveryTrip CurrentTrip;
    /**
     * When set and no log is given, the query and the header are limited to this document's TXTP
     * and DOCNO.
     */
    private DeliveryTripDetl CurrentTripItem;
    /**
     * Takes precedence over CurrentTripItem in both the header and the query, and also adds its
     * ACTIONVALUE as a filter.
     */
    private DeliveryTripLog CurrentTripLog;
    private GridTripImageAdapter objAdapter;
    private View EmptyView;
    private TextView MessageEmpty;
    private ImageView imgLogo;
    /**
     * Passed as the page size to every image query, so each grid page holds at most 12 images.
     */
    private final int pagemax = 12;//Page Records
    /**
     * Set to this in onCreate and used as the Context inside lambdas and callbacks; it is null
     * until onCreate runs.
     */
    private MyAppActivity curActivity = null;
    /**
     * The page last requested, kept so a swipe refresh reloads the same page instead of jumping
     * back to page 1.
     */
    private int last_page = 1;
    private LOCAL_SESSION session;
    /**
     * Container for the runtime page buttons, cleared and rebuilt on each load that reports pages.
     */
    private LinearLayout vwPager;
    TextView txtFooter;
    /**
     * Registered in onResume and unregistered in onPause, so the icon only changes while the
     * screen is in the foreground; imgLogo is already set by then because onCreate runs first.
     */
    private final BroadcastReceiver networkStatusReceiver = new BroadcastReceiver()
    {
        @SuppressLint("UseCompatLoadingForDrawables")
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("network_status"))
                {
                    // A broadcast without the extra counts as unreachable and shows the crossed
                    // cloud.
                    boolean reachable = intent.getBooleanExtra("server_reachable", false);
                    if (reachable)
                    {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
                    }
                    else
                    {
                        imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
                    }
                }
            }
            catch (Exception ex)
            {
                ex.fillInStackTrace();
            }
        }
    };
    /**
     * Created in a field initializer because registerForActivityResult has to be called before the
     * activity is started; the callback reads a Status and message that the launched screen
     * returns.
     */
    protected ActivityResultLauncher<Intent> launchActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>()
            {
                @Override
                public void onActivityResult(ActivityResult result)
                {
                    // The local session is read again, so values the other screen may have saved
                    // are seen here.
                    session = new LOCAL_SESSION(curActivity);

                    if (result.getResultCode() == Activity.RESULT_OK)
                    {
                        Intent data = result.getData();
                        // There are no request codes
                        if (data != null)
                        {
                            // Both default to empty, so a missing key matches no case below and no
                            // dialog is shown.
                            String Status = "";
                            String Message = "";
                            Bundle res = data.getExtras();
                            if (res != null)
                            {
                                if (res.containsKey("Status"))
                                {
                                    Status = res.getString("Status");
                                }
                                if (res.containsKey("Message"))
                                {
                                    Message = res.getString("Message");
                                }
                                // Checked after Message, so when a result carries both keys the
                                // MSG text is the one shown.
                                if (res.containsKey("MSG"))
                                {
                                    Message = res.getString("MSG");
                                }
                            }
                            // The lowercasing lets "X" close the screen as well; any other status,
                            // including the empty default, does nothing.
                            switch (Objects.requireNonNull(Status).toLowerCase())
                            {
                                case "0": //Success
                                    if (!Objects.requireNonNull(Message).isEmpty())
                                    {
                                        SuccessDialog(Message);
                                    }
                                    break;
                                case "1": //Error
                                    if (!Objects.requireNonNull(Message).isEmpty())
                                    {
                                        ErrorDialog(Message);
                                    }
                                    break;
                                case "x":
                                    // Closes this screen without setting a result of its own,
                                    // unlike Out.
                                    curActivity.finish();
                                    break;
                            }
                        }
                    }
                }
            });

    /**
     * Reports Status "0" with RESULT_OK to whichever screen started this one, then closes it; the
     * caller gets the same answer whether images were shown or the trip was missing.
     */
    void Out()
    {
        final Intent i = new Intent();
        i.putExtra("Status", "0");
        setResult(Activity.RESULT_OK, i);
        curActivity.finish();
    }

    /**
     * Must run after session is assigned, because the fallback below reads session.APP_ID and
     * session.USERCODE.
     */
    void DB_INI()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            if (bundle.containsKey("DOCUMENT"))
            {
                // The extras are cast straight to the model types; a value of another type throws
                // ClassCastException, which onCreate's catch turns into a "Window Error" toast.
                CurrentTripItem = (DeliveryTripDetl) bundle.get("DOCUMENT");
            }

            if (bundle.containsKey("TRIP"))
            {
                CurrentTrip = (DeliveryTrip) bundle.get("TRIP");
            }
            if (bundle.containsKey("LOG"))
            {
                CurrentTripLog = (DeliveryTripLog) bundle.get("LOG");
            }
        }
        // The global session is rebuilt from the local session when it has no profile or no
        // primary database name, and this happens before loadMain_Controls issues any myDB query.
        if (GLOBAL_SESSION.CurrentProfile == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME == null || GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME.isEmpty())
        {
            GLOBAL_SESSION.ini(curActivity, session.APP_ID);
            GLOBAL_SESSION.LoadLocalParameters(curActivity, session.USERCODE);
        }
    }

    void loadFooter_Controls()
    {
        //Start Bottom Fixed Part
        txtFooter = findViewById(R.id.txtFooter);
        //Stop Bottom Fixed Part
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    void loadHeader_Controls()
    {
        //Start Top Fixed Part
        TextView txtHeader = findViewById(R.id.txtHeader);

        // Header priority matches the query priority in RefreshMethod: log first, then document,
        // then the whole trip.
        if (CurrentTripLog != null)
        {
            // A log with an empty COMMENT is titled by its action value instead, e.g. "Trip
            // Images: #" followed by ACTIONVALUE.
            txtHeader.setText(Html.fromHtml("Trip Images: " + (CurrentTripLog.COMMENT.isEmpty() ? "#" + CurrentTripLog.ACTIONVALUE : CurrentTripLog.COMMENT)));
        }
        else
        {
            if (CurrentTripItem == null)
            {
                // With no trip the title ends in a bare "#"; RefreshMethod then closes the screen
                // anyway.
                txtHeader.setText(Html.fromHtml("Trip Images: #" + (CurrentTrip == null ? "" : CurrentTrip.SHEETNO)));
            }
            else
            {
                txtHeader.setText(Html.fromHtml("Document Images: #" + CurrentTripItem.DOCNO));
            }
        }
        ImageButton btnPower = findViewById(R.id.btnPower);
        // Leaving by the power button returns the same result as the back key.
        btnPower.setOnClickListener(v -> Out());

        //Online Logo
        imgLogo = findViewById(R.id.imgLogo);
        // Sets the starting icon from the device's connection state; later broadcasts replace it
        // with server reachability.
        if (Utils.isNetworkConnected(curActivity))
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud));
        }
        else
        {
            imgLogo.setImageDrawable(curActivity.getResources().getDrawable(R.drawable.cloud_cross));
        }
        //Stop Top Fixed Part
    }

    void loadEmpty_Controls()
    {
        //Start Empty View
        EmptyView = findViewById(R.id.EmptyForm);
        MessageEmpty = findViewById(R.id.txtEmpty);

        ImageView imgEmpty = findViewById(R.id.imgEmpty);
        Utils.DisplayImage(curActivity, GLOBAL_SESSION.Full_IMAGE_URL_360, imgEmpty);
        //Stop Empty View
    }

    /**
     * Shows the grid when state is true and the empty form otherwise; the empty message is reset
     * on every call.
     */
    private void ShowRecords(boolean state)
    {
        MessageEmpty.setText(Html.fromHtml("No Images Found!!"));
        if (!state)
        {
            listDoc.setVisibility(View.GONE);
            EmptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            listDoc.setVisibility(View.VISIBLE);
            EmptyView.setVisibility(View.GONE);
        }
    }

    void loadMain_Controls()
    {
        //Start Middle Scrollable Part
        listDoc = findViewById(R.id.lstRecords);
        vwPager = findViewById(R.id.pagePager);
        //SwipeRefresh
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        // The spinner is hidden at once because StatusView shows the loading state, and the
        // refresh reloads last_page rather than page 1.
        swipeRefreshLayout.setOnRefreshListener(() ->
        {
            swipeRefreshLayout.setRefreshing(false);
            RefreshMethod(last_page);
        });
        // Every opening of the screen starts on page 1.
        RefreshMethod(1);
        //Stop Middle Scrollable Part
    }

    @SuppressLint({"SourceLockedOrientationActivity", "UseCompatLoadingForDrawables"})
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before the load methods below, since each of them looks up its
        // views by id.
        setContentView(R.layout.activity_trip_images);
        try
        {
            Binding(SplashActivity.class);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // curActivity and session are assigned before DB_INI and the loaders, which both
            // depend on.
            curActivity = this;
            session = new LOCAL_SESSION(this);
            DB_INI();
            loadHeader_Controls();
            loadEmpty_Controls();
            loadFooter_Controls();
            // Runs last because its first RefreshMethod call uses the trip read by DB_INI, and its
            // results later fill the footer and empty views found by the earlier loaders.
            loadMain_Controls();
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
            Toast.makeText(TripImagesActivity.this, "Window Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key gives the caller the same RESULT_OK answer as the power button.
        Out();
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    @Override
    protected void onResume()
    {
        super.onResume();
        try
        {
            // The action string must match the check in networkStatusReceiver.onReceive.
            IntentFilter intentFilter = new IntentFilter("network_status");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                // From API 33 an explicit export flag is passed with the receiver registration;
                // older versions take the two-argument form.
                registerReceiver(networkStatusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
            else
            {
                registerReceiver(networkStatusReceiver, intentFilter);
            }
            // The check service runs only while the screen is resumed and is stopped again in
            // onPause.
            startService(new Intent(this, NetworkCheckService.class));
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
            Toast.makeText(TripImagesActivity.this, "[onResume]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try
        {
            // If registration in onResume failed, unregistering throws IllegalArgumentException,
            // which the catch turns into a toast.
            unregisterReceiver(networkStatusReceiver);
            stopService(new Intent(this, NetworkCheckService.class));
        }
        catch (Exception e)
        {
            e.fillInStackTrace();
            Toast.makeText(TripImagesActivity.this, "[onPause]: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads one page of images and redraws the grid, footer and pager; every page button and the
     * swipe refresh come back through here with a new page number.
     */
    private void RefreshMethod(int page)
    {
        // Stored before the trip check, so a refresh retries the same page number.
        last_page = page;
        // Loading records
        if (CurrentTrip != null)
        {
            //Back Task
            StatusView(true, "Loading Records...");
            // The query runs on an io thread and the result is delivered on the main thread,
            // because the Observer below touches views.
            Observable.fromCallable(() ->
                    {
                        List<DeliveryTripImage> page_image_list = new ArrayList<>();
                        try
                        {
                            // The choice follows the same priority as the header: a log narrows by
                            // TXTP, DOCNO and ACTIONVALUE; a document narrows by TXTP and DOCNO;
                            // otherwise empty strings are passed for both.
                            if (CurrentTripLog != null)//Page Trip Log Images
                            {
                                page_image_list = GLOBAL_SESSION.myDB.getDeliveryTripImages(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, CurrentTripLog.TXTP, CurrentTripLog.DOCNO, CurrentTripLog.ACTIONVALUE, page, pagemax);
                            }
                            else if (CurrentTripItem != null)//Page Trip Item Images
                            {
                                page_image_list = GLOBAL_SESSION.myDB.getDeliveryTripImages(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, CurrentTripItem.TXTP, CurrentTripItem.DOCNO, page, pagemax);
                            }
                            else//Page Trip Images
                            {
                                page_image_list = GLOBAL_SESSION.myDB.getDeliveryTripImages(CurrentTrip.CO, CurrentTrip.BRANCH, CurrentTrip.SHEETNO, "", "", page, pagemax);
                            }
                        }
                        catch (Exception e)
                        {
                            // A query failure reaches onError, which reports it.
                            e.fillInStackTrace();
                            throw e;
                        }
                        return page_image_list;
                    }
            ).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<List<DeliveryTripImage>>()
                    {
                        @Override
                        public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d)
                        {
                        }

                        @Override
                        public void onNext(@io.reactivex.rxjava3.annotations.NonNull List<DeliveryTripImage> page_image_list)
                        {
                            // Ends the "Loading Records..." state before any views change.
                            StatusView(false, "");
                            try
                            {
                                // TOTAL_PAGES and PAGE_NUM are read from myDB after the query, so
                                // the pager shows what the query reported rather than the page
                                // that was asked for.
                                if (GLOBAL_SESSION.myDB.TOTAL_PAGES > 0)//Paging Exist
                                {
                                    // The footer shows the position as current/total, e.g. "3/5".
                                    txtFooter.setText(Html.fromHtml("<b>" + GLOBAL_SESSION.myDB.PAGE_NUM + "/" + GLOBAL_SESSION.myDB.TOTAL_PAGES + "</b>"));
                                    // Clearing first keeps buttons from earlier loads from piling
                                    // up in the row.
                                    vwPager.removeAllViews();
                                    //Dynamic Add Buttons at runtime
                                    LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // Every page button shares these params: 200 pixels wide with
                                    // 10-pixel side margins and 5-pixel top and bottom margins.
                                    buttonLayoutParams.setMargins(10, 5, 10, 5);
                                    //Show 3 Pages Begin
                                    if (GLOBAL_SESSION.myDB.TOTAL_PAGES > 0 && GLOBAL_SESSION.myDB.TOTAL_PAGES != 1 && GLOBAL_SESSION.myDB.PAGE_NUM <= GLOBAL_SESSION.myDB.TOTAL_PAGES)
                                    {
                                        // Buttons here
                                        int from = GLOBAL_SESSION.myDB.PAGE_NUM - 1;
                                        // Buttons are built only when there is more than one page
                                        // and PAGE_NUM is within range. The window runs from one
                                        // page before to one page after the current page, plus
                                        // first and last jumps. With TOTAL_PAGES 5 the row is "<<
                                        // 2 [3] 4 >>" on page 3, "[1] 2 >>" on page 1 and "<< 4
                                        // [5]" on page 5.
                                        int to = GLOBAL_SESSION.myDB.PAGE_NUM + 2;
                                        int show_default = 0;
                                        // On the first page there is nothing before it, so the
                                        // first-page and previous-page buttons are skipped.
                                        if (GLOBAL_SESSION.myDB.PAGE_NUM <= 1)//Start From Page1
                                        {
                                            show_default = 1;
                                        }
                                        else //From middle
                                        {
                                            //First Button
                                            Button btnFirst = new Button(curActivity);
                                            // The "<<" button holds 1 in its tag, so its click
                                            // reloads page 1.
                                            btnFirst.setLayoutParams(buttonLayoutParams);
                                            btnFirst.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnFirst.setTag(1);
                                            btnFirst.setText("<<");
                                            btnFirst.setHint("First Page");
                                            // Single OK OnClick Listener
                                            btnFirst.setOnClickListener(v ->
                                            {
                                                // The tag holds a boxed Integer set with setTag, and
                                                // the cast unboxes it into the page number to load.
                                                int page = (int) v.getTag();
                                                RefreshMethod(page);
                                            });
                                            vwPager.addView(btnFirst);
                                            //Load middle numbers
                                            for (int i = from; i < GLOBAL_SESSION.myDB.PAGE_NUM; i++)
                                            {
                                                // Skips page 0, which can only come up when PAGE_NUM
                                                // is 1 or less.
                                                if (i > 0)
                                                {
                                                    Button btnPage = new Button(curActivity);
                                                    btnPage.setLayoutParams(buttonLayoutParams);
                                                    btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                    btnPage.setTag(i);
                                                    btnPage.setText(String.valueOf(i));
                                                    btnPage.setHint("Page " + i);
                                                    // Single OK OnClick Listener
                                                    btnPage.setOnClickListener(v ->
                                                    {
                                                        int page = (int) v.getTag();
                                                        RefreshMethod(page);
                                                    });
                                                    vwPager.addView(btnPage);
                                                }
                                            }
                                        }
                                        // The current page gets the button_normal background and
                                        // no click listener, so it stands out and cannot reload
                                        // itself.
                                        if (show_default == 1)
                                        {
                                            //Show current page
                                            Button btnPage = new Button(curActivity);
                                            btnPage.setLayoutParams(buttonLayoutParams);
                                            btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                            btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                            btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                            btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                            vwPager.addView(btnPage);
                                        }
                                        else
                                        {
                                            // Both branches draw the same current-page button, so
                                            // the row looks the same either way.
                                            if (GLOBAL_SESSION.myDB.PAGE_NUM == GLOBAL_SESSION.connection.TOTAL_PAGES)
                                            {
                                                //Show current page
                                                Button btnPage = new Button(curActivity);
                                                btnPage.setLayoutParams(buttonLayoutParams);
                                                btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                                btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                                btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                                vwPager.addView(btnPage);
                                            }
                                            else
                                            {
                                                //Show current page
                                                Button btnPage = new Button(curActivity);
                                                btnPage.setLayoutParams(buttonLayoutParams);
                                                btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_normal));
                                                btnPage.setTag(GLOBAL_SESSION.myDB.PAGE_NUM);
                                                btnPage.setText(String.valueOf(GLOBAL_SESSION.myDB.PAGE_NUM));
                                                btnPage.setHint("Page " + GLOBAL_SESSION.myDB.PAGE_NUM);
                                                vwPager.addView(btnPage);
                                            }
                                        }
                                        //Next page numbers
                                        for (int i = GLOBAL_SESSION.myDB.PAGE_NUM + 1; i < to; i++)
                                        {
                                            // With to = PAGE_NUM + 2, at most one next-page button
                                            // is added, and none on the last page.
                                            if (i <= GLOBAL_SESSION.myDB.TOTAL_PAGES)
                                            {
                                                Button btnPage = new Button(curActivity);
                                                btnPage.setLayoutParams(buttonLayoutParams);
                                                btnPage.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                                btnPage.setTag(i);
                                                btnPage.setText(String.valueOf(i));
                                                btnPage.setHint("Page " + i);
                                                // Single OK OnClick Listener
                                                btnPage.setOnClickListener(v ->
                                                {
                                                    int page = (int) v.getTag();
                                                    RefreshMethod(page);
                                                });
                                                vwPager.addView(btnPage);
                                            }
                                        }
                                        //Last Page Button
                                        if (page < GLOBAL_SESSION.myDB.TOTAL_PAGES)//Last Page Present
                                        {
                                            // Shown only while the requested page is before the
                                            // last one; its tag holds TOTAL_PAGES, so clicking
                                            // jumps to the end.
                                            Button btnLast = new Button(curActivity);
                                            btnLast.setLayoutParams(buttonLayoutParams);
                                            btnLast.setBackground(curActivity.getResources().getDrawable(R.drawable.button_white));
                                            btnLast.setTag(GLOBAL_SESSION.myDB.TOTAL_PAGES);
                                            btnLast.setText(">>");
                                            btnLast.setHint("Last Page");
                                            // Single OK OnClick Listener
                                            btnLast.setOnClickListener(v ->
                                            {
                                                int page = (int) v.getTag();
                                                RefreshMethod(page);
                                            });
                                            vwPager.addView(btnLast);
                                        }
                                    }
                                }
                                else
                                {
                                    // When the query reports no pages, the footer shows this
                                    // page's record count instead, e.g. "Records 7".
                                    txtFooter.setText(Html.fromHtml("Records <b>" + page_image_list.size() + "</b>"));
                                }
                                // A new adapter is made for each page, so the grid shows only the
                                // images of this load.
                                objAdapter = new GridTripImageAdapter(curActivity, page_image_list);
                                listDoc.setAdapter(objAdapter);
                                ShowRecords(!page_image_list.isEmpty());
                                // A non-empty error message on the shared connection is shown
                                // after the grid is filled, so a partial result stays visible
                                // behind the dialog.
                                if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty())
                                {
                                    ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                                }
                            }
                            catch (Exception e)
                            {
                                // Any failure while drawing shows the empty form with the
                                // exception's message.
                                ShowRecords(false);
                                StatusView(false, "");
                                ErrorDialog(e.getMessage());
                            }
                        }

                        @Override
                        public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e)
                        {
                            // Query failures rethrown in the callable end up here: the loading
                            // state is cleared but the grid keeps whatever it showed before.
                            StatusView(false, "");
                            ErrorDialog(e.getMessage());
                        }

                        @Override
                        public void onComplete()
                        {

                        }
                    });
        }
        else
        {
            // Without a trip there is nothing to query, so the screen closes and returns Status
            // "0" to the caller.
            Out();
        }
    }
}
