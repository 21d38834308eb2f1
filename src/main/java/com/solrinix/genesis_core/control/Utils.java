/*
 * Static helpers shared by the app's screens and data code: building quoted T-SQL literals,
 * splitting "code - description" list items, parsing numbers leniently, formatting money, checking
 * the device (version, network, permissions), and loading images through Glide or plain HTTP. The
 * record method maps a row held as an upper-case-keyed map onto a model object's public fields,
 * using String2Int for int fields. getImageBytes relies on readAll to drain and close the response
 * stream. The two date formats are shared static instances.
 */
package com.solrinix.genesis_core.control;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Utils {

    /**
     * Locale.US keeps digits and separators the same whatever the device's language, so dates read
     * as 2024-01-31 style text.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    /** A T-SQL string literal: quoted, with each quote doubled. */
    public static String QuotedStr(String value) {
        // A null value gives the empty literal ''; O'Brien gives 'O''Brien', so the quote cannot
        // end the literal early.
        return "'" + (value == null ? "" : value.replace("'", "''")) + "'";
    }

    /**
     * Numbers are quoted too: 5 gives '5'.
     */
    public static String QuotedStr(int value) {
        return QuotedStr(String.valueOf(value));
    }

    /** The value under key, or "" when there is none. */
    public static String Number_Map_String(SparseArray<String> map, int key) {
        // Both a null map and a missing key fall through to "".
        String value = map == null ? null : map.get(key);
        return value == null ? "" : value;
    }

    /** "9 - Delivered" gives "9". */
    public static String StripCode(String item) {
        // The split limit of 2 cuts only at the first " - ": "A - B - C" gives "A", and text with
        // no separator comes back whole, trimmed.
        return item.split(" - ", 2)[0].trim();
    }

    /** "9 - Delivered" gives "Delivered". */
    public static String StripDescription(String item) {
        String[] parts = item.split(" - ", 2);
        // With no separator the whole item is returned; "A - B - C" gives "B - C".
        return (parts.length > 1 ? parts[1] : parts[0]).trim();
    }

    /** The whole number that the text starts with ("12.7" gives 12), or 0 when it holds none. */
    public static int String2Int(String text) {
        try {
            // Parsing as a double and casting truncates toward zero ("-3.9" gives -3) and clamps
            // values beyond the int range; null or non-numeric text throws and lands in the catch.
            return (int) Double.parseDouble(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String formatDecimal(double value) {
        // A new DecimalFormat each call uses the default locale's symbols and half-even rounding:
        // 1234.5 gives "1,234.50" where the comma groups thousands.
        return new DecimalFormat("#,##0.00").format(value);
    }

    public static Spanned fromHtml(String html) {
        // This two-argument Html.fromHtml exists only from API level 24.
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    public static String getMyVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No ConnectivityManager or no active network both give false; true says only that the
        // device has a link, not that the server answers.
        return info != null && info.isConnected();
    }

    /** Asks for those of the permissions that are not granted yet. */
    public static void workPermissions(Activity activity, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 1 is what the activity's onRequestPermissionsResult receives; nothing
            // is asked when every permission is already granted.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    /** Shows the image at url in view; a screen that is already closed shows nothing. */
    public static void DisplayImage(Context context, String url, ImageView view) {
        try {
            // Glide loads asynchronously, so only failures raised while starting the request reach
            // this catch; a failed download does not.
            Glide.with(context).load(url).into(view);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    public static byte[] getImageBytes(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200, even another 2xx, fails with the status and URL in the
            // message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
            }
            return readAll(connection.getInputStream());
        } finally {
            // Runs after readAll has drained the body, or after the throw, so the connection is
            // released either way.
            connection.disconnect();
        }
    }

    /**
     * A new item of type whose public fields take the values named like them (case aside), as read
     * from a database row or a server's JSON row; the fields that have no value keep their default.
     */
    static <T> T record(Class<T> type, Map<String, Object> values) throws Exception {
        // The type needs a public no-argument constructor; field initializers then supply the
        // values for keys the map lacks.
        T item = type.newInstance();
        // getFields includes inherited public fields, so DEBDISPDET receives the five DOCDetails
        // fields.
        for (Field field : type.getFields()) {
            // Keys are matched in upper case: recID looks up "RECID", StartKM looks up "STARTKM".
            Object value = values.get(field.getName().toUpperCase(Locale.ROOT));
            if (value == null) {
                continue;
            }
            if (field.getType() == int.class) {
                // Going through String2Int means "12.7" sets 12 and unparsable text sets 0 rather
                // than failing.
                field.setInt(item, String2Int(value.toString()));
            } else if (field.getType() == double.class) {
                // Unlike int fields, text that is not a number throws NumberFormatException out of
                // record.
                field.setDouble(item, Double.parseDouble(value.toString()));
            } else if (field.getType() == String.class) {
                field.set(item, value.toString());
            } else if (value instanceof byte[]) {
                field.set(item, value);
            }
        }
        return item;
    }

    static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = stream.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // The caller's stream is closed here, so it cannot be reused afterwards.
        stream.close();
        return out.toByteArray();
    }
}
