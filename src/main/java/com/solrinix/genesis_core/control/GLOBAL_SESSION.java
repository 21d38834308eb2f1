package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.SparseArray;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.model.ConnectionProfile;

import org.json.JSONObject;

import java.util.Iterator;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The app's state shared by every screen: the connection profile, the local DB, the server and the signed-in account. */
public class GLOBAL_SESSION {

    public static ConnectionProfile CurrentProfile;
    public static String CURRENT_APPID = "";
    public static String CURRENT_MODULE = "";
    public static String Full_IMAGE_URL_360 = "";
    public static SparseArray<String> TIL_Access = new SparseArray<>();
    public static String SERVER_CODE = "";
    public static String ACCOUNT_COMPANY = "";
    public static String ACCOUNT_BRANCH = "";
    public static String APP_VERSION = "";
    public static String DEVICEID = "";
    /** Kept by DeviceUpdateService from the device's location; every trip log records them. */
    public static String LATITUDE = "";
    public static String LONGITUDE = "";
    public static GenesisDB myDB;
    public static GenesisConnection connection;

    /** Loads the connection profile and opens its local DB and server connection. */
    public static void ini(Context context, String appId) {
        CurrentProfile = ConnectionProfile.load(context);
        CURRENT_APPID = appId;
        SERVER_CODE = CurrentProfile.ClientCode;
        APP_VERSION = Utils.getMyVersion(context);
        DEVICEID = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (myDB != null) {
            myDB.close();
        }
        myDB = new GenesisDB(context.getApplicationContext(), CurrentProfile.Primary_DB_NAME);
        connection = new GenesisConnection(CurrentProfile.ServerURL);
        Full_IMAGE_URL_360 = CurrentProfile.ServerURL + "V1/LOGO?h=360&client=" + SERVER_CODE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Takes the account that sign-in stored (company, branch, access entries) for userCode. Key 0
     * is "0" when it may go on, or the account's lock code (707, 808, 707.1) with its message in
     * key 1; any other code is an error.
     */
    public static SparseArray<String> LoadLocalParameters(Context context, String userCode) {
        SparseArray<String> params = new SparseArray<>();
        SharedPreferences prefs = prefs(context);
        if (userCode == null || userCode.isEmpty() || !userCode.equals(prefs.getString("USERCODE", ""))) {
            params.put(0, "E-0001");
            params.put(1, "Please Sign In");
            return params;
        }
        ACCOUNT_COMPANY = prefs.getString("CO", "");
        ACCOUNT_BRANCH = prefs.getString("BRANCH", "");
        SparseArray<String> access = new SparseArray<>();
        try {
            JSONObject entries = new JSONObject(prefs.getString("ACCESS", "{}"));
            for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                String key = keys.next();
                access.put(Integer.parseInt(key), entries.getString(key));
            }
        } catch (Exception e) {
            params.put(0, "E-0007");
            params.put(1, "Invalid Access Entries: " + e.getMessage());
            return params;
        }
        TIL_Access = access;
        String lock = prefs.getString("LOCK", "");
        params.put(0, lock.isEmpty() ? "0" : lock);
        params.put(1, lock.isEmpty() ? "Ready" : prefs.getString("LOCK_MESSAGE", ""));
        return params;
    }

    /** Signs the user out on the server, then forgets the signed-in account here whatever the server said. */
    public static void SignOut(Context context, String appId, ActionListenerCallback callback) {
        SharedPreferences prefs = prefs(context);
        String userCode = prefs.getString("USERCODE", "");
        Observable.fromCallable(() -> {
                    SparseArray<String> result = connection.SignOut(userCode, appId);
                    prefs.edit().remove("USERCODE").remove("USERNAME").remove("ACCESS").remove("LOCK").remove("LOCK_MESSAGE").apply();
                    return result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onActionComplete, callback::onActionError);
    }
}
