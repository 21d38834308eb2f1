package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** One image of a trip; GROUP ties it to the log whose ACTIONVALUE holds the same number, recID is the server's row. */
public class DeliveryTripImage implements Serializable {
    public int recID = 0;
    public String CO = "";
    public String BRANCH = "";
    public String SHEETNO = "";
    public int DISPATCHNO = 0;
    public String TXTP = "";
    public String DOCNO = "";
    public String GROUP = "";
    public int LINENO = 0;
    public String NOTES = "";
    public String ImageType = "";
    public String STATUS = "";
    public byte[] ImageData = null;
}
