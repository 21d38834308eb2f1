/*
 * Sets up the shared session for the app id and module it was started with, shows the app name and
 * the profile's database name, and signs the user in when the login button is tapped. Sign-in runs
 * on an IO thread. A user record from the server is saved to the private preferences file named
 * after the app. Then, on the main thread, the device update service and the main screen start and
 * this screen closes. A refused sign-in or a thrown error shows a dialog and the user stays here.
 */
package com.solrinix.gendeliverydrop;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.solrinix.genesis_core.control.GLOBAL_SESSION;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.MyAppActivity;
import com.solrinix.genesis_core.view.DeviceUpdateService;

import org.json.JSONObject;

import java.util.Objects;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The launcher: initialises GLOBAL_SESSION, signs the user in against the server, stores the
 * session that LOCAL_SESSION reads, starts DeviceUpdateService and opens the menu.
 */
public class SplashActivity extends MyAppActivity {

    static final String APP_ID = "DELIVERYDROP";
    static final String MODULE = "DELIVERY";

    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Binding(SplashActivity.class);
        String extraAppId = getIntent().getStringExtra("APPID");
        String extraModule = getIntent().getStringExtra("MODULE");
        // An absent or empty extra falls back to the defaults, so a plain launch uses
        // "DELIVERYDROP" and "DELIVERY". appId is kept in a field because SignIn sends it to the
        // server and stores it as APP_ID.
        appId = extraAppId == null || extraAppId.isEmpty() ? APP_ID : extraAppId;
        GLOBAL_SESSION.CURRENT_MODULE = extraModule == null || extraModule.isEmpty() ? MODULE : extraModule;
        // Must run before the header line and before any sign-in, because it loads CurrentProfile
        // and creates GLOBAL_SESSION.connection.
        GLOBAL_SESSION.ini(this, appId);
        ((TextView) findViewById(R.id.txtHeader)).setText(Html.fromHtml("<b>" + getString(R.string.app_name) + "</b> //" + GLOBAL_SESSION.CurrentProfile.Primary_DB_NAME, Html.FROM_HTML_MODE_LEGACY));
        Utils.workPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        // The user code is trimmed but the password is sent exactly as typed, so spaces around a
        // password count.
        findViewById(R.id.btnLogin).setOnClickListener(v -> SignIn(
                Objects.requireNonNull(((TextInputEditText) findViewById(R.id.txtUserCode)).getText()).toString().trim(),
                Objects.requireNonNull(((TextInputEditText) findViewById(R.id.txtPassword)).getText()).toString()));
    }

    void SignIn(String userCode, String password) {
        StatusView(true, "Signing In...");
        Observable.fromCallable(() -> {
                    SparseArray<String> params = new SparseArray<>();
                    // Null means the server refused or the call failed, and the connection's
                    // ErrorMessage then holds the reason, returned under key 1 with code "E-0001".
                    JSONObject user = GLOBAL_SESSION.connection.SignIn(userCode, password, appId);
                    if (user == null) {
                        params.put(0, "E-0001");
                        params.put(1, GLOBAL_SESSION.connection.ErrorMessage);
                        return params;
                    }
                    // This is the preferences file that GLOBAL_SESSION.LoadLocalParameters and
                    // SignOut read. getString throws if USERCODE, USERNAME, CO, BRANCH or ACCESS
                    // is missing, which sends control to the error handler below. LOCK and
                    // LOCK_MESSAGE use optString, so a missing lock is stored as "", which
                    // LoadLocalParameters treats as no lock.
                    getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit()
                            .putString("APP_ID", appId)
                            .putString("USERCODE", user.getString("USERCODE"))
                            .putString("USERNAME", user.getString("USERNAME"))
                            .putString("CO", user.getString("CO"))
                            .putString("BRANCH", user.getString("BRANCH"))
                            .putString("ACCESS", user.getJSONObject("ACCESS").toString())
                            .putString("LOCK", user.optString("LOCK"))
                            .putString("LOCK_MESSAGE", user.optString("LOCK_MESSAGE"))
                            .apply();
                    params.put(0, "0");
                    return params;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(params -> {
                    StatusView(false, "");
                    if (Utils.Number_Map_String(params, 0).equals("0")) {
                        // finish removes the splash screen from the back stack, so pressing back
                        // in the main screen does not return to the login.
                        startService(new Intent(this, DeviceUpdateService.class));
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    } else {
                        ErrorDialog(Utils.Number_Map_String(params, 1));
                    }
                }, error -> {
                    // Reached when the callable throws, for example when the user record lacks one
                    // of the required keys.
                    StatusView(false, "");
                    ErrorDialog(error.getMessage());
                });
    }
}
