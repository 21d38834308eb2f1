/*
 * Serializable record of one stop on a trip sheet, keyed by CO, BRANCH, SHEETNO and SEQNO, joining
 * the dispatch and document it delivers with their address and the recipient's details.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** One document (stop) of a trip sheet (server table DELTripSheetDetl). */
public class DeliveryTripDetl implements Serializable {
    public String CO = "";
    public String BRANCH = "";
    public String SHEETNO = "";
    public int SEQNO = 0;
    public int DISPATCHNO = 0;
    public String TXTP = "";
    public String TXTP_DESC = "";
    public String DOCNO = "";
    public String STATUS = "";
    public String COMMENT = "";
    public String ACCOUNT = "";
    public String NAME = "";
    public String DISPDATE = "";
    public String ADDRESS1 = "";
    public String ADDRESS2 = "";
    public String ADDRESS3 = "";
    public String ADDRESS4 = "";
    public String POSTCODE = "";
    public String NOTES = "";
    public String WH = "";
    /**
     * IBTNO is text here, while DEBDISPHDR holds it as an int.
     */
    public String IBTNO = "";
    public String FROMBRANCH = "";
    public String TOBRANCH = "";
    public int DETAILLINES = 0;
    public String RecipientName = "";
    public String RecipientDate = "";
    public String RecipientTime = "";
    /**
     * DropOffKM is a whole number, whereas the trip's StartKM and EndKM in DeliveryTrip are
     * strings.
     */
    public int DropOffKM = 0;
}
