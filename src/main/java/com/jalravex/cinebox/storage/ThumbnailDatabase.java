/*
 * Keeps a SQLite cache of PNG thumbnails keyed by string, with last-access times for pruning, plus
 * a table mapping a media item's virtual URL to its real URLs joined by line feeds.
 * getInstance(Context) must be called first. Every static entry point uses the stored instance and
 * does nothing, or returns null, while there is none, including after close(). Each private worker
 * first calls ensureDatabase and returns early when no open connection can be had. SQL errors are
 * logged and swallowed, so callers see null, an empty list or no effect instead of an exception.
 */
package com.jalravex.cinebox.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.util.DebugUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbnailDatabase {

    private DatabaseHelper helper;
    private SQLiteDatabase database;
    private static ThumbnailDatabase instance;

    /**
     * A failure to open is only printed; database stays null and ensureDatabase retries on each
     * later call.
     */
    private ThumbnailDatabase(Context context) {
        Log.i("SAFA_DB", "DB prepare: version " + DatabaseHelper.DB_VERSION);
        helper = new DatabaseHelper(context, DatabaseHelper.DB_NAME, null, DatabaseHelper.DB_VERSION);
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * At schema version 2, onUpgrade creates UrlTable for any database older than version 2. Both
     * creates use "if not exists", so they do nothing where the table is already there.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        final static String DB_NAME = "database.db";
        final static int DB_VERSION = 2;

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        private void createThumbTable(SQLiteDatabase database) {
            // accessDate holds System.currentTimeMillis() from the last write or read of the row,
            // and it is the column pruning compares against.
            database.execSQL("create table if not exists ThumbTable (thumbKey text not null primary key, thumbnail blob, accessDate integer);");
        }

        private void createUrlTable(SQLiteDatabase database) {
            database.execSQL("create table if not exists UrlTable (virtualUrl text not null primary key, realUrls text);");
        }

        @Override
        public void onCreate(SQLiteDatabase database) {
            try {
                createThumbTable(database);
                createUrlTable(database);
            } catch (SQLException e) {
                Log.e("SAFA_DB", "Failed to create DB:");
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            Log.i("SAFA_DB", "Upgrade DB: version " + oldVersion + " to " + newVersion);
            if (oldVersion < 2) createUrlTable(database);
        }
    }

    /**
     * Only the first call's context is used to build the helper; later calls ignore their
     * argument.
     */
    public static ThumbnailDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ThumbnailDatabase(context);
        }
        return instance;
    }

    /**
     * PNG is lossless, so the quality value 0 is ignored. A null bitmap or any other failure is
     * printed and dropped. Encoding happens before the instance check, so without an instance the
     * encoded bytes are discarded.
     */
    public static void saveThumbnail(String thumbKey, Bitmap thumbBitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbBitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            ThumbnailDatabase currentInstance = currentInstance();
            if (currentInstance != null) {
                currentInstance.insertThumbnail(thumbKey, stream.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static ThumbnailDatabase currentInstance() {
        return instance;
    }

    private void insertThumbnail(String thumbKey, byte[] thumbnail) {
        // ensureDatabase returns true when no open database is available, so true means skip.
        if (ensureDatabase()) return;
        try {
            database.beginTransaction();

            // "insert or replace" overwrites any row with the same thumbKey and resets its
            // accessDate to now. The three values follow the table's column order.
            try (SQLiteStatement insert = database.compileStatement("insert or replace into ThumbTable values (?,?,?)")) {
                insert.clearBindings();
                insert.bindString(1, thumbKey);
                insert.bindBlob(2, thumbnail);
                insert.bindLong(3, System.currentTimeMillis());
                insert.executeInsert();

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e("SAFA_DB", "Failed to write DB for add thumbnail");
            e.printStackTrace();
        }
    }

    public static Bitmap getThumbnail(String thumbKey) {
        ThumbnailDatabase currentInstance = currentInstance();
        if (currentInstance != null) {
            return currentInstance.readThumbnail(thumbKey);
        }
        return null;
    }

    /**
     * A hit also refreshes the row's accessDate, so clearThumbnailsOlderThan spares thumbnails
     * that are still being read. A miss returns null and touches nothing.
     */
    private Bitmap readThumbnail(String thumbKey) {
        if (ensureDatabase()) return null;
        Bitmap thumb = null;
        // The key is bound as text, the same as it was written into the quoted literal
        String keyArg = String.valueOf(thumbKey);
        // String.valueOf turns a null thumbKey into the text "null", so the lookup uses that
        // literal key instead of failing.
        String sql = "select thumbnail from ThumbTable where thumbKey=?";
        // The new access time is fixed here, when the statement is built, before the query runs.
        String sqlTouch = "update ThumbTable set accessDate=" + System.currentTimeMillis() + " where thumbKey=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{keyArg})) {
            if (cursor == null) {
                if (DebugUtils.debugMode) {
                    Log.v("SAFA_DB", "Failed to get thumbnail: " + thumbKey);
                }
                return null;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                byte[] data = cursor.getBlob(0);
                if (data != null) {
                    // A blob that fails to decode yields null, yet the row's accessDate is still
                    // refreshed below.
                    thumb = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                database.beginTransaction();
                try {
                    database.execSQL(sqlTouch, new Object[]{keyArg});
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        } catch (SQLException e) {
            Log.e("SAFA_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return thumb;
    }

    public static void clearThumbnailsOlderThan(long endAt) {
        ThumbnailDatabase currentInstance = currentInstance();
        if (currentInstance != null) {
            currentInstance.deleteThumbnailsOlderThan(endAt);
        }
    }

    /**
     * Deletes rows whose accessDate is below endAt, in the same milliseconds as
     * System.currentTimeMillis. For example, now minus 604,800,000 drops thumbnails not saved or
     * read in the past week. Rows with a null accessDate survive, because comparing null in SQL is
     * never true.
     */
    private void deleteThumbnailsOlderThan(long endAt) {
        if (ensureDatabase()) return;
        String sql = "delete from ThumbTable where accessDate<" + endAt;
        try {
            database.beginTransaction();
            try {
                database.execSQL(sql);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (SQLException e) {
            Log.e("SAFA_DB", "Failed to write DB for remove thumbnail");
            e.printStackTrace();
        }
    }

    public static void addRealUrls(MediaItem item) {
        ThumbnailDatabase currentInstance = currentInstance();
        if (currentInstance != null) {
            currentInstance.insertRealUrls(item);
        }
    }

    /**
     * The real URLs are joined by line feeds, so ["u1", "u2"] is stored as u1, a line feed, then
     * u2. An empty list stores an empty string. This is a single statement without an explicit
     * transaction.
     */
    private void insertRealUrls(MediaItem item) {
        if (ensureDatabase()) return;
        // item.virtualUrl is the key for the row, and item.realUrls supplies the real URLs.
        String virtualUrl = item.virtualUrl;
        if (virtualUrl == null || virtualUrl.isEmpty()) {
            if (DebugUtils.debugMode) {
                Log.w("SAFA_DB", "Failed to add real URL: " + item.title + " has no virtual URL");
            }
            return;
        }
        if (item.realUrls == null) {
            if (DebugUtils.debugMode) {
                Log.w("SAFA_DB", "Failed to add real URL: " + item.title + " has no real URL");
            }
            return;
        }
        StringBuilder realUrl = new StringBuilder();
        for (String url : item.realUrls) {
            if (realUrl.length() > 0) realUrl.append("\n");
            realUrl.append(url);
        }
        try {
            String sql = "insert or replace into UrlTable values (?, ?);";
            database.execSQL(sql, new Object[]{virtualUrl, realUrl.toString()});
        } catch (SQLException e) {
            Log.e("SAFA_DB", "Failed to write DB for add real URL");
            e.printStackTrace();
        }
    }

    public static List<String> getRealUrls(MediaItem item) {
        ThumbnailDatabase currentInstance = currentInstance();
        if (currentInstance != null) {
            return currentInstance.queryRealUrls(item);
        }
        return null;
    }

    /**
     * Splits the stored text on line feeds. No matching row gives an empty list, while a missing
     * virtual URL, a null cursor or no database gives null. A stored empty string splits into one
     * empty element.
     */
    private List<String> queryRealUrls(MediaItem item) {
        if (ensureDatabase()) return null;
        String virtualUrl = item.virtualUrl;
        if (virtualUrl == null || virtualUrl.isEmpty()) {
            if (DebugUtils.debugMode) {
                Log.w("SAFA_DB", "Failed to get real URL: " + item.title + " has no virtual URL");
            }
            return null;
        }
        List<String> realUrls = new ArrayList<>();
        String sql = "select realUrls from UrlTable where virtualUrl=?";
        try (Cursor cursor = database.rawQuery(sql, new String[]{virtualUrl})) {
            if (cursor == null) {
                if (DebugUtils.debugMode) {
                    Log.v("SAFA_DB", "Failed to get real URL: " + virtualUrl);
                }
                return null;
            }
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String res = cursor.getString(0);
                Collections.addAll(realUrls, res.split("\n"));
            }
        } catch (SQLException e) {
            Log.e("SAFA_DB", "Failed to read DB");
            e.printStackTrace();
        }
        return realUrls;
    }

    /**
     * Reopens through helper when the connection is null or closed. It returns true only if that
     * still leaves no open database.
     */
    private boolean ensureDatabase() {
        if (database == null || !database.isOpen()) {
            try {
                database = helper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (database == null || !database.isOpen()) {
                new Exception("Failed to open writable DB").printStackTrace();
                return true;
            }
        }
        return false;
    }

    /**
     * Dropping the shared instance turns every static call into a no-op, or a null result, until
     * getInstance builds a new helper.
     */
    public void close() {
        if (database != null) {
            try {
                database.close();
                database = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        instance = null;
    }

}
