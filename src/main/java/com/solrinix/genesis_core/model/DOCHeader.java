/*
 * Serializable document header; unlike the dispatch records it carries BRANCH and no postcode, and
 * DETAILLINES is its only number, defaulting to zero.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A document's header. */
public class DOCHeader implements Serializable {
    public String TXTP = "";
    public String DOCNO = "";
    public String BRANCH = "";
    public String ACCOUNT = "";
    public String NAME = "";
    public String ADDRESS1 = "";
    public String ADDRESS2 = "";
    public String ADDRESS3 = "";
    public String ADDRESS4 = "";
    public String NOTES = "";
    public String WH = "";
    public int DETAILLINES = 0;
}
