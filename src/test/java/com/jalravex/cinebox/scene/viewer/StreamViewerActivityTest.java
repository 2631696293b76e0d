package com.jalravex.cinebox.scene.viewer;

import static com.jalravex.cinebox.BoxStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.ConvertUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StreamViewerActivityTest {
    private static final String MEDIA = "http://127.0.0.1:9981/media/bunny.mp4";
    /**
     * A path the tests expect the box to fail, put first in a list so the activity must move past
     * it.
     */
    private static final String MISSING = "http://127.0.0.1:9981/media/missing.mp4";
    private final Context context = Screens.app();
    private ActivityController<StreamViewerActivity> controller;
    private BoxStandIn box;

    @Before
    public void setUp() throws Exception {
        box = BoxStandIn.on("127.0.0.1");
        box.clear();
        Screens.freshSession("127.0.0.1");
    }

    @After
    public void tearDown() {
        // Skipped when no activity was built or the test already destroyed its last one.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        Screens.closeDatabase();
    }

    private StreamViewerActivity play(MediaItem program) {
        // Set before setup(), which runs the activity from create to resume, so the item is in
        // place when the activity starts.
        StreamViewerActivity.pendingProgram = program;
        controller = Robolectric.buildActivity(StreamViewerActivity.class).setup();
        return controller.get();
    }

    /**
     * The name is both virtualUrl and the first virtual URL, and realUrls come from the arguments,
     * so passing none leaves no real URL.
     */
    private static MediaItem program(String name, String... realUrls) {
        MediaItem item = new MediaItem();
        item.title = "Test";
        item.virtualUrl = name;
        item.addVirtualUrl(name);
        item.setRealUrls(Arrays.asList(realUrls));
        return item;
    }

    private boolean playing(StreamViewerActivity activity) {
        // A GONE progress layer is taken to mean playback has started.
        return activity.findViewById(R.id.progress_layer).getVisibility() == View.GONE;
    }

    private boolean toasted(int id) {
        return context.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsAProgramWhoseVirtualUrlResolvesWithItsCaption() {
        ArrayList<MediaItem> movies = new ArrayList<>();
        ApiCache.loadDescEntries("stubs/device/data/list/movies.json", movies);
        MediaItem bunny = movies.get(0);
        StreamViewerActivity activity = play(bunny);
        assertTrue(waitUntil(() -> playing(activity), 10000));
        // Resolution writes the real URL both into the item and into ThumbnailDatabase.
        assertEquals(Arrays.asList(MEDIA), bunny.realUrls);
        assertEquals(Arrays.asList(MEDIA), ThumbnailDatabase.getRealUrls(bunny));
        assertTrue(box.printed("GET /caption/bunny.srt"));
        assertTrue(box.printed("GET /media/bunny.mp4"));
        // The caption file is cached in the external cache folder under the MD5 hex of
        // bunny.caption.
        assertTrue(new File(context.getExternalCacheDir(), ConvertUtils.md5(bunny.caption)).exists());

        activity.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        activity.findViewById(R.id.fullscreen_button).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }

    @Test
    public void anUnresolvedVirtualUrlFallsBackToStoredUrls() {
        MediaItem stored = program("vod://stored", MEDIA);
        ThumbnailDatabase.addRealUrls(stored);
        MediaItem item = program("vod://stored");
        item.virtualUrls.set(0, "");   // an empty virtual URL is not sent to the resolver
        StreamViewerActivity activity = play(item);
        assertTrue(waitUntil(() -> playing(activity), 10000));
        assertEquals(Arrays.asList(MEDIA), item.realUrls);
    }

    @Test
    public void nothingPlayableSaysSoAndCloses() throws Exception {
        // This snapshot is taken before play, and Screens.ended checks it for StreamViewer_Thread
        // workers after destroy.
        java.util.Set<Thread> workers = Screens.threads("StreamViewer_Thread");
        StreamViewerActivity activity = play(program(null));
        // With no URL at all, the toast and finish are checked without waiting, so both have
        // happened by the time setup() returns.
        assertTrue(toasted(R.string.play_failure));
        assertTrue(activity.isFinishing());

        controller.pause().stop().destroy();
        assertTrue(Screens.ended(workers, "StreamViewer_Thread"));
        MediaItem unresolved = program("vod://nowhere");
        unresolved.virtualUrls.set(0, "");
        StreamViewerActivity second = play(unresolved);
        assertTrue(waitUntil(second::isFinishing, 10000));
        assertTrue(toasted(R.string.play_failure));
    }

    @Test
    public void failingSourcesMoveToTheNextUrlThenToAnExternalPlayer() {
        StreamViewerActivity activity = play(program(null, MISSING, MEDIA));
        assertTrue(waitUntil(() -> playing(activity), 10000));
        assertTrue(box.printed("GET /media/missing.mp4"));
        controller.pause().stop().destroy();

        play(program(null, MISSING, "http://127.0.0.1:9981/media/gone.mp4", "http://127.0.0.1:9981/"));
        assertTrue(waitUntil(() -> shadowOf(Screens.app()).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(Screens.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // After every URL fails, the handoff carries the first URL, not the last one tried, with a
        // MIME type set.
        assertEquals(MISSING, intent.getDataString());
        assertNotNull(intent.getType());
        assertTrue(box.printed("GET /media/gone.mp4"));
        assertTrue(box.printed("GET /"));
        assertTrue(toasted(R.string.play_failure));
        controller.pause().stop().destroy();

        shadowOf(Screens.app()).checkActivities(true);   // no installed player takes the intent
        StreamViewerActivity last = play(program(null, MISSING));
        // Even when the external player can't start, the activity ends.
        assertTrue(waitUntil(last::isFinishing, 10000));
    }
}
