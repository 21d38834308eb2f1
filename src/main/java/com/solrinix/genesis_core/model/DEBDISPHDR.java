/*
 * Serializable record of a dispatch header whose initializers give an empty string or zero to
 * every field not set.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A dispatch header. */
public class DEBDISPHDR implements Serializable {
    public int DISPATCHNO = 0;
    public String TXTP = "";
    public String DOCNO = "";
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
     * IBTNO is an int here but text in DeliveryTripDetl, so copying it between the two needs
     * conversion.
     */
    public int IBTNO = 0;
    public String FROMBRANCH = "";
    public String TOBRANCH = "";
    public int DETAILLINES = 0;
}
