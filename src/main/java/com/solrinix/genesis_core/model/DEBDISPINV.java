/*
 * Serializable record of one invoice on a dispatch: document keys, customer, notes, four address
 * lines and postcode, each defaulting to an empty string.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** An invoice of a dispatch. */
public class DEBDISPINV implements Serializable {
    public String TXTP = "";
    public String DOCNO = "";
    public String ACCOUNT = "";
    public String NAME = "";
    public String NOTES = "";
    public String ADDRESS1 = "";
    public String ADDRESS2 = "";
    public String ADDRESS3 = "";
    public String ADDRESS4 = "";
    public String POSTCODE = "";
}
