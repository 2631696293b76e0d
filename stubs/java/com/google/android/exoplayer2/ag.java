/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.i.a_2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. Preparing a source reports state 2 (buffering), opens every part of it on a
 * background thread, then reports state 3 (ready) or hands the error to the listeners and goes back
 * to state 1 (idle). All callbacks arrive on the main looper.
 */
public class ag {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<z.a> listeners = new CopyOnWriteArrayList<>();
    private int repeatMode = 0;
    private boolean playWhenReady = false;
    private int state = 1;
    /** Raised by every prepare, stop and release, so results of an older prepare are dropped. */
    private int generation = 0;

    /**
     * The repeat mode is stored but never read, and state 4 (ended) is never reported, so nothing
     * loops or ends as it would in ExoPlayer.
     */
    public void a(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void a(z.a listener) {
        listeners.add(listener);
    }

    public void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        this.playWhenReady = playWhenReady;
        report(state);
    }

    public void a(final a_2 source) {
        final int current = ++generation;
        report(2);
        for (z.a listener : listeners) listener.a(true);
        // Preparing only opens each part and reads one byte; unlike ExoPlayer, no media is decoded
        // or played.
        new Thread(() -> {
            i_2 failure = null;
            try {
                source.a();
            } catch (i_2 e) {
                failure = e;
            }
            final i_2 error = failure;
            mainHandler.post(() -> finishPrepare(current, error));
        }, "Player_Loader").start();
    }

    private void finishPrepare(int prepared, i_2 error) {
        if (prepared != generation) return;
        for (z.a listener : listeners) listener.a(false);
        if (error == null) {
            report(3);
            return;
        }
        report(1);
        for (z.a listener : listeners) listener.a(error);
    }

    public void c() {
        generation++;
        report(1);
    }

    public void p() {
        generation++;
        listeners.clear();
    }

    private void report(int newState) {
        state = newState;
        for (z.a listener : listeners) listener.a(playWhenReady, newState);
    }
}
