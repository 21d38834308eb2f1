package com.solrinix.genesis_core.control;

import android.net.Uri;
import android.util.Base64;
import android.util.SparseArray;

import com.solrinix.genesis_core.model.DEBDISPDET;
import com.solrinix.genesis_core.model.DOCDetails;
import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.PostFileObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Genesis API over HTTP. Every request goes to ServerURL (ending in "/") with the client code,
 * company and branch of GLOBAL_SESSION; the server answers JSON with Status ("0" when it went
 * well), Message, and for lists ROWS, PAGE_NUM and TOTAL_PAGES. ErrorMessage holds the last call's
 * failure and is empty after a good call.
 */
public class GenesisConnection {

    public String ServerURL;
    public String ErrorMessage = "";
    public int PAGE_NUM = 0;
    public int TOTAL_PAGES = 0;

    public GenesisConnection(String serverURL) {
        ServerURL = serverURL;
    }

    private JSONObject call(String method, String path, JSONObject body) throws Exception {
        String url = ServerURL + path + (path.contains("?") ? "&" : "?") + "client=" + Uri.encode(GLOBAL_SESSION.SERVER_CODE)
                + "&co=" + Uri.encode(GLOBAL_SESSION.ACCOUNT_COMPANY) + "&branch=" + Uri.encode(GLOBAL_SESSION.ACCOUNT_BRANCH);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            byte[] answer = Utils.readAll(code < 400 ? connection.getInputStream() : connection.getErrorStream());
            JSONObject result = new JSONObject(new String(answer, StandardCharsets.UTF_8));
            if (!result.optString("Status").equals("0")) {
                throw new Exception(result.optString("Message", "HTTP " + code));
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    /** The answer's ROWS as items of type; a failed call leaves its error in ErrorMessage and throws it. */
    private <T> List<T> rows(Class<T> type, String path) throws Exception {
        List<T> list = new ArrayList<>();
        try {
            JSONObject answer = call("GET", path, null);
            PAGE_NUM = answer.optInt("PAGE_NUM");
            TOTAL_PAGES = answer.optInt("TOTAL_PAGES");
            JSONArray rows = answer.getJSONArray("ROWS");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                Map<String, Object> values = new HashMap<>();
                for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!row.isNull(key)) {
                        values.put(key.toUpperCase(Locale.ROOT), row.get(key));
                    }
                }
                list.add(Utils.record(type, values));
            }
            ErrorMessage = "";
        } catch (Exception e) {
            ErrorMessage = String.valueOf(e.getMessage());
            throw e;
        }
        return list;
    }

    /** Status and message of a posted action, as the screens read them. */
    private SparseArray<String> post(String path, JSONObject body) {
        SparseArray<String> result = new SparseArray<>();
        try {
            JSONObject answer = call("POST", path, body);
            ErrorMessage = "";
            result.put(0, "0");
            result.put(1, answer.optString("Message"));
        } catch (Exception e) {
            ErrorMessage = String.valueOf(e.getMessage());
            result.put(0, "E-0006");
            result.put(1, ErrorMessage);
        }
        return result;
    }

    /** The user's record (USERNAME, CO, BRANCH, ACCESS, LOCK, LOCK_MESSAGE) or null when refused. */
    public JSONObject SignIn(String userCode, String password, String appId) {
        try {
            JSONObject answer = call("POST", "V1/SIGN-IN", new JSONObject().put("USERCODE", userCode).put("PASSWORD", password)
                    .put("APPID", appId).put("DEVICEID", GLOBAL_SESSION.DEVICEID));
            ErrorMessage = "";
            return answer.getJSONObject("USER");
        } catch (Exception e) {
            ErrorMessage = String.valueOf(e.getMessage());
            return null;
        }
    }

    public SparseArray<String> SignOut(String userCode, String appId) {
        return post("V1/SIGN-OUT", new JSONObjectBuilder().with("USERCODE", userCode).with("APPID", appId));
    }

    /** Whether the server answers; it leaves ErrorMessage alone. */
    public boolean Ping() {
        try {
            call("GET", "V1/PING", null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The company's and branch's open trips. */
    public List<DeliveryTrip> GetDeliveryTrips() throws Exception {
        return rows(DeliveryTrip.class, "V1/TRIPS");
    }

    public DeliveryTrip GetDeliveryTrip(String appVersion, String sheetNo) throws Exception {
        List<DeliveryTrip> trips = rows(DeliveryTrip.class, "V1/TRIP/" + Uri.encode(sheetNo) + "?version=" + Uri.encode(appVersion));
        return trips.isEmpty() ? null : trips.get(0);
    }

    public List<DeliveryTripDetl> GetDeliveryTripDetls(String sheetNo) throws Exception {
        return rows(DeliveryTripDetl.class, "V1/TRIP/" + Uri.encode(sheetNo) + "/LINES");
    }

    public List<DeliveryTripLog> GetDeliveryTripLogs(String sheetNo) throws Exception {
        return rows(DeliveryTripLog.class, "V1/TRIP/" + Uri.encode(sheetNo) + "/LOGS");
    }

    /** The images' rows without their bytes, which come from V1/LOCAL-IMAGE/<APPID>/TRIP/<recID>. */
    public List<DeliveryTripImage> GetDeliveryTripImages(String sheetNo) throws Exception {
        return rows(DeliveryTripImage.class, "V1/TRIP/" + Uri.encode(sheetNo) + "/IMAGES");
    }

    /** One page (from 1) of the document's lines; PAGE_NUM and TOTAL_PAGES come with it. */
    public List<DOCDetails> GetDocumentDetails(String txtp, String docNo, int page) throws Exception {
        return rows(DOCDetails.class, "V1/DOCUMENT/" + Uri.encode(txtp) + "/" + Uri.encode(docNo) + "/LINES?page=" + page);
    }

    /** The three filters after the dispatch number are passed empty by the caller and not sent. */
    public List<DEBDISPDET> GetDebDispDet(String appVersion, String dispatchNo, String filter1, String filter2, String filter3, String txtp, String docNo, int page) throws Exception {
        return rows(DEBDISPDET.class, "V1/DISPATCH/" + Uri.encode(dispatchNo) + "/LINES?txtp=" + Uri.encode(txtp)
                + "&docno=" + Uri.encode(docNo) + "&page=" + page + "&version=" + Uri.encode(appVersion));
    }

    /** Runs the upload batch (T-SQL) on the server and stores the files with it. */
    public SparseArray<String> SaveTripFull(List<PostFileObject> files, String sql) throws Exception {
        JSONArray posted = new JSONArray();
        for (PostFileObject file : files) {
            posted.put(new JSONObjectBuilder().with("CO", file.CO).with("Branch", file.Branch).with("FileType", file.FileType)
                    .with("Extension", file.Extension).with("Code", file.Code).with("Title", file.Title)
                    .with("Param1", file.Param1).with("Param2", file.Param2).with("Param3", file.Param3)
                    .with("Param4", file.Param4).with("Param5", file.Param5)
                    .with("Data", Base64.encodeToString(Utils.readAll(file.Data), Base64.NO_WRAP)));
        }
        return post("V1/TRIP-SAVE", new JSONObject().put("SQL", sql).put("FILES", posted));
    }

    /** Adds a dispatch document to the trip's lines on the server. */
    public SparseArray<String> SaveTripDispatch(String dispatchNo, String action, String comment, String sheetNo, String txtp, String docNo,
                                                String account, String name, String notes, String address1, String address2,
                                                String address3, String address4, String postCode) {
        return post("V1/TRIP-DISPATCH", new JSONObjectBuilder().with("DISPATCHNO", dispatchNo).with("ACTION", action)
                .with("COMMENT", comment).with("SHEETNO", sheetNo).with("TXTP", txtp).with("DOCNO", docNo)
                .with("ACCOUNT", account).with("NAME", name).with("NOTES", notes).with("ADDRESS1", address1)
                .with("ADDRESS2", address2).with("ADDRESS3", address3).with("ADDRESS4", address4)
                .with("POSTCODE", postCode));
    }

    /** A JSONObject whose put does not throw, for building request bodies in one expression. */
    private static class JSONObjectBuilder extends JSONObject {
        JSONObjectBuilder with(String key, String value) {
            try {
                put(key, value);
            } catch (Exception e) {
                e.fillInStackTrace();
            }
            return this;
        }
    }
}
