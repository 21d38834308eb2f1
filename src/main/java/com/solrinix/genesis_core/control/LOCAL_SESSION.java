package com.solrinix.genesis_core.control;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrinix.genesis_core.R;

/** The signed-in session and the open document, as stored in the preferences named by app_name. */
public class LOCAL_SESSION {
    public String APP_ID;
    public String USERCODE;
    public String USERNAME;
    public String CURRENT_DOCNO;

    public LOCAL_SESSION(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        APP_ID = prefs.getString("APP_ID", "");
        USERCODE = prefs.getString("USERCODE", "");
        USERNAME = prefs.getString("USERNAME", "");
        CURRENT_DOCNO = prefs.getString("CURRENT_DOCNO", "");
    }
}
