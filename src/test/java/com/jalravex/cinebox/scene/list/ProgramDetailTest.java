/*
 * Drives the program detail screen against the BoxStandIn or an address where nothing answers,
 * checking what it shows and what it caches. Each test first builds a program from the stub movies
 * list and may plant a cached detail file at the path ApiCache derives from the program's detail
 * URL. The program is handed over through the static ProgramDetail.pendingProgram before the
 * activity is built. The screen shows a cached detail when one exists, replaces it with the box's
 * detail when the box answers and writes that back to the cache, and toasts a network error only
 * when neither is available.
 */
package com.jalravex.cinebox.scene.list;

import static com.jalravex.cinebox.BoxStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.scene.viewer.StreamViewerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProgramDetailTest {
    private final Context context = Screens.app();
    private ActivityController<ProgramDetail> controller;

    @After
    public void tearDown() {
        // Tests that already destroyed the activity are skipped here, and the database is closed
        // after every test.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        Screens.closeDatabase();
    }

    /** Big Buck Bunny as the movies list gives it. */
    private MediaItem bunny() {
        ArrayList<MediaItem> items = new ArrayList<>();
        ApiCache.loadDescEntries("stubs/device/data/list/movies.json", items);
        return items.get(0);
    }

    /** A detail saved by an earlier visit. */
    private String cacheDetail(MediaItem program) throws Exception {
        String cache = ApiCache.getDescPath(context, program.detailUrl);
        // The cache directory may not exist yet in a fresh session.
        new File(cache).getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(cache)) {
            // A vote_average of 2 shows as "(2.0 / 10.0)", which lets the tests tell the cached
            // detail apart from the box's.
            out.write("{\"title\": \"Cached title\", \"overview\": \"Cached overview\", \"vote_average\": 2}");
        }
        return cache;
    }

    private ProgramDetail open(MediaItem program) {
        // Set before the activity is built, since the screen takes its program from this static
        // field.
        ProgramDetail.pendingProgram = program;
        controller = Robolectric.buildActivity(ProgramDetail.class).setup();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int star(Activity activity, int id) {
        // Returns the drawable resource the star image was created from, so full, half and empty
        // stars can be told apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheBoxDetailAndCachesIt() throws Exception {
        BoxStandIn.on("127.0.0.1");
        Screens.freshSession("127.0.0.1");
        MediaItem program = bunny();
        String cache = cacheDetail(program);
        ProgramDetail activity = open(program);
        // The planted cached detail gives way once the box answers, so the wait is for the box's
        // subject.
        assertTrue(waitUntil(() -> text(activity, R.id.subject_text).equals("Big Buck Bunny"), 10000));
        assertEquals("Big Buck Bunny", text(activity, R.id.title_text));
        assertEquals("A giant rabbit meets three bullies in the forest.", text(activity, R.id.desc_text));
        assertEquals("(7.3 / 10.0)", text(activity, R.id.vote_text));
        int[] stars = {R.id.vote_star_1, R.id.vote_star_2, R.id.vote_star_3, R.id.vote_star_4, R.id.vote_star_5};
        int[] expected = {R.drawable.icon_star_full, R.drawable.icon_star_full, R.drawable.icon_star_full,
                R.drawable.icon_star_half, R.drawable.icon_star_empty};
        // 7.3 out of 10 is 3.65 of five stars, shown as three full stars, one half and one empty.
        for (int i = 0; i < stars.length; i++) assertEquals(expected[i], star(activity, stars[i]));
        MediaItem saved = new MediaItem();
        // The box's detail was written over the planted file.
        assertTrue(ApiCache.loadDetail(cache, saved));
        assertEquals("Big Buck Bunny", saved.subject);
    }

    @Test
    public void cachedDetailShowsWhenTheBoxIsAway() throws Exception {
        Screens.freshSession("127.0.0.9");
        MediaItem program = bunny();
        program.detailUrl = "http://127.0.0.9:9981/detail/bunny.json";
        cacheDetail(program);
        ProgramDetail activity = open(program);
        assertTrue(waitUntil(() -> text(activity, R.id.subject_text).equals("Cached title"), 5000));
        // Gives the failed fetch time to finish, so the asserts below see the settled screen: the
        // cached vote still shown and no toast.
        waitUntil(() -> false, 1000);
        assertEquals("(2.0 / 10.0)", text(activity, R.id.vote_text));
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void networkFailureWithoutCacheToasts() {
        Screens.freshSession("127.0.0.9");
        MediaItem program = bunny();
        program.detailUrl = "http://127.0.0.9:9981/detail/bunny.json";
        ProgramDetail activity = open(program);
        assertTrue(waitUntil(() -> context.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Nothing is filled in when both the box and the cache fail.
        assertEquals("", text(activity, R.id.subject_text));
    }

    @Test
    public void showOpensTheViewerAndCloseFadesOut() throws Exception {
        java.util.Set<Thread> workers = Screens.threads("ProgramDetail_Thread");
        Screens.freshSession("127.0.0.9");
        MediaItem program = bunny();
        ProgramDetail activity = open(program);
        activity.findViewById(R.id.show_button).performClick();
        assertEquals(StreamViewerActivity.class.getName(),
                shadowOf(Screens.app()).getNextStartedActivity().getComponent().getClassName());
        // The viewer receives the very same item through its own static field.
        assertSame(program, StreamViewerActivity.pendingProgram);
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        controller.pause().stop().destroy();
        // Destroying the screen must end its ProgramDetail_Thread workers.
        assertTrue(Screens.ended(workers, "ProgramDetail_Thread"));
    }
}
