package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** One log entry of a trip (server table DELTripSheetLog); IMAGES counts the images of the group in ACTIONVALUE. */
public class DeliveryTripLog implements Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String SHEETNO = "";
    public int DISPATCHNO = 0;
    public String TXTP = "";
    public String TXTP_DESC = "";
    public String DOCNO = "";
    public String LOGDATE = "";
    public String LOGTIME = "";
    public String LOGUSER = "";
    public String ACTION = "";
    public String ACTIONVALUE = "";
    public String COMMENT = "";
    public String Longitude = "";
    public String Latitude = "";
    public int IMAGES = 0;
}
