/*
 * Shows the settings screen and offers a reset button only when the caller passes SHOW_RESET as
 * true. Reset empties the local trip tables, blanks the open document and action in the app's
 * preferences, and returns Status "0" with a message.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.model.MyAppActivity;

/** The settings. With SHOW_RESET it offers a reset that clears the local trip data and the open document. */
public class SettingsActivity extends MyAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ((TextView) findViewById(R.id.txtHeader)).setText("Settings");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        Button btnReset = findViewById(R.id.btnReset);
        btnReset.setVisibility(getIntent().getBooleanExtra("SHOW_RESET", false) ? View.VISIBLE : View.GONE);
        btnReset.setOnClickListener(v -> {
            // Only the trip tables are emptied. Transaction types and the signed-in account in
            // preferences are kept.
            GLOBAL_SESSION.myDB.clearTrips();
            // This is the same preferences file that sign-in writes, so only these two keys
            // change.
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                    .putString("CURRENT_DOCNO", "").putString("CURRENT_ACTION", "").apply();
            setResult(Activity.RESULT_OK, new Intent().putExtra("Status", "0").putExtra("Message", "Local Trip Data Cleared"));
            finish();
        });
    }
}
