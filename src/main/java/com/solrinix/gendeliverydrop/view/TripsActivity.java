/*
 * Fetches the company's and branch's open trips from the server on an IO thread and lists each one
 * as a label. Picking a row returns RESULT_OK with Status "0" and the picked DeliveryTrip as the
 * TRIP extra, then closes. Back closes with no result. An empty answer shows the empty form, and a
 * failed request shows its message in an error dialog.
 */
package com.solrinix.gendeliverydrop.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solrinix.gendeliverydrop.R;
import com.solrinix.gendeliverydrop.SplashActivity;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** Lists the server's open trips of the company and branch; picking one returns Status "0" with TRIP. */
public class TripsActivity extends MyAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trips);
        Binding(SplashActivity.class);
        ((TextView) findViewById(R.id.txtHeader)).setText("Open Trips");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        ListView lstTrips = findViewById(R.id.lstTrips);
        StatusView(true, "Loading Trips...");
        // GetDeliveryTrips throws when the request fails, so failures arrive in the error branch
        // rather than as an empty list.
        Observable.fromCallable(() -> GLOBAL_SESSION.connection.GetDeliveryTrips())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(trips -> {
                    StatusView(false, "");
                    List<String> labels = new ArrayList<>();
                    for (DeliveryTrip trip : trips) {
                        // Labels are built in the same order as trips, so a list position also
                        // indexes trips. A trip with SHEETNO 42 starts its label with "#42",
                        // followed by its date, registration and driver.
                        labels.add("#" + trip.SHEETNO + "  " + trip.TRANSDATE + "  " + trip.REGNO + "  " + trip.DRIVER);
                    }
                    lstTrips.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
                    lstTrips.setOnItemClickListener((parent, view, position, id) -> {
                        setResult(Activity.RESULT_OK, new Intent().putExtra("Status", "0").putExtra("TRIP", trips.get(position)));
                        finish();
                    });
                    ((TextView) findViewById(R.id.txtEmpty)).setText("No Open Trips");
                    // Only an empty trip list shows the "No Open Trips" form, and the list stays
                    // behind it.
                    findViewById(R.id.EmptyForm).setVisibility(trips.isEmpty() ? View.VISIBLE : View.GONE);
                    if (!GLOBAL_SESSION.connection.ErrorMessage.isEmpty()) {
                        ErrorDialog(GLOBAL_SESSION.connection.ErrorMessage);
                    }
                }, error -> {
                    StatusView(false, "");
                    ErrorDialog(error.getMessage());
                });
    }
}
