/*
 * Checks ThumbnailDatabase through a second raw connection to database.db, which the test uses to
 * age rows, read columns and add failing triggers. Thumbnails are pruned by accessDate, real URLs
 * are kept per virtual URL as one string, and failed writes must not leave a transaction open.
 */
package com.jalravex.cinebox.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.model.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailDatabaseTest {
    /**
     * One day in milliseconds, kept long because 40 days is 3,456,000,000 ms, past
     * Integer.MAX_VALUE, so int arithmetic would overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // getInstance must run first: openDatabase with flags 0 opens read-write without creating,
        // so it throws if database.db does not exist yet.
        ThumbnailDatabase.getInstance(Screens.app());
        db = SQLiteDatabase.openDatabase(Screens.app().getDatabasePath("database.db").getPath(), null, 0);
    }

    @After
    public void tearDown() {
        db.close();
        Screens.closeDatabase();
    }

    private String query(String sql, String key) {
        // Gives the first column of the first row, or null when nothing matches.
        try (Cursor cursor = db.rawQuery(sql, new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void thumbnailsRoundTripAndReadingKeepsThemFromPruning() {
        ThumbnailDatabase.saveThumbnail("read", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
        ThumbnailDatabase.saveThumbnail("unread", Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));
        db.execSQL("update ThumbTable set accessDate=?", new Object[]{System.currentTimeMillis() - 40 * DAY});
        // Reading must refresh accessDate, because after the 30-day prune only the unread row,
        // still 40 days old, is gone.
        Bitmap read = ThumbnailDatabase.getThumbnail("read");
        assertEquals(6, read.getWidth());
        assertEquals(4, read.getHeight());
        ThumbnailDatabase.clearThumbnailsOlderThan(System.currentTimeMillis() - 30 * DAY);
        assertNotNull(ThumbnailDatabase.getThumbnail("read"));
        assertNull(ThumbnailDatabase.getThumbnail("unread"));
        assertNull(ThumbnailDatabase.getThumbnail("never saved"));
    }

    @Test
    public void realUrlsAreStoredJoinedAndReadBackSplit() {
        MediaItem item = new MediaItem();
        item.virtualUrl = "vod://one";
        assertEquals(Collections.emptyList(), ThumbnailDatabase.getRealUrls(item));
        item.addRealUrl("http://a/1.mp4");
        item.addRealUrl("http://a/2.mp4");
        ThumbnailDatabase.addRealUrls(item);
        // The two URLs are stored as one string joined by a newline.
        assertEquals("http://a/1.mp4\nhttp://a/2.mp4", query("select realUrls from UrlTable where virtualUrl=?", "vod://one"));
        assertEquals(Arrays.asList("http://a/1.mp4", "http://a/2.mp4"), ThumbnailDatabase.getRealUrls(item));
        item.realUrls.clear();
        ThumbnailDatabase.addRealUrls(item);
        // An emptied list is stored too, and it reads back as one empty string, not as an empty
        // list.
        assertEquals(Arrays.asList(""), ThumbnailDatabase.getRealUrls(item));
        item.virtualUrl = null;
        // Without a virtualUrl the lookup gives null, while an unknown one gives an empty list.
        assertNull(ThumbnailDatabase.getRealUrls(item));
    }

    @Test
    public void aFailedWriteEndsItsTransaction() {
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        db.execSQL("insert into ThumbTable values ('bad', null, 0)");
        for (String event : new String[]{"insert", "update", "delete"}) {
            // raise(abort) makes every insert, update and delete on ThumbTable fail, so the save,
            // the read and the prune below each hit a failed write.
            db.execSQL("create trigger fail_" + event + " before " + event + " on ThumbTable"
                    + " begin select raise(abort, 'disk full'); end");
        }
        ThumbnailDatabase.saveThumbnail("bad", bitmap);
        ThumbnailDatabase.getThumbnail("bad");
        ThumbnailDatabase.clearThumbnailsOlderThan(System.currentTimeMillis());
        for (String event : new String[]{"insert", "update", "delete"}) {
            db.execSQL("drop trigger fail_" + event);
        }
        // Checked through the other connection: had a failed call left its transaction open, this
        // save would not show up there.
        ThumbnailDatabase.saveThumbnail("good", bitmap);
        assertEquals("good", query("select thumbKey from ThumbTable where thumbKey=?", "good"));
    }
}
