/*
 * Stores the trips on the device in SQLite. Each model class gets one table, and its columns are
 * built by reflection from the class's public instance fields. Writes go through upsert, which
 * updates by key columns or else inserts, or through insertAll, which inserts in one transaction.
 * Reads go through select: it builds a WHERE clause from a Filter, optionally counts rows to page
 * them, and maps each cursor row to a model object with Utils.record. GLOBAL_SESSION.ini opens one
 * instance per profile database.
 */
package com.solrinix.genesis_core.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solrinix.genesis_core.model.DeliveryTrip;
import com.solrinix.genesis_core.model.DeliveryTripDetl;
import com.solrinix.genesis_core.model.DeliveryTripImage;
import com.solrinix.genesis_core.model.DeliveryTripLog;
import com.solrinix.genesis_core.model.SysTxTp;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The device's copy of the trips: one table per model class, one column per public field, named
 * like it. Paged queries (page from 1, pagemax rows; pagemax 0 means no paging) set PAGE_NUM and
 * TOTAL_PAGES. A log row's IMAGES is the number of images in its group (its ACTIONVALUE).
 */
public class GenesisDB extends SQLiteOpenHelper {

    /**
     * Shared state overwritten by every select, so a caller must read these right after its own
     * query. An unpaged query sets both to 0.
     */
    public int PAGE_NUM = 0;
    public int TOTAL_PAGES = 0;

    private static final String HEAD = "DELTripSheetHead";
    private static final String DETL = "DELTripSheetDetl";
    private static final String LOG = "DELTripSheetLog";
    private static final String IMAGES = "DELTripSheetImages";
    private static final String TXTP = "SysTxTp";
    private static final String LOG_WITH_IMAGES = LOG + " L";
    /**
     * Adds a correlated count of the images with the same CO, BRANCH and SHEETNO whose GROUP
     * equals the log's ACTIONVALUE, read back as the log's IMAGES. GROUP is bracketed because it
     * is an SQL keyword.
     */
    private static final String LOG_COLUMNS = "L.*, (SELECT COUNT(*) FROM " + IMAGES + " I WHERE I.CO = L.CO AND I.BRANCH = L.BRANCH"
            + " AND I.SHEETNO = L.SHEETNO AND I.[GROUP] = L.ACTIONVALUE) AS IMAGES";

    public GenesisDB(Context context, String name) {
        // The file is the profile's database name plus ".db". The version stays at 1, so onCreate
        // runs only when the file is new.
        super(context, name + ".db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db, HEAD, DeliveryTrip.class);
        createTable(db, DETL, DeliveryTripDetl.class);
        createTable(db, LOG, DeliveryTripLog.class);
        createTable(db, IMAGES, DeliveryTripImage.class);
        createTable(db, TXTP, SysTxTp.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // getFields includes inherited public fields. Static ones are skipped so that constants do
        // not become columns.
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static void createTable(SQLiteDatabase db, String table, Class<?> type) {
        StringBuilder columns = new StringBuilder();
        for (Field field : fields(type)) {
            Class<?> kind = field.getType();
            // int becomes INTEGER DEFAULT 0, double becomes REAL DEFAULT 0, byte[] becomes BLOB,
            // and any other type becomes TEXT DEFAULT ''. For example, "public int LINENO" yields
            // "[LINENO] INTEGER DEFAULT 0". Brackets let keyword names such as GROUP work as
            // columns.
            columns.append(columns.length() == 0 ? "" : ", ").append('[').append(field.getName()).append("] ")
                    .append(kind == int.class ? "INTEGER DEFAULT 0" : kind == double.class ? "REAL DEFAULT 0" : kind == byte[].class ? "BLOB" : "TEXT DEFAULT ''");
        }
        // There is no IF NOT EXISTS, so this relies on onCreate running only once per file.
        db.execSQL("CREATE TABLE " + table + " (" + columns + ")");
    }

    private static ContentValues values(Object item) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(item.getClass())) {
                Object value = field.get(item);
                String column = "[" + field.getName() + "]";
                // Non-blob values are stored as their toString text. Null fields are left out, so
                // an insert gets the column default and an update keeps the old value.
                if (value instanceof byte[]) {
                    values.put(column, (byte[]) value);
                } else if (value != null) {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /** Updates the row with the same keys, or inserts one; answers whether a row was saved. */
    private boolean upsert(String table, Object item, String... keys) {
        ContentValues values = values(item);
        StringBuilder where = new StringBuilder();
        String[] args = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            where.append(i == 0 ? "" : " AND ").append('[').append(keys[i]).append("] = ?");
            // Key values come from the item itself, so the row that gets replaced is the one whose
            // key columns equal the item's fields.
            args[i] = values.getAsString("[" + keys[i] + "]");
        }
        SQLiteDatabase db = getWritableDatabase();
        // The update comes first. For example, a new log matches 0 rows, so it is inserted. The
        // result is true if at least one row was updated or the insert succeeded.
        return db.update(table, values, where.toString(), args) > 0 || db.insert(table, null, values) != -1;
    }

    private boolean insertAll(String table, List<?> items) {
        SQLiteDatabase db = getWritableDatabase();
        // Returning false before setTransactionSuccessful makes endTransaction roll back. If the
        // second of three inserts fails, none of the three is kept.
        db.beginTransaction();
        try {
            for (Object item : items) {
                if (db.insert(table, null, values(item)) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** A WHERE clause on a trip's keys, with more conditions and their values added to it. */
    private static class Filter {
        /**
         * Every filter starts with the trip keys. Values are appended to args in the same order as
         * their placeholders.
         */
        final StringBuilder where = new StringBuilder(" WHERE CO = ? AND BRANCH = ? AND SHEETNO = ?");
        final List<String> args = new ArrayList<>();

        Filter(String co, String branch, String sheetNo) {
            args.addAll(Arrays.asList(co, branch, sheetNo));
        }

        /** An empty value leaves the column unfiltered. */
        Filter and(String column, String value) {
            // A null value throws here, and only "" skips the column.
            if (!value.isEmpty()) {
                where.append(" AND [").append(column).append("] = ?");
                args.add(value);
            }
            return this;
        }
    }

    private <T> List<T> select(Class<T> type, String columns, String table, Filter filter, int page, int pagemax) {
        SQLiteDatabase db = getReadableDatabase();
        String from = " FROM " + table + filter.where;
        List<String> args = new ArrayList<>(filter.args);
        String limit = "";
        if (pagemax > 0) {
            // The count uses the filter's args before LIMIT and OFFSET are added, so it covers
            // every matching row.
            long count = DatabaseUtils.longForQuery(db, "SELECT COUNT(*)" + from, args.toArray(new String[0]));
            // Ceiling division: 25 rows at 10 per page give (25 + 9) / 10 = 3 pages, and 0 rows
            // give 0 pages.
            TOTAL_PAGES = (int) ((count + pagemax - 1) / pagemax);
            PAGE_NUM = page;
            limit = " LIMIT ? OFFSET ?";
            args.add(String.valueOf(pagemax));
            // Pages count from 1. Page 3 at 10 per page skips 20 rows.
            args.add(String.valueOf((page - 1) * pagemax));
        } else {
            TOTAL_PAGES = 0;
            PAGE_NUM = 0;
        }
        List<T> list = new ArrayList<>();
        // Ordering by rowid keeps insertion order, so pages are stable from one call to the next.
        try (Cursor cursor = db.rawQuery("SELECT " + columns + from + " ORDER BY rowid" + limit, args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    int kind = cursor.getType(i);
                    // Column names are uppercased to match model fields. Blobs stay as bytes, NULL
                    // stays null, and every other value is passed on as a string.
                    row.put(cursor.getColumnName(i).toUpperCase(Locale.ROOT), kind == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i)
                            : kind == Cursor.FIELD_TYPE_NULL ? null : cursor.getString(i));
                }
                list.add(Utils.record(type, row));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    public DeliveryTrip getDELTripSheetHead(String co, String branch, String sheetNo) {
        // pagemax 0 turns paging off. The first matching row, or null, is returned.
        List<DeliveryTrip> trips = select(DeliveryTrip.class, "*", HEAD, new Filter(co, branch, sheetNo), 1, 0);
        return trips.isEmpty() ? null : trips.get(0);
    }

    public boolean updateDELTripSheetHead(DeliveryTrip trip) {
        return upsert(HEAD, trip, "CO", "BRANCH", "SHEETNO");
    }

    public boolean updateDeliveryTripDetl(DeliveryTripDetl line) {
        // A line is identified by its trip keys plus dispatch number, transaction type and
        // document number.
        return upsert(DETL, line, "CO", "BRANCH", "SHEETNO", "DISPATCHNO", "TXTP", "DOCNO");
    }

    public boolean updateDeliveryTripLog(DeliveryTripLog log) {
        // Logs that differ in date, time, user, action or value are kept as separate rows.
        return upsert(LOG, log, "CO", "BRANCH", "SHEETNO", "DISPATCHNO", "TXTP", "DOCNO", "LOGDATE", "LOGTIME", "LOGUSER", "ACTION", "ACTIONVALUE");
    }

    /**
     * Rows are appended without key matching, so saving the same lines twice duplicates them
     * unless the trip's rows are deleted first.
     */
    public boolean createDeliveryTripDetl(List<DeliveryTripDetl> lines) {
        return insertAll(DETL, lines);
    }

    public boolean createDeliveryTripLog(List<DeliveryTripLog> logs) {
        return insertAll(LOG, logs);
    }

    public boolean createDeliveryTripImages(List<DeliveryTripImage> images) {
        return insertAll(IMAGES, images);
    }

    public void deleteDeliveryTripDetl(String co, String branch, String sheetNo) {
        delete(DETL, co, branch, sheetNo);
    }

    public void deleteDeliveryTripLog(String co, String branch, String sheetNo) {
        delete(LOG, co, branch, sheetNo);
    }

    public void deleteDeliveryTripImages(String co, String branch, String sheetNo) {
        delete(IMAGES, co, branch, sheetNo);
    }

    private void delete(String table, String co, String branch, String sheetNo) {
        // Removes one trip's rows from one table. The head table has no such helper.
        getWritableDatabase().delete(table, "CO = ? AND BRANCH = ? AND SHEETNO = ?", new String[]{co, branch, sheetNo});
    }

    /** Empties every trip table (the settings' reset). */
    public void clearTrips() {
        SQLiteDatabase db = getWritableDatabase();
        // SysTxTp is not in this list, so transaction types survive a reset.
        for (String table : new String[]{HEAD, DETL, LOG, IMAGES}) {
            db.delete(table, null, null);
        }
    }

    public List<DeliveryTripDetl> getDeliveryTripDetl(String co, String branch, String sheetNo) {
        return select(DeliveryTripDetl.class, "*", DETL, new Filter(co, branch, sheetNo), 1, 0);
    }

    /** The trip's lines whose STATUS is one of statuses. */
    public List<DeliveryTripDetl> getDeliveryTripDetl(String co, String branch, String sheetNo, String[] statuses, int page, int pagemax) {
        Filter filter = new Filter(co, branch, sheetNo);
        // One placeholder is added per status, so {"A", "B"} becomes "STATUS IN (?, ?)".
        filter.where.append(" AND STATUS IN (");
        for (int i = 0; i < statuses.length; i++) {
            filter.where.append(i == 0 ? "?" : ", ?");
            filter.args.add(statuses[i]);
        }
        filter.where.append(')');
        return select(DeliveryTripDetl.class, "*", DETL, filter, page, pagemax);
    }

    public List<DeliveryTripLog> getDeliveryTripLogs(String co, String branch, String sheetNo) {
        return getDeliveryTripLogs(co, branch, sheetNo, 0, 1, 0);
    }

    /** Dispatch number 0 gives the whole trip's logs. */
    public List<DeliveryTripLog> getDeliveryTripLogs(String co, String branch, String sheetNo, int dispatchNo, int page, int pagemax) {
        // A dispatch number of 0 or below becomes "", which Filter skips, so the whole trip's logs
        // are returned.
        return select(DeliveryTripLog.class, LOG_COLUMNS, LOG_WITH_IMAGES, new Filter(co, branch, sheetNo).and("DISPATCHNO", dispatchNo > 0 ? String.valueOf(dispatchNo) : ""), page, pagemax);
    }

    public List<DeliveryTripLog> getDeliveryTripLogs(String co, String branch, String sheetNo, String txtp, String docNo, int page, int pagemax) {
        // An empty txtp or docNo leaves that column unfiltered.
        return select(DeliveryTripLog.class, LOG_COLUMNS, LOG_WITH_IMAGES, new Filter(co, branch, sheetNo).and("TXTP", txtp).and("DOCNO", docNo), page, pagemax);
    }

    public List<DeliveryTripImage> getDeliveryTripImages(String co, String branch, String sheetNo) {
        return getDeliveryTripImages(co, branch, sheetNo, "", "", "", 1, 0);
    }

    public List<DeliveryTripImage> getDeliveryTripImages(String co, String branch, String sheetNo, String txtp, String docNo, int page, int pagemax) {
        return getDeliveryTripImages(co, branch, sheetNo, txtp, docNo, "", page, pagemax);
    }

    /** The images of one group (a log's ACTIONVALUE). */
    public List<DeliveryTripImage> getDeliveryTripImages(String co, String branch, String sheetNo, String txtp, String docNo, String group, int page, int pagemax) {
        // An empty group leaves GROUP unfiltered, so the shorter overloads return every image that
        // matches the other conditions.
        return select(DeliveryTripImage.class, "*", IMAGES, new Filter(co, branch, sheetNo).and("TXTP", txtp).and("DOCNO", docNo).and("GROUP", group), page, pagemax);
    }

    public int getLastImageLine(String co, String branch, String sheetNo) {
        // IFNULL makes the result 0 when the trip has no images.
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(LINENO), 0) FROM " + IMAGES
                + " WHERE CO = ? AND BRANCH = ? AND SHEETNO = ?", new String[]{co, branch, sheetNo});
    }

    public int getLastImageGroup(String co, String branch, String sheetNo) {
        // GROUP is stored as text, so it is cast before MAX. Otherwise "9" would beat "10".
        return (int) DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT IFNULL(MAX(CAST([GROUP] AS INTEGER)), 0) FROM " + IMAGES
                + " WHERE CO = ? AND BRANCH = ? AND SHEETNO = ?", new String[]{co, branch, sheetNo});
    }

    /** The transaction type, or null when it is unknown. */
    public SysTxTp getTXTp(String txtp) {
        // Only the description is read. The returned object carries the code that was passed in.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT TxTpDesc FROM " + TXTP + " WHERE TxTp = ?", new String[]{txtp})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SysTxTp type = new SysTxTp();
            type.TxTp = txtp;
            type.TxTpDesc = cursor.getString(0);
            return type;
        }
    }
}
