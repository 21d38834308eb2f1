/*
 * Serializable detail line; quantity and weight are doubles so they can hold fractions, and
 * DEBDISPDET inherits all five fields.
 */
package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A document's detail line. */
public class DOCDetails implements Serializable {
    public String STOCKCODE = "";
    public String LINKCODE = "";
    public String DESCRIPTION1 = "";
    public double QUANTITY = 0;
    public double WEIGHT = 0;
}
