package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A trip sheet's header (server table DELTripSheetHead); NEEDS_UPLOAD is "Y" once it changed on the device. */
public class DeliveryTrip implements Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String SHEETNO = "";
    public String TRANSDATE = "";
    public String TRANSTIME = "";
    public String REGNO = "";
    public String DRIVER = "";
    public String ASSISTANT1 = "";
    public String ASSISTANT2 = "";
    public String StartKM = "";
    public String EndKM = "";
    public String STATUS = "";
    public String COMMENTS = "";
    public String NEEDS_UPLOAD = "";
}
