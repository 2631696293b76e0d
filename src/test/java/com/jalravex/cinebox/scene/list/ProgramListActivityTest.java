/*
 * Drives the program list screen through the BoxStandIn. It covers loading a category from the
 * cache and then from the box, drilling into groups and backing out, searching, refreshing, the
 * quality choice, and where a tapped program leads. The category comes from Screens.mainMenu and
 * is handed over through the static ProgramListActivity.pendingProgram before the activity is
 * built. What the screen shows is read back through its list adapter: a ProgramAdapter of tile
 * rows for plain programs, or a CategoryAdapter of one-title rows when the list holds groups.
 */
package com.jalravex.cinebox.scene.list;

import static com.jalravex.cinebox.BoxStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.scene.viewer.StreamViewerActivity;
import com.jalravex.cinebox.storage.SessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProgramListActivityTest {
    /**
     * A grid row has three tile slots; shown counts only the visible ones, and tapTile assumes two
     * columns, as at the test screen width.
     */
    private static final int[] TILES = {R.id.program_item_0, R.id.program_item_1, R.id.program_item_2};
    /**
     * Positions in Screens.mainMenu of the categories these tests open.
     */
    private static final int MOVIES = 0, DRAMA = 1, NIGHT = 2;
    private final Context context = Screens.app();
    private ActivityController<ProgramListActivity> controller;
    /**
     * Kept so tests can clear the box's log and look for the requests that reached it.
     */
    private BoxStandIn box;

    @Before
    public void setUp() throws Exception {
        box = BoxStandIn.on("127.0.0.1");
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        Screens.closeDatabase();
    }

    /**
     * A null boxAddress opens the session with no box, which the screen treats as offline.
     */
    private ProgramListActivity open(int category, String boxAddress) {
        Screens.freshSession(boxAddress);
        ProgramListActivity.pendingProgram = Screens.mainMenu().get(category);
        controller = Robolectric.buildActivity(ProgramListActivity.class).setup();
        return controller.get();
    }

    private ListAdapter adapter() {
        return ((ListView) controller.get().findViewById(R.id.listview)).getAdapter();
    }

    /** Titles on screen: tiles of the program grid, or rows of the category list. */
    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = adapter();
        // Before the first load finishes, the list may have no adapter yet, which shows as
        // nothing.
        if (adapter == null) return titles;
        for (int row = 0; row < adapter.getCount(); row++) {
            View view = Screens.row(controller.get(), row);
            if (adapter instanceof ProgramAdapter) {
                for (int tile : TILES) {
                    View slot = view.findViewById(tile);
                    // Empty slots in the last row stay in the layout but are not visible, so only
                    // visible tiles count.
                    if (slot.getVisibility() == View.VISIBLE) titles.add(((TextView) slot.findViewById(R.id.title_text)).getText().toString());
                }
            } else {
                titles.add(((TextView) view.findViewById(R.id.title_text)).getText().toString());
            }
        }
        return titles;
    }

    private boolean showing(String... titles) {
        return shown().equals(java.util.Arrays.asList(titles));
    }

    private void tapTile(int index) {
        // Index 3, for example, is row 1, second tile.
        Screens.row(controller.get(), index / 2).findViewById(TILES[index % 2]).performClick();
    }

    private void tapRow(int position) {
        ListView list = controller.get().findViewById(R.id.listview);
        list.performItemClick(Screens.row(controller.get(), position), position, position);
        // Runs what the click posted to the main thread before the test looks at the screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent started() {
        // Each call takes the next started intent off the queue, or returns null when nothing was
        // started.
        return shadowOf(Screens.app()).getNextStartedActivity();
    }

    @Test
    public void showsTheCachedListFirstThenTheBoxList() throws Exception {
        Screens.freshSession("127.0.0.1");
        // The cache path for the movies list, planted with one entry before the screen opens.
        String cache = ApiCache.getProgramPath(context, "movies");
        new java.io.File(cache).getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(cache)) {
            out.write("{\"entries\": [{\"title\": \"Cached Movie\", \"virtual_url\": \"cached\"}]}");
        }
        ProgramListActivity activity = open(MOVIES, "127.0.0.9");   // no box answers there
        assertTrue(waitUntil(() -> showing("Cached Movie"), 5000));   // loaded on the ProgramList_Thread worker
        assertTrue(adapter() instanceof ProgramAdapter);
        waitUntil(() -> false, 1000);   // three failed tries keep the cached list, without a toast
        assertTrue(showing("Cached Movie"));
        assertNull(ShadowToast.getLatestToast());

        // Pointing the session at the live box lets the refresh reach it; the box's two movies
        // then replace the cached one.
        SessionState.setSessionKey("127.0.0.1");
        activity.findViewById(R.id.refresh_button).performClick();
        assertTrue(waitUntil(() -> showing("Big Buck Bunny", "Sintel"), 10000));
        ArrayList<MediaItem> cached = new ArrayList<>();
        ApiCache.loadDescEntries(cache, cached);
        // The box's list was also written back over the cache file.
        assertEquals(2, cached.size());
    }

    @Test
    public void offlineWithoutCacheSaysSo() {
        ProgramListActivity activity = open(MOVIES, null);
        assertTrue(waitUntil(() -> context.getString(R.string.empty_program_list_offline)
                .equals(((TextView) activity.findViewById(R.id.progress_text)).getText().toString()), 5000));
        // With neither a box nor a cache, the progress text explains the empty list and no rows
        // appear.
        assertTrue(shown().isEmpty());
    }

    @Test
    public void drillsIntoGroupsAndBacksOutThroughTheHistory() throws Exception {
        java.util.Set<Thread> workers = Screens.threads("ProgramList_Thread"), loaders = Screens.threads("loader");
        ProgramListActivity activity = open(DRAMA, "127.0.0.1");
        assertTrue(waitUntil(() -> showing("Korean Drama", "Pilot Episode"), 10000));
        assertTrue(adapter() instanceof CategoryAdapter);   // groups and plain entries are rows
        tapRow(0);
        assertTrue(waitUntil(() -> showing("가을 동화", "겨울 연가", "봄날"), 10000));
        TextView title = activity.findViewById(R.id.title_text);
        // Inside a group the title bar shows the group's name; back restores both the list and the
        // category's name.
        assertEquals("Korean Drama", title.getText().toString());
        activity.onBackPressed();
        assertTrue(showing("Korean Drama", "Pilot Episode"));
        assertEquals("Drama", title.getText().toString());
        // The first back press only leaves the group; the second, with no history left, finishes
        // the screen.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the screen must end both its list workers and its loader threads.
        assertTrue(Screens.ended(workers, "ProgramList_Thread"));
        assertTrue(Screens.ended(loaders, "loader"));
    }

    @Test
    public void searchFiltersTitlesByKoreanInitials() {
        ProgramListActivity activity = open(DRAMA, "127.0.0.1");
        assertTrue(waitUntil(() -> showing("Korean Drama", "Pilot Episode"), 10000));
        tapRow(0);
        assertTrue(waitUntil(() -> showing("가을 동화", "겨울 연가", "봄날"), 10000));
        activity.findViewById(R.id.search_button).performClick();
        // The search button reveals the search layer whose input filters the list as text changes.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_layer).getVisibility());
        EditText search = activity.findViewById(R.id.search_input);
        search.setText("ㄱㅇ");
        // "ㄱㅇ" matches titles whose first two syllables begin with those consonants, 가 and 을 or 겨
        // and 울; "봄날" begins with 봄, so it drops out.
        assertTrue(showing("가을 동화", "겨울 연가"));
        search.setText("ㅂ");
        // "ㅂ" keeps only the title beginning with 봄.
        assertTrue(showing("봄날"));
        activity.findViewById(R.id.close_search_button).performClick();
        // Closing the search clears the filter and brings back the whole group.
        assertTrue(showing("가을 동화", "겨울 연가", "봄날"));
    }

    @Test
    public void refreshFetchesAgainOrSaysOffline() {
        ProgramListActivity activity = open(MOVIES, "127.0.0.1");
        assertTrue(waitUntil(() -> showing("Big Buck Bunny", "Sintel"), 10000));
        box.clear();
        activity.findViewById(R.id.refresh_button).performClick();
        // The box's log shows that the refresh sent a new list request.
        assertTrue(waitUntil(() -> box.printed("GET /vod/load_list?list_url=movies"), 10000));
        SessionState.setSessionKey(null);
        activity.findViewById(R.id.refresh_button).performClick();
        // With no session key, the refresh is refused at once with the offline-mode toast.
        assertEquals(context.getString(R.string.is_offline_mode), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qualityDialogSavesTheChoiceAsSortOrder() {
        ProgramListActivity activity = open(MOVIES, "127.0.0.1");
        activity.findViewById(R.id.quality_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = (ListView) shadowOf(dialog).getView();
        // Three quality levels are offered.
        assertEquals(3, choices.getAdapter().getCount());
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // The 2 default would show only if nothing had been saved; the saved choice is 0, mirrored
        // as the session's sort order.
        assertEquals(0, context.getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("videoQuality", 2));
        assertEquals(0, SessionState.getSortOrder());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void programsWithADetailLinkOpenTheDetailOthersTheViewer() {
        open(MOVIES, "127.0.0.1");
        assertTrue(waitUntil(() -> showing("Big Buck Bunny", "Sintel"), 10000));
        tapTile(0);
        assertEquals(ProgramDetail.class.getName(), started().getComponent().getClassName());
        // The program travels to the detail screen through ProgramDetail's static pendingProgram.
        assertEquals("Big Buck Bunny", ProgramDetail.pendingProgram.title);
        tapTile(1);
        // The second movie, without a detail link, goes straight to the viewer.
        assertEquals(StreamViewerActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("Sintel", StreamViewerActivity.pendingProgram.title);
    }

    @Test
    public void adultProgramsAskForThePasswordWhileStale() {
        open(NIGHT, "127.0.0.1");
        // The server code set here is the password the dialog expects.
        SessionState.setServerCode(1234);
        assertTrue(waitUntil(() -> showing("Midnight Show"), 10000));
        tapTile(0);
        // The first tap only shows the password dialog, so nothing starts yet.
        assertNull(started());
        Screens.answerDialog("1234");
        assertEquals(StreamViewerActivity.class.getName(), started().getComponent().getClassName());
        ShadowAlertDialog.reset();
        // After the right password the session is fresh, so a second tap opens the viewer without
        // asking again.
        tapTile(0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(StreamViewerActivity.class.getName(), started().getComponent().getClassName());
    }
}
