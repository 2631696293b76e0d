/*
 * Drives the main menu screen built from Screens.mainMenu, which open stores with
 * SessionState.setMainMenu before building the activity. The menu is laid out as rows of tiles.
 * Tests check that layout and that thumbnails are downloaded from the BoxStandIn once, then served
 * from ThumbnailDatabase. They also check that a recycled poster is not drawn and where each kind
 * of tile leads, including the password prompt for the adult category while the session is stale
 * and the one-time offline toast.
 */
package com.jalravex.cinebox.scene.menu;

import static com.jalravex.cinebox.BoxStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.scene.list.ProgramListActivity;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.ConvertUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuListActivityTest {
    /**
     * Thumbnail URL of the movies tile; ThumbnailDatabase keys its entry by ConvertUtils.md5 of
     * this string.
     */
    private static final String MOVIES_THUMB = "http://127.0.0.1:9981/thumb/movies.png";
    private ActivityController<MenuListActivity> controller;

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        Screens.closeDatabase();
    }

    private MenuListActivity open(String boxAddress) {
        Screens.freshSession(boxAddress);
        SessionState.setMainMenu(Screens.mainMenu());
        controller = Robolectric.buildActivity(MenuListActivity.class).setup();
        return controller.get();
    }

    private void tap(MenuListActivity activity, int row, int slotId) {
        // Tiles are addressed by row and slot; at two columns, menu index = row × 2 + slot, so
        // index 3 is row 1, slot 1.
        Screens.row(activity, row).findViewById(slotId).performClick();
    }

    private Intent started() {
        return shadowOf(Screens.app()).getNextStartedActivity();
    }

    @Test
    public void showsTheMenuAndLinksAsTilesWithThumbnailsDownloadedOnce() throws Exception {
        java.util.Set<Thread> loaders = Screens.threads("loader");
        BoxStandIn box = BoxStandIn.on("127.0.0.1");
        box.clear();
        MenuListActivity activity = open("127.0.0.1");
        ListView list = activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());   // 5 tiles, 2 columns at 320dp
        View lastRow = Screens.row(activity, 2);
        // The fifth tile sits alone in the last row: its partner slot is INVISIBLE, keeping its
        // space, while the third slot, beyond two columns, is GONE.
        assertEquals(View.VISIBLE, lastRow.findViewById(R.id.table_item_0).getVisibility());
        assertEquals(View.INVISIBLE, lastRow.findViewById(R.id.table_item_1).getVisibility());
        assertEquals(View.GONE, lastRow.findViewById(R.id.table_item_2).getVisibility());
        ImageView youtube = Screens.row(activity, 1).findViewById(R.id.table_item_1).findViewById(R.id.thumbnail_image);
        // The link tile has its image at once, with no download to wait for.
        assertNotNull(youtube.getDrawable());

        String key = ConvertUtils.md5(MOVIES_THUMB);
        // The downloaded thumbnail lands in the database under the hashed URL, and the box's log
        // shows the request for it.
        assertTrue(waitUntil(() -> ThumbnailDatabase.getThumbnail(key) != null, 10000));
        assertTrue(box.printed("GET /thumb/movies.png"));
        controller.pause().stop().destroy();
        // Destroying the screen must end its loader threads.
        assertTrue(Screens.ended(loaders, "loader"));

        box.clear();
        open("127.0.0.1");
        // Binding the first row, which holds the movies tile, and waiting half a second shows that
        // no request reaches the box once the thumbnail is stored.
        Screens.row(controller.get(), 0);
        waitUntil(() -> false, 500);
        assertTrue(box.lines().isEmpty());
    }

    @Test
    public void aRecycledPosterIsNotShown() {
        Screens.freshSession("127.0.0.1");
        java.util.ArrayList<com.jalravex.cinebox.model.MediaItem> menu = Screens.mainMenu();
        // Index 2 is row 1, first slot.
        menu.get(2).poster = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        menu.get(2).poster.recycle();   // "19 Late Night", which has no thumbnail to load
        SessionState.setMainMenu(menu);
        controller = Robolectric.buildActivity(MenuListActivity.class).setup();
        ImageView tile = Screens.row(controller.get(), 1).findViewById(R.id.table_item_0).findViewById(R.id.thumbnail_image);
        // A recycled bitmap is left out: the tile's BitmapDrawable holds no bitmap.
        assertNull(((android.graphics.drawable.BitmapDrawable) tile.getDrawable()).getBitmap());
    }

    @Test
    public void linkTilesOpenTheirSite() {
        MenuListActivity activity = open("127.0.0.1");
        tap(activity, 1, R.id.table_item_1);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A link tile opens its site through a view intent carrying the URL from resources.
        assertEquals(activity.getString(R.string.youtube_url), intent.getDataString());
    }

    @Test
    public void adultCategoryAsksForThePasswordWhileStale() {
        MenuListActivity activity = open("127.0.0.1");
        SessionState.setServerCode(1234);
        // Row 1, first slot is the adult category at index 2.
        tap(activity, 1, R.id.table_item_0);
        Screens.answerDialog("9999");
        // A wrong code toasts and starts nothing.
        assertEquals(activity.getString(R.string.adult_contents_password_wrong), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        tap(activity, 1, R.id.table_item_0);
        Screens.answerDialog("1234");
        assertEquals(ProgramListActivity.class.getName(), started().getComponent().getClassName());
        // The right code opens the category's program list.
        assertEquals("latenight", ProgramListActivity.pendingProgram.getFirstUrl());

        ShadowAlertDialog.reset();
        tap(activity, 1, R.id.table_item_0);   // fresh: no password asked
        // After a correct password the session is fresh, so the next tap skips the dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(started());
    }

    @Test
    public void categoryTileOpensItsProgramList() {
        MenuListActivity activity = open("127.0.0.1");
        tap(activity, 0, R.id.table_item_0);
        assertEquals(ProgramListActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Movies", ProgramListActivity.pendingProgram.title);
        // A plain category opens without any toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void offlineMenuSaysSoOnce() {
        open(null);
        assertEquals(controller.get().getString(R.string.is_offline_mode), ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        // Pausing and resuming must not toast again.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
