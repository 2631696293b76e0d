/*
 * Stand-in for the video player library, under the R8-shortened names the app calls it by; it is
 * not that library. See README.md, "Stand-ins".
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ag;
import com.google.android.exoplayer2.i_2;
import com.google.android.exoplayer2.z;

/**
 * The view that hosts a player. A tap toggles its controller and tells the visibility listener; a
 * tap while the player is idle also calls the playback preparer. Player errors go to the error
 * message provider. The stand-in draws no video.
 */
public class PlayerView extends FrameLayout {
    /** Told when the controller shows (VISIBLE) or hides (GONE). */
    public interface a {
        void a(int visibility);
    }

    /** Gives the message for an error, as an error code and text. */
    public interface b {
        Pair a(i_2 error);
    }

    /** Asked to prepare playback again. */
    public interface c {
        void a();
    }

    private a visibilityListener = null;
    private b errorMessageProvider = null;
    private c playbackPreparer = null;
    private boolean controllerVisible = false;
    private boolean playerIdle = true;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(view -> onTap());
    }

    /**
     * A null player throws here, and an earlier player keeps its listener, unlike ExoPlayer's
     * view.
     */
    public void setPlayer(ag player) {
        player.a(new z.a() {
            @Override
            public void a() {
            }

            @Override
            public void a(i_2 error) {
                // The message is dropped, while ExoPlayer's view shows it.
                if (errorMessageProvider != null) errorMessageProvider.a(error);
            }

            @Override
            public void a(boolean isLoading) {
            }

            @Override
            public void a(boolean playWhenReady, int playbackState) {
                playerIdle = playbackState == 1;
            }
        });
    }

    public void setControllerVisibilityListener(a listener) {
        visibilityListener = listener;
    }

    public void setErrorMessageProvider(b provider) {
        errorMessageProvider = provider;
    }

    public void setPlaybackPreparer(c preparer) {
        playbackPreparer = preparer;
    }

    /** Resume: the stand-in has no video surface to resume. */
    public void c() {
    }

    /** Pause: the stand-in has no video surface to pause. */
    public void d() {
    }

    private void onTap() {
        // Any tap while idle prepares again, while ExoPlayer calls the preparer only from the
        // controller's play button.
        if (playerIdle && playbackPreparer != null) playbackPreparer.a();
        controllerVisible = !controllerVisible;
        if (visibilityListener != null) visibilityListener.a(controllerVisible ? VISIBLE : GONE);
    }
}
