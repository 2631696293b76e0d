/*
 * Static helpers for tests that open a screen directly, resetting process-wide singletons and
 * globals against Robolectric's application. freshSession and closeDatabase bracket a test.
 * mainMenu loads entries from the device data directory. answerDialog and row reach widgets the
 * same way the launcher does. threads and ended let a test check that threads it caused have
 * stopped, by taking a snapshot before and joining what is new afterwards.
 */
package com.jalravex.cinebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.net.NetworkMonitor;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.DebugUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Puts the app's process-wide state where the launcher screen leaves it, for screens started on their own. */
public final class Screens {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh session as MainActivity.onCreate starts it; online when a box address is given. */
    public static void freshSession(String boxAddress) {
        SessionState.getInstance().clear();
        // Debug mode and the current network are reset to false and 0 before the globals and
        // database are set up for this application.
        DebugUtils.debugMode = false;
        NetworkMonitor.currentNetwork = 0;
        AppGlobals.init(app());
        ThumbnailDatabase.getInstance(app());
        SessionState.setSessionKey(boxAddress);
    }

    public static void closeDatabase() {
        ThumbnailDatabase.getInstance(app()).close();
    }

    /** The box's main menu as ApiClient.fetchMainList reads it. */
    public static ArrayList<MediaItem> mainMenu() {
        ArrayList<MediaItem> items = new ArrayList<>();
        // Reads from the same data directory that BoxStandIn passes to the server.
        ApiCache.loadDescEntries("stubs/device/data/check_main.json", items);
        return items;
    }

    /** Types into the open dialog's field and presses its positive button. */
    public static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the looper so the button's posted work has run before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row of the screen's list, as its adapter builds it. */
    public static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listview);
        // Builds a fresh row view from the adapter with no recycled view, so this works even for
        // rows not laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The live threads with that name. */
    public static Set<Thread> threads(String name) {
        Set<Thread> found = new HashSet<>();
        // Matches by exact name against every live thread that Thread.getAllStackTraces reports.
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals(name)) found.add(thread);
        return found;
    }

    /** Whether every thread with that name, but those given, ends within five seconds. */
    public static boolean ended(Set<Thread> before, String name) throws InterruptedException {
        // Threads already in before are skipped. Each new one gets up to 5 s, so with several
        // threads the total wait can exceed five seconds.
        for (Thread thread : threads(name)) {
            if (before.contains(thread)) continue;
            thread.join(5000);
            if (thread.isAlive()) return false;
        }
        return true;
    }
}
