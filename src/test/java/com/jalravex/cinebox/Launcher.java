/*
 * Drives the app under Robolectric from a line-based script on standard input, keeping its own
 * stack of activity controllers. Each action goes through act, then settle pumps the main looper
 * in 10 ms steps. During settle, started-activity intents become pushed controllers and finishing
 * activities are popped. print then writes the visible views of the top activity and any open
 * dialog. find, clickRow and printViews walk the same shown view tree in the same order, so the
 * names and indexes read off the output are the ones actions accept.
 */
package com.jalravex.cinebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalravex.cinebox.scene.remocon.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

/**
 * Host glue, not app code: plays the phone for the app under Robolectric. It brings up Wi-Fi,
 * launches MainActivity, then reads one action a line from standard input and prints the screen
 * after each. Started activities become the current screen and finished ones return to the one
 * below; an intent that leaves the app covers the screen until "back". The app's files, preferences
 * and database stay for the whole run, so "launch" opens it again as a phone would. Run it
 * through ./start.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Robolectric's application, also returned by Screens.app(); it outlives each launched
     * activity, which is why relaunching finds earlier state.
     */
    private final Context app = Screens.app();
    /** The activity stack, top first; a null controller is an app outside this one. */
    private final Deque<ActivityController<?>> stack = new LinkedList<>();
    /**
     * The number of toasts already reported; print shows a toast only when the shadow's count has
     * grown past it.
     */
    private int toastsSeen = 0;
    /**
     * Kept so that "wifi on" restores the same connected network the run started with.
     */
    private NetworkInfo wifiNetwork;

    /** Runs the launcher, or the Robolectric class named in args[0] (the 360° renderer example). */
    public static void main(String[] args) throws ClassNotFoundException {
        // With an argument, that class runs as a JUnit test instead. Failure traces go to standard
        // error, and the exit code is 1 on any failure.
        org.junit.runner.Result result = new JUnitCore().run(args.length > 0 ? Class.forName(args[0]) : Launcher.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // A connected Wi-Fi network; setNetwork makes it active and broadcasts the change before
        // the app starts.
        wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        setNetwork(wifiNetwork);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // A phone on a network of its own: its search finds no box there, and the user types
        // 0.0.0.0, which reaches the box stand-in on this machine's loopback.
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.9.2"));
        // Gives WifiManager a connection whose address the app can read.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        launch();
        // The first settle is longer, giving start-up work 3 s before the first screen is printed.
        settle(3000);
        print();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and # comments are skipped without settling or printing.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                act(line);
            } catch (RuntimeException e) {
                System.out.println("cannot: " + e.getMessage());
            }
            settle(100);
            print();
        }
        // At end of input, every remaining real activity is torn down, top first; entries for
        // outside apps are just popped.
        while (!stack.isEmpty()) {
            ActivityController<?> top = stack.pop();
            if (top != null) top.pause().stop().destroy();
        }
    }

    /** Starts the app from the phone's launcher and sends the connectivity broadcast, as at start-up. */
    private void launch() {
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        // The broadcast follows setup, so receivers registered while the activity was created hear
        // about the current network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Makes the network active (null: none), as the phone does when Wi-Fi comes or goes, and tells the apps. */
    private void setNetwork(NetworkInfo network) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void act(String line) throws InterruptedException {
        // A limit of 3 keeps everything after the second space in words[2], so "type id some text"
        // keeps the spaces in its text.
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            // These four act on the phone rather than the screen, so they work with no activity or
            // while outside the app.
            case "launch":
                if (!stack.isEmpty()) throw new IllegalStateException("the app is still running");
                launch();
                return;
            case "wifi":
                if (words.length < 2 || !words[1].equals("on") && !words[1].equals("off")) throw new IllegalArgumentException("wifi on or wifi off");
                setNetwork(words[1].equals("on") ? wifiNetwork : null);
                return;
            case "wait":
                settle(Long.parseLong(words[1]));
                return;
            // Does nothing here, because run prints the screen after every action.
            case "screen":
                return;
        }
        if (stack.isEmpty()) throw new IllegalStateException("the app has exited; \"launch\" opens it");
        Activity top = top();
        // Outside the app only back is accepted, since there is no window to search.
        if (top == null && !words[0].equals("back")) throw new IllegalStateException("outside the app; \"back\" returns");
        Dialog dialog = dialog();
        switch (words[0]) {
            case "type":
                ((EditText) find(words[1], 0)).setText(words.length > 2 ? words[2] : "");
                break;
            // "click id n" presses the n-th visible view with that id, and n defaults to 0.
            case "click":
                find(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0).performClick();
                break;
            case "row":
                // Uses the first shown list in the open dialog if there is one, otherwise the
                // first in the activity.
                clickRow(firstList((dialog != null ? dialog.getWindow() : top.getWindow()).getDecorView()), Integer.parseInt(words[1]));
                break;
            case "pick":
                // Always uses the dialog's list, so it is meant only while a dialog is open.
                clickRow(firstList(dialog.getWindow().getDecorView()), Integer.parseInt(words[1]));
                break;
            // substring(7) drops "dialog " and keeps the rest of the raw line, spaces included, as
            // the text for the dialog's field.
            case "dialog":
                ((EditText) shadowOf((AlertDialog) dialog).getView()).setText(line.substring(7));
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                break;
            case "back":
                // Leaving an outside app pops its null entry and restarts and resumes the activity
                // beneath it, as returning from another app would.
                if (top == null) {
                    stack.pop();
                    stack.peek().restart().resume();
                } else if (dialog != null) {
                    // An open dialog takes back before the activity does.
                    dialog.cancel();
                } else {
                    // Sends a down event then an up event, as a device does, so handlers listening
                    // for either one see back.
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    private static void clickRow(ListView list, int position) {
        // A missing list, a missing adapter and a position past the adapter's count all report the
        // same message.
        if (list == null || list.getAdapter() == null || position >= list.getAdapter().getCount()) {
            throw new IllegalArgumentException("no row " + position);
        }
        // Builds the row's view from the adapter and passes position as both the position and the
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Runs the main looper and moves the clock for that long, following started and finished activities. */
    private void settle(long ms) throws InterruptedException {
        // The do-while runs at least one step even for 0 ms, and stops early once the app has
        // exited.
        long end = System.currentTimeMillis() + ms;
        do {
            // Each step advances the looper clock by 10 ms and sleeps 10 ms of real time, so
            // background threads also get time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent next;
            while ((next = shadowOf(Screens.app()).getNextStartedActivity()) != null) open(next);
            // Finishing activities are destroyed and the one below is restarted, repeatedly, so a
            // chain of finishes unwinds in one step; an outside-app entry on top ends the loop.
            while (top() != null && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                // Only a real activity below is restarted; an outside-app entry below is left as
                // it is.
                if (stack.peek() != null) stack.peek().restart().resume();
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    private void open(Intent intent) {
        ActivityController<?> below = stack.peek();
        // The activity below is paused before the new one is created and stopped after it, the
        // order the platform uses when one activity starts another.
        if (below != null) below.pause();
        // Only components in this package are built. Implicit intents and intents for other
        // packages are printed and recorded as a null entry.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                stack.push(Robolectric.buildActivity(type, intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else {
            System.out.println("intent left the app: " + intent.getAction() + " " + intent.getDataString()
                    + (intent.getType() != null ? " " + intent.getType() : ""));
            stack.push(null);
        }
        if (below != null) below.stop();
    }

    private Activity top() {
        ActivityController<?> top = stack.peek();
        // Null both for an empty stack and for an outside-app entry.
        return top == null ? null : (Activity) top.get();
    }

    private Dialog dialog() {
        // Only the most recently created alert dialog is considered, and only while it is showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The index-th visible view with that id, counting from 0 in the order the screen prints them; the open dialog's first. */
    private View find(String idName, int index) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        if (dialog() != null) findShown(dialog().getWindow().getDecorView(), id, found);
        // The activity is searched only when the dialog has no shown match, so the index always
        // counts within a single window.
        if (found.isEmpty()) findShown(top().getWindow().getDecorView(), id, found);
        if (index >= found.size()) throw new IllegalArgumentException("no visible view " + idName + (index > 0 ? " " + index : ""));
        return found.get(index);
    }

    private static void findShown(View view, int id, List<View> found) {
        // A hidden view prunes its whole subtree, as in printViews, so find's indexes match the
        // printed order.
        if (!view.isShown()) return;
        if (view.getId() == id) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findShown(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static ListView firstList(View view) {
        // Depth first, returning the first shown ListView; for a hidden list, its children are
        // still searched.
        if (view instanceof ListView && view.isShown()) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== (no activity: the app has exited)");
            return;
        }
        Activity top = top();
        if (top == null) {
            System.out.println("== (outside the app; \"back\" returns)");
            return;
        }
        System.out.println("== " + top.getClass().getSimpleName());
        printViews(top.getWindow().getDecorView(), "");
        if (dialog() != null) {
            System.out.println("-- dialog");
            printViews(dialog().getWindow().getDecorView(), "");
        }
        // Only toasts shown since the last print are reported, and only the text of the latest
        // one.
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printViews(View view, String row) {
        if (!view.isShown()) return;
        // Only views with a resource id are printed, and only if they have text or are clickable.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if ((text != null && text.length() > 0) || view.isClickable()) {
                String name = app.getResources().getResourceName(view.getId());
                // The package prefix is cut so names print as the bare id that type and click
                // accept; ids from other packages keep their full name.
                name = name.startsWith(app.getPackageName()) ? name.substring(name.indexOf('/') + 1) : name;
                System.out.println("  " + row + name + " \"" + (text == null ? "" : text) + "\""
                        + (view.isEnabled() ? "" : " disabled") + (view.isSelected() && row.isEmpty() ? " selected" : ""));
            }
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                // Rows are numbered by adapter position, first visible position plus index, so the
                // numbers match what row and pick take.
                String label = "row " + (list.getFirstVisiblePosition() + i) + ": ";
                // A plain TextView row prints only its text. Any other row prints its id'd views
                // behind the row label, and "selected" is not shown inside rows.
                if (child instanceof TextView) System.out.println("  " + label + "\"" + ((TextView) child).getText() + "\"");
                else printViews(child, label);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i), row);
        }
    }
}
