package com.solrinix.genesis_core.model;

import java.io.Serializable;

/** A transaction type and its description. */
public class SysTxTp implements Serializable {
    public String TxTp = "";
    public String TxTpDesc = "";
}
