/*
 * Plays one MediaItem handed over through the static pendingProgram. A background HandlerThread
 * turns the item's virtual URLs into real stream URLs via JniFunc and downloads its caption file
 * into the cache. Each result comes back as a message to the UI-thread handler, which builds an
 * ExoPlayer media source for the player. pendingUrls and streamUrls are consumed from the front. A
 * playback error moves on to the next real URL, then resolves the next virtual URL, and once both
 * lists are empty it hands the first real URL to an external player through an ACTION_VIEW intent.
 */
package com.jalravex.cinebox.scene.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.i.a_2;
import com.google.android.exoplayer2.i.j;
import com.google.android.exoplayer2.i.v;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.k_2;
import com.google.android.exoplayer2.l.o;
import com.google.android.exoplayer2.l.p;
import com.google.android.exoplayer2.m.ad;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.z;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.jni.JniData;
import com.jalravex.cinebox.jni.JniFunc;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.BitmapUtils;
import com.jalravex.cinebox.util.ConvertUtils;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.jalravex.cinebox.util.DebugUtils.debugMode;

/**
 * 선택한 AV 자료에 대한 출력을 진행하는 Activity
 */
public class StreamViewerActivity extends Activity {

    private static final String LOG_VIEWER = "SAFA_Viewer";

    private static final int MSG_TOGGLE_CONTROLLER_UP = 46391312;
    private static final int MSG_TOGGLE_CONTROLLER_DOWN = 46391313;
    /**
     * MSG_RESOLVE_URL and MSG_PLAY_PLAYER_URL travel in both directions. On playerHandler they
     * request work; on uiHandler they carry its result: arg1 is 1 or 0 for a resolve, and obj is
     * the cached caption path or null.
     */
    private static final int MSG_RESOLVE_URL = 48673040;
    private static final int MSG_PLAY_PLAYER_URL = 48673041;
    private static final int MSG_PLAY_NEXT_URL = 48673042;

    /**
     * Must hold the item before the activity is created, because onCreate finishes at once when it
     * is null.
     */
    public static MediaItem pendingProgram = null;

    private ImageButton fullscreenButton;
    private ViewGroup progressLayer;
    private TextView progressText;
    private ag player;
    private PlayerView playerView;

    private Handler uiHandler = null;
    private Handler playerHandler = null;

    private MediaItem programInfo;
    /**
     * Virtual URLs not yet resolved; resolveRealUrl removes one per call.
     */
    private List<String> pendingUrls = new ArrayList<>();
    /**
     * Real URLs not yet tried. playNextUrl removes one per attempt, and resolveRealUrl clears and
     * refills the list.
     */
    private List<String> streamUrls = new ArrayList<>();

    private o dataSourceFactory = null;
    /**
     * Built from the cached caption file and merged with every stream source created after it.
     */
    private v subtitleSource = null;
    private boolean fullscreen = false;
    /**
     * Set when JniFunc throws, so a failed resolve shows play_not_support rather than
     * play_failure.
     */
    private boolean playNotSupported = false;
    /**
     * Becomes true at the first ready state and is never reset, so later buffering shows the
     * progress layer without its text.
     */
    private boolean playerReady = false;
    /**
     * Set once the external player is launched. It blocks a second launch and makes onResume
     * finish the viewer.
     */
    private boolean intentLaunched = false;

    private long resolveStartTime = 0; // For debug
    private long loadStartTime = 0; // For debug

    private void onFullscreenClick(View v) {
        toggleFullscreen();
        setFullscreenButtonVisible(true);
    }

    private void setControlsVisible(int visibility) {
        // Registered as the PlayerView controller visibility listener, so the fullscreen button
        // appears and disappears with the controller.
        setFullscreenButtonVisible(visibility == View.VISIBLE);
    }

    private Pair onVideoError(i_2 e) {
        Log.e(LOG_VIEWER, "Video error occur");
        e.printStackTrace();
        // Both lists empty means every real and virtual URL has been tried. Otherwise playNextUrl
        // takes the next real URL or, if none is left, resolves another virtual one.
        if (pendingUrls.isEmpty() && streamUrls.isEmpty()) {
            // Fail to play video
            AppGlobals.showToast(getBaseContext(), R.string.play_failure, Toast.LENGTH_SHORT);
            openExternalPlayer();
        }
        else {
            playNextUrl();
        }
        return null;
    }

    private void setFullscreenButtonVisible(boolean visible) {
        fullscreenButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void showLoading() {
        progressLayer.setVisibility(View.VISIBLE);
        progressText.setVisibility(playerReady ? View.GONE : View.VISIBLE);
    }

    private void hideLoading() {
        progressLayer.setVisibility(View.GONE);
    }

    private boolean fetchVodContents(JniData jniData, short sortOrder) {
        try {
            // Runs on playerHandler. Any exception counts as a failed resolve and marks the item
            // as not playable, which changes the message shown when resolving fails.
            return JniFunc.getVodContents(jniData, sortOrder);
        }
        catch (Exception e) {
            e.printStackTrace();
            playNotSupported = true;
            return false;
        }
    }

    private String cacheUrl(String url) {
        // Runs on playerHandler because it may download. The file name is the MD5 of the URL, so
        // the same caption URL maps to the same file and is fetched only once, unless the file is
        // 128 bytes or smaller. Returns the local path, or null after deleting whatever a failed
        // download left behind.
        File cacheDir = getExternalCacheDir();
        if (cacheDir == null || !cacheDir.exists()) {
            cacheDir = getCacheDir();
        }
        final String cacheFilePath = cacheDir.getAbsolutePath() + File.separator + ConvertUtils.md5(url);
        File file = new File(cacheFilePath);
        if (file.exists() && file.length() > 128) {
            return cacheFilePath;
        }
        if (NetConnect.download(url, cacheFilePath)) {
            return cacheFilePath;
        }
        FileUtils.deleteFile(cacheFilePath);
        return null;
    }

    private void bindViews() {
        progressLayer = findViewById(R.id.progress_layer);
        progressText = progressLayer.findViewById(R.id.progress_text);
        progressText.setText(R.string.load_url);
        fullscreenButton = findViewById(R.id.fullscreen_button);
        fullscreenButton.setOnClickListener(this::onFullscreenClick);
        String userAgent = ad.a(getApplicationContext(), "App");
        // setSubtitle and playNextUrl both need this factory, which is why onCreate runs bindViews
        // before loadProgram.
        dataSourceFactory = new o(this, userAgent);
        player = k_2.a(this);
        player.a(0);
        player.a(new z.a() {
            @Override
            public void a() {
                if (debugMode) {
                    Log.v(LOG_VIEWER, "Seek");
                }
            }

            @Override
            public void a(i_2 error) {
                Log.e(LOG_VIEWER, "Player error occur");
                error.printStackTrace();
            }

            @Override
            public void a(boolean isLoading) {
                if (debugMode) {
                    Log.v(LOG_VIEWER, "is loading: " + isLoading);
                }
            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                if (debugMode) {
                    Log.i(LOG_VIEWER, "player state: " + playWhenReady + ", " + playbackState);
                }
                switch (playbackState) {
                    case 1: // Idle
                        if (debugMode) {
                            Log.i(LOG_VIEWER, "State IDLE");
                        }
                        break;

                    case 2: // Buffering
                        showLoading();
                        break;

                    case 3: // Ready
                        playerReady = true;
                        hideLoading();
                        if (debugMode) {
                            Log.i(LOG_VIEWER, "Ready for play video");
                            // loadStartTime is set in playNextUrl only in debug mode, so this
                            // figure is the load time of the current URL.
                            float t = 0.001f * (System.currentTimeMillis() - loadStartTime);
                            AppGlobals.showToastText(getBaseContext(), t + " sec for loading", Toast.LENGTH_SHORT);
                        }
                        break;

                    case 4: // Ended
                        if (debugMode) {
                            Log.i(LOG_VIEWER, "State Finished");
                        }
                        break;
                }
            }
        });
        playerView = findViewById(R.id.video);
        playerView.setPlayer(player);
        playerView.setControllerVisibilityListener(this::setControlsVisible);
        // Playback errors reach onVideoError, which drives the URL fallback chain. The playback
        // preparer only shows the loading layer.
        playerView.setErrorMessageProvider(this::onVideoError);
        playerView.setPlaybackPreparer(this::showLoading);
    }

    private void setSubtitle(String url) {
        if (debugMode) {
            Log.v(LOG_VIEWER, "Set subtitle: " + url);
        }
        // url is the local path returned by cacheUrl. The track's language is the device default
        // and its MIME type is application/x-subrip.
        Uri subtitleUri = Uri.parse(url);
        final String defLanguage = Locale.getDefault().getLanguage();
        com.google.android.exoplayer2.o subtitleFormat = com.google.android.exoplayer2.o.a(null, "application/x-subrip", 1, defLanguage);
        // The source is only stored here. playNextUrl merges it in, and it stays set for every
        // later URL of this activity.
        subtitleSource = new v.a(dataSourceFactory).a(subtitleUri, subtitleFormat, -9223372036854775807L);
    }

    private void toggleFullscreen() {
        fullscreen = !fullscreen;
        int orientation;
        // Fullscreen hides the status and navigation bars with sticky immersive mode and locks to
        // sensor landscape. Leaving it restores the visible system UI and the user's orientation
        // setting.
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        }
        setRequestedOrientation(orientation);
    }

    private String getExtension(Uri uri) {
        // Returns the text after the last dot of the last path segment, lowercased:
        // "/live/List.M3U8" gives "m3u8". With no dot the whole segment comes back, and a null
        // path or one without segments, such as "/", gives "".
        final String path = uri.getPath();
        // getPath excludes the query, so "/a/List.m3u8?x=1" still gives "m3u8".
        if (path == null) {
            return "";
        }
        String[] segments = path.split(File.separator);
        if (segments.length == 0) {
            return "";
        }
        String[] frags = segments[segments.length-1].split("\\.");
        return frags[frags.length-1].toLowerCase();
    }

    /**
     * Runs on the playerHandler thread. pendingUrls must be non-empty or remove(0) throws.
     * Fallback order: a fresh JniFunc result, then programInfo.realUrls, then URLs stored in
     * ThumbnailDatabase.
     */
    private boolean resolveRealUrl() {
        short sortOrder = SessionState.getSortOrder();
        JniData jniData = new JniData(programInfo);
        // The virtual URL is consumed even when the lookup fails, so each call moves one entry
        // down the list. An empty entry skips straight to the fallbacks.
        jniData.virtualUrl = pendingUrls.remove(0);
        if (!jniData.virtualUrl.isEmpty() && fetchVodContents(jniData, sortOrder)) {
            if (debugMode) {
                float t = 0.001f * (System.currentTimeMillis() - resolveStartTime);
                Log.i(LOG_VIEWER, t + " sec for get real URL");
            }
            // jniData.to writes into programInfo, and streamUrls is then rebuilt from
            // programInfo.realUrls.
            jniData.to(programInfo);
            streamUrls.clear();
            streamUrls.addAll(programInfo.realUrls);
            // Update DB
            ThumbnailDatabase.addRealUrls(programInfo);
            return true;
        }
        // Fail to get real URL, use the URLs already stored
        if (programInfo.realUrls != null && !programInfo.realUrls.isEmpty()) {
            streamUrls.clear();
            streamUrls.addAll(programInfo.realUrls);
            return true;
        }
        // For fetch failure, try to show with cached URL
        List<String> cachedUrls = ThumbnailDatabase.getRealUrls(programInfo);
        if (cachedUrls != null && !cachedUrls.isEmpty()) {
            Log.w(LOG_VIEWER, "Failed to get real URL, use cached URL");
            // These are also stored into programInfo, so openExternalPlayer can launch the first
            // of them if every stream fails.
            programInfo.setRealUrls(cachedUrls);
            streamUrls.clear();
            streamUrls.addAll(programInfo.realUrls);
            return true;
        }
        if (debugMode) {
            float t = 0.001f * (System.currentTimeMillis() - resolveStartTime);
            Log.i(LOG_VIEWER, "Failed to get real URL (" + t + " sec)");
        }
        return false;
    }

    private void playStreamSource() {
        // Runs on the UI thread once real URLs are ready. playerHandler replies with
        // MSG_PLAY_PLAYER_URL and the local caption path, which leads to playUrl.
        progressText.setText(R.string.load_stream);
        // programInfo.caption is the subtitle source, downloaded on playerHandler before playback;
        // an empty caption plays without subtitles.
        String url = programInfo.caption;
        if (url == null || url.isEmpty()) {
            playNextUrl();
        }
        // Cache the subtitle file before playing
        else {
            Message message = Message.obtain();
            message.what = MSG_PLAY_PLAYER_URL;
            message.obj = url;
            playerHandler.sendMessage(message);
        }
    }

    private void playUrl(String url) {
        // url is null when the caption download failed, and playback then goes on without setting
        // a subtitle.
        if (url != null) {
            // Set subtitle
            setSubtitle(url);
        }
        playNextUrl();
    }

    private void playNextUrl() {
        String url;
        // Each call consumes one real URL. With none left but virtual URLs remaining, it asks
        // playerHandler to resolve the next one; the reply returns through playStreamSource, so
        // the caption is handled again and found in the cache. With both lists empty the activity
        // finishes.
        if (streamUrls.isEmpty()) {
            if (pendingUrls.isEmpty()) {
                Log.e(LOG_VIEWER, "Has no playable url data");
                finish();
            }
            else {
            // Retry one more with virtual Url
                playerHandler.sendEmptyMessage(MSG_RESOLVE_URL);
            }
            return;
        }
        else {
            url = streamUrls.remove(0);
        }
        Uri contentUri = Uri.parse(url);
        if (debugMode) {
            Log.i(LOG_VIEWER, "Try to play URL: " + url);
            loadStartTime = System.currentTimeMillis();
        }

        // The cookie and referer of programInfo go into static fields of p before the source for
        // this URL is created.
        p.a_5 = programInfo.cookie;
        p.b = programInfo.referer;

        a_2 mediaSource;
        String extension = getExtension(contentUri);
        // The factory is chosen by extension only: "List.M3U8" and "seg.ts" take the first
        // factory, while "movie.mp4" or a last segment with no dot takes j.a.
        if (extension.equals("m3u") || extension.equals("m3u8") || extension.equals("ts") || extension.equals("pls")) {
            com.google.android.exoplayer2.i.c.j.a factory = new com.google.android.exoplayer2.i.c.j.a(dataSourceFactory);
            mediaSource = factory.a(contentUri);
        }
        else {
            j.a factory = new j.a(dataSourceFactory);
            mediaSource = factory.a(contentUri);
        }
        if (subtitleSource != null) {
            if (debugMode) {
                Log.i(LOG_VIEWER, "Merge media source with subtitle");
            }
            mediaSource = new com.google.android.exoplayer2.i.o(mediaSource, subtitleSource);
        }
        // Play video
        player.a(true);
        player.a(mediaSource);
        playerView.requestFocus();
    }

    private void openExternalPlayer() {
        // Only the first real URL is offered to the external player, with a MIME type from
        // BitmapUtils.getMimeType.
        if (programInfo.realUrls != null && !programInfo.realUrls.isEmpty()) {
            if (intentLaunched) {
                return; // Launch only once
            }
            intentLaunched = true;
            hideLoading();
            String playPath = programInfo.realUrls.get(0);
            String mimeType = BitmapUtils.getMimeType(playPath);
            if (debugMode) {
                Log.i(LOG_VIEWER, "Intent URL: " + playPath);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(playPath), mimeType);
            try {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e) {
                // No installed player takes this type
                finish();
            }
        }
        else {
            Log.e(LOG_VIEWER, "Has no url data");
            finish();
        }
    }

    private boolean handlePlayerMessage(Message message) {
        // Runs on the HandlerThread's looper. The work branches report back to uiHandler instead
        // of touching views or the player here.
        switch (message.what) {
            case MSG_RESOLVE_URL:
                if (resolveRealUrl()) {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESOLVE_URL;
                    msg.arg1 = 1;
                    uiHandler.sendMessage(msg);
                }
                else {
                    Message msg = Message.obtain();
                    msg.what = MSG_RESOLVE_URL;
                    msg.arg1 = 0;
                    uiHandler.sendMessage(msg);
                }
                break;

            case MSG_PLAY_PLAYER_URL:
                String url = (String) message.obj;
                if (url != null) {
                    Message msg = Message.obtain();
                    msg.what = MSG_PLAY_PLAYER_URL;
                    // Cache the file behind the URL
                    msg.obj = cacheUrl(url);
                    uiHandler.sendMessage(msg);
                }
                else {
                    // A null obj skips the download and plays the next URL directly.
                    uiHandler.sendEmptyMessage(MSG_PLAY_NEXT_URL);
                }
                break;

            case -1:
                // Quitting the looper ends the HandlerThread after the messages queued ahead of
                // -1; messages still pending are dropped.
                playerHandler.getLooper().quit();
                return true;
        }
        return isDestroyed();
    }

    private boolean handleUiMessage(Message message) {
        // Replies that arrive after the activity is destroyed, including the -1 sent from
        // onDestroy, are ignored here.
        if (isDestroyed()) {
            return true;
        }
        switch (message.what) {
            case MSG_TOGGLE_CONTROLLER_UP:
                // UP hides the button and DOWN shows it. Both first drop any queued UP message, so
                // a pending hide cannot override the new state.
                uiHandler.removeMessages(MSG_TOGGLE_CONTROLLER_UP);
                setFullscreenButtonVisible(false);
                break;

            case MSG_TOGGLE_CONTROLLER_DOWN:
                uiHandler.removeMessages(MSG_TOGGLE_CONTROLLER_UP);
                setFullscreenButtonVisible(true);
                break;

            case MSG_RESOLVE_URL:
                // A failed resolve ends the activity at once, even if pendingUrls still holds
                // virtual URLs. Those entries are reached only when playNextUrl finds streamUrls
                // empty after a playback error.
                if (message.arg1 == 1) {
                    playStreamSource();
                }
                else if (playNotSupported) {
                    AppGlobals.showToast(getBaseContext(), R.string.play_not_support, Toast.LENGTH_SHORT);
                    finish();
                    return true;
                }
                else {
                    AppGlobals.showToast(getBaseContext(), R.string.play_failure, Toast.LENGTH_SHORT);
                    finish();
                    return true;
                }
                break;

            case MSG_PLAY_PLAYER_URL:
                playUrl((String) message.obj);
                break;

            case MSG_PLAY_NEXT_URL:
                playNextUrl();
                break;
        }
        return isDestroyed();
    }

    private void initHandlers() {
        // playerHandler uses this background thread for JNI and network work. uiHandler, created
        // without a Looper argument, uses the looper of the calling thread, which is the main
        // thread when called from onCreate.
        HandlerThread thread = new HandlerThread("StreamViewer_Thread");
        thread.start();
        playerHandler = new Handler(thread.getLooper(), this::handlePlayerMessage);
        uiHandler = new Handler(this::handleUiMessage);
    }

    private void loadProgram() {
        if (debugMode) {
            resolveStartTime = System.currentTimeMillis();
        }
        // Virtual URLs take priority. The preloaded real URLs are replaced when a resolve succeeds
        // and reused as the fallback when it fails.
        if (programInfo.virtualUrls != null) {
            pendingUrls.addAll(programInfo.virtualUrls);
        }
        if (programInfo.realUrls != null) {
            streamUrls.addAll(programInfo.realUrls);
        }
        if (!pendingUrls.isEmpty()) {
            // Try to resolve virtual Url to real Url, then play it
            playerHandler.sendEmptyMessage(MSG_RESOLVE_URL);
        }
        else if (!streamUrls.isEmpty()) {
            // Play stream source directly
            playStreamSource();
        }
        else {
            AppGlobals.showToast(getBaseContext(), R.string.play_failure, Toast.LENGTH_SHORT);
            Log.e(LOG_VIEWER, "No URL data");
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppGlobals.applyStatusBarColor(this, R.color.status_bar_dark, false);
        setContentView(R.layout.activity_viewer);
        programInfo = pendingProgram;
        if (programInfo == null) {
            Log.e(LOG_VIEWER, "No program info");
            finish();
            return;
        }
        // getInstance is called before any message reaches playerHandler, whose resolveRealUrl
        // uses the static ThumbnailDatabase methods.
        ThumbnailDatabase.getInstance(getBaseContext());
        // Order matters. Handlers must exist before loadProgram posts to playerHandler, and
        // bindViews creates the views, factory and player that playStreamSource and playNextUrl
        // use.
        initHandlers();
        bindViews();
        showLoading();
        // Play selected video
        loadProgram();
    }

    @Override
    protected void onPause() {
        super.onPause();
        playerView.d();
        player.a(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the external player has been launched, coming back closes the viewer instead of
        // resuming playback.
        if (intentLaunched) {
            finish();
        }
        else {
            playerView.c();
            player.a(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (programInfo == null) {
            // Finished in onCreate before handlers and player were created
            return;
        }
        // Finish using Handler
        uiHandler.sendEmptyMessage(-1);
        playerHandler.sendEmptyMessage(-1);
        // Release player
        player.c();
        player.p();
        // Cleared so the item is not held after the viewer closes; a later launch must set it
        // again.
        pendingProgram = null;
    }
}
