/*
 * Shows one program's detail screen, taking the program from the static pendingProgram set before
 * launch. The UI posts a cache check to a private worker thread. The worker replies with a flag,
 * and the UI fills the views on a hit. The UI then always asks the worker for a network fetch,
 * whose reply refreshes the views or shows an error toast. Both handlers share the codes 48673024
 * (cache) and 48673025 (network), and onDestroy sends -1 to shut them down. The Show button hands
 * the program to StreamViewerActivity the same static way.
 */
package com.jalravex.cinebox.scene.list;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.cache.ApiClient;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.DebugUtils;
import com.jalravex.cinebox.util.FileUtils;
import com.jalravex.cinebox.scene.viewer.StreamViewerActivity;

import java.util.Locale;

public class ProgramDetail extends Activity {
    private View dimLayer;
    private ViewGroup contentLayer;
    private ImageView thumbnailView;
    private Handler uiHandler = null;
    private Handler workerHandler = null;

    private MediaItem program;
    private boolean detailsLoaded = false;
    /**
     * Cleared by the first onResume, so the fade-in plays once and later resumes just show the
     * views.
     */
    private boolean introPending = true;
    /**
     * Set before this activity starts, read once in onCreate and cleared in onDestroy.
     */
    public static MediaItem pendingProgram = null;

    private void initHandlers() {
        HandlerThread th = new HandlerThread("ProgramDetail_Thread");
        th.start();
        // Worker messages run on the HandlerThread's looper, which keeps cache and network work
        // off the UI thread. The UI handler uses the looper of the calling thread, the main thread
        // when called from onCreate.
        workerHandler = new Handler(th.getLooper(), this::handleWorkerMessage);
        uiHandler = new Handler(this::handleUiMessage);
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private boolean handleUiMessage(Message msg) {
        // -1 is the shutdown signal from onDestroy; it is consumed and does no work.
        if (msg.what == -1) {
            return true;
        }
        switch (msg.what) {
        case 48673024: {
            onCacheChecked(msg.arg1 == 1);
            break;
        }
        case 48673025: {
            onNetworkChecked(msg.arg1 == 1);
            break;
        }
        }
        // Returned as the Handler.Callback result, true once the activity is destroyed.
        return isDestroyed();
    }

    private void bindViews() {
        dimLayer = findViewById(R.id.dim_layer);
        contentLayer = findViewById(R.id.content_layer);

        thumbnailView = findViewById(R.id.thumbnail_image);
        thumbnailView.setImageBitmap(program.poster);
        ((TextView) findViewById(R.id.title_text)).setText(program.title);

        findViewById(R.id.show_button).setOnClickListener(this::onShowClicked);
        findViewById(R.id.close_button).setOnClickListener(this::onCloseClicked);
    }

    private void onShowClicked(View v) {
        openStreamViewer();
    }

    /**
     * The network fetch is queued whether or not the cache hit, so cached details show first and
     * fetched data can replace them.
     */
    private void onCacheChecked(boolean exists) {
        if (exists) {
            populateDetails();
        }
        workerHandler.sendEmptyMessage(48673025);
    }

    /**
     * This is the handler for the worker thread.
     *
     * @param msg Message received.
     * @return true if the app no longer needs the result. False otherwise.
     */
    private boolean handleWorkerMessage(Message msg) {
        if (msg.what == -1) {
            // Quitting the looper ends the HandlerThread started in initHandlers.
            workerHandler.getLooper().quit();
            return true;
        }
        Message reply;
        switch (msg.what) {
        case 48673024: {
            reply = Message.obtain();
            reply.what = 48673024;
            // Runs on the worker thread; arg1 carries the boolean result to the UI handler as 1 or
            // 0.
            boolean exists = loadFromCache();
            reply.arg1 = exists ? 1 : 0;
            uiHandler.sendMessage(reply);
            break;
        }
        case 48673025: {
            reply = Message.obtain();
            reply.what = 48673025;
            boolean succ = fetchWithRetry();
            reply.arg1 = succ ? 1 : 0;
            uiHandler.sendMessage(reply);
            break;
        }
        }
        return isDestroyed();
    }

    private void openStreamViewer() {
        // The program is passed through this static field; the intent carries no extras.
        StreamViewerActivity.pendingProgram = program;
        Intent intent = new Intent(getBaseContext(), StreamViewerActivity.class);
        startActivity(intent);
    }

    private void playIntroAnimation() {
        introPending = false;

        dimLayer.setAlpha(0.0f);
        dimLayer.setVisibility(View.VISIBLE);
        // Both layers fade from transparent to opaque over 200 ms.
        dimLayer.animate()
                .alpha(1.0f)
                .setDuration(200)
                .start();

        contentLayer.setAlpha(0.0f);
        contentLayer.setVisibility(View.VISIBLE);
        contentLayer.animate()
                .alpha(1.0f)
                .setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showViewsImmediately();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        showViewsImmediately();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
    }

    private void populateDetails() {
        detailsLoaded = true;
        ((TextView) findViewById(R.id.subject_text)).setText(program.subject);
        ((TextView) findViewById(R.id.desc_text)).setText(program.overview);
        // For example, a voteAverage of 7.3 shows as (7.3 / 10.0), with one decimal in the default
        // locale.
        String voteText = String.format(Locale.getDefault(), "(%.1f / 10.0)", program.voteAverage);
        ((TextView) findViewById(R.id.vote_text)).setText(voteText);
        ImageView[] vote_stars = {findViewById(R.id.vote_star_1), findViewById(R.id.vote_star_2), findViewById(R.id.vote_star_3), findViewById(R.id.vote_star_4), findViewById(R.id.vote_star_5),};
        for (int i = 0; i < vote_stars.length; ++i) {
            // Each star covers two points of the ten-point score. With 7.3 the five stars see 7.3,
            // 5.3 and 3.3 (full), 1.3 (half) and -0.7 (empty).
            float vote = program.voteAverage - i * 2;
            int res;
            if (vote < 1) {
                res = R.drawable.icon_star_empty;
            } else if (vote < 2) {
                res = R.drawable.icon_star_half;
            } else {
                res = R.drawable.icon_star_full;
            }
            vote_stars[i].setImageResource(res);
        }
    }

    private void showViewsImmediately() {
        thumbnailView.setVisibility(View.VISIBLE);
        dimLayer.setAlpha(1.0f);
        dimLayer.setVisibility(View.VISIBLE);
        contentLayer.setAlpha(1.0f);
        contentLayer.setVisibility(View.VISIBLE);
    }

    private boolean loadFromCache() {
        final String detailUrl = program.detailUrl;
        // The cache path is derived from the detail URL, the same path that fetchWithRetry writes
        // to.
        final String descPath = ApiCache.getDescPath(getBaseContext(), detailUrl);
        boolean exists = ApiCache.loadDetail(descPath, program);
        if (exists) {
            // A hit counts only while the activity is alive, so a result that arrives after
            // destruction reports no cache.
            return !isDestroyed();
        }
        return false;
    }

    private boolean fetchWithRetry() {
        final String detailUrl = program.detailUrl;
        int retries = 3;
        // The post-decrement runs the body three times, and the log shows retries at 2, 1 and 0.
        while (retries-- > 0) {
            if (isDestroyed()) {
                return false;
            }
            // A non-null path is a downloaded file that is copied into the cache and then deleted.
            String path = ApiClient.fetchDescFile(getBaseContext(), detailUrl, program);
            if (path != null) {
                final String dest = ApiCache.getDescPath(getBaseContext(), detailUrl);
                FileUtils.copyFile(path, dest);
                FileUtils.deleteFile(path);
                return !isDestroyed();
            }
            try {
                // Waits 200 ms between attempts; an interrupt only cuts the wait short.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            if (DebugUtils.debugMode) {
                Log.w("SAFA_Detail", "Retry count left: " + retries + " / 3");
            }
        }
        return false;
    }

    protected void onNetworkChecked(boolean succ) {
        if (succ) {
            populateDetails();
        } else if (!detailsLoaded) {
            // If we have Cache, do not toast this error.
            AppGlobals.showToast(getBaseContext(), R.string.network_error, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Uses no enter animation for the next screen and a fade-out as this screen's exit
        // animation.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Restores full opacity and visibility, so a configuration change does not leave a layer
        // part-way through its fade.
        showViewsImmediately();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        program = pendingProgram;
        // Without a program the activity closes before initHandlers runs, which is why onDestroy
        // checks both handlers for null.
        if (program == null) {
            Log.e("SAFA_Detail", "Invalid program info");
            finish();
            return;
        }
        initHandlers();
        bindViews();
        // Starts the chain with the cache check; onCacheChecked then queues the network fetch.
        workerHandler.sendEmptyMessage(48673024);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            // Shutdown messages queue behind any pending work; the worker quits its looper when it
            // reaches -1.
            uiHandler.sendEmptyMessage(-1);
        }
        if (workerHandler != null) {
            workerHandler.sendEmptyMessage(-1);
        }
        pendingProgram = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (introPending) {
            playIntroAnimation();
        } else {
            showViewsImmediately();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Turns off the default entry transition; playIntroAnimation fades the content in instead.
        overridePendingTransition(0, 0);
    }
}
