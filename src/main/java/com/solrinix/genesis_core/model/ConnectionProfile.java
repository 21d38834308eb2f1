package com.solrinix.genesis_core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinix.genesis_core.R;

/**
 * The connection profile: the server's address, the client code sent with every request and the
 * company database's name. ConnectionsActivity edits it; the defaults are string resources.
 */
public class ConnectionProfile {
    public String ServerURL = "";
    public String ClientCode = "";
    public String Primary_DB_NAME = "";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("genesis_connection", Context.MODE_PRIVATE);
    }

    public static ConnectionProfile load(Context context) {
        SharedPreferences prefs = prefs(context);
        ConnectionProfile profile = new ConnectionProfile();
        profile.ServerURL = prefs.getString("ServerURL", context.getString(R.string.default_server_url));
        profile.ClientCode = prefs.getString("ClientCode", context.getString(R.string.default_client_code));
        profile.Primary_DB_NAME = prefs.getString("Primary_DB_NAME", context.getString(R.string.default_db_name));
        return profile;
    }

    /** ServerURL is stored ending in "/", as the requests are joined to it with no separator. */
    public void save(Context context) {
        if (!ServerURL.endsWith("/")) {
            ServerURL += "/";
        }
        prefs(context).edit()
                .putString("ServerURL", ServerURL)
                .putString("ClientCode", ClientCode)
                .putString("Primary_DB_NAME", Primary_DB_NAME)
                .apply();
    }
}
