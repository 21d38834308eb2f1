package com.solrinix.genesis_core.model;

import java.io.InputStream;

/** A file posted to the server with a trip upload: its keys in Param1..Param5 and its bytes in Data. */
public class PostFileObject {
    public String CO = "";
    public String Branch = "";
    public String FileType = "";
    public String Extension = "";
    public String Code = "";
    public String Title = "";
    public String Param1 = "";
    public String Param2 = "";
    public String Param3 = "";
    public String Param4 = "";
    public String Param5 = "";
    public InputStream Data = null;
}
