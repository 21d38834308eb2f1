package com.solrinix.genesis_core.model;

/** A dispatch's detail line: the same fields as a document's. */
public class DEBDISPDET extends DOCDetails {
}
