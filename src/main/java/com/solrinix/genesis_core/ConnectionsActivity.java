/*
 * Shows the stored connection profile's server URL, client code and database name for editing.
 * Save writes the trimmed values back and returns RESULT_OK with Status "xx". Back closes without
 * saving anything. Nothing here calls GLOBAL_SESSION.ini, so the running session keeps its old
 * profile until the app starts again.
 */
package com.solrinix.genesis_core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.model.ConnectionProfile;
import com.solrinix.genesis_core.model.MyAppActivity;

import java.util.Objects;

/** Edits the connection profile (server URL, client code, DB name); saving returns Status "xx" so the app starts again on it. */
public class ConnectionsActivity extends MyAppActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connections);
        ((TextView) findViewById(R.id.txtHeader)).setText("Connection");
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        TextInputEditText txtServerURL = findViewById(R.id.txtServerURL);
        TextInputEditText txtClientCode = findViewById(R.id.txtClientCode);
        TextInputEditText txtDBName = findViewById(R.id.txtDBName);
        // The profile is loaded from storage, not taken from GLOBAL_SESSION.CurrentProfile.
        ConnectionProfile profile = ConnectionProfile.load(this);
        txtServerURL.setText(profile.ServerURL);
        txtClientCode.setText(profile.ClientCode);
        txtDBName.setText(profile.Primary_DB_NAME);
        findViewById(R.id.btnSave).setOnClickListener(v -> {
            // GenesisConnection appends paths such as "V1/TRIPS" straight onto this URL, so it has
            // to end in "/".
            profile.ServerURL = Objects.requireNonNull(txtServerURL.getText()).toString().trim();
            profile.ClientCode = Objects.requireNonNull(txtClientCode.getText()).toString().trim();
            profile.Primary_DB_NAME = Objects.requireNonNull(txtDBName.getText()).toString().trim();
            profile.save(this);
            setResult(Activity.RESULT_OK, new Intent().putExtra("Status", "xx"));
            finish();
        });
    }
}
