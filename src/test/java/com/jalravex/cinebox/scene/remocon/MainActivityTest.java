/*
 * Drives the remote-control main screen. It covers connecting to a box by typed address, by search
 * on the Wi-Fi network or after a connectivity broadcast, disconnecting, sending remote keys,
 * restoring saved state, typed debug commands, the double back press to exit, and pruning old
 * thumbnails when the screen is destroyed. Most tests run against the BoxStandIn and wait in real
 * time for its answers. They check results through the latest toast, the "settings" preferences,
 * SessionState, and whether the power and connect controls are enabled. DebugUtils.debugMode is
 * static and reset before each test, so the debug-command test cannot leave the screen in debug
 * mode.
 */
package com.jalravex.cinebox.scene.remocon;

import static com.jalravex.cinebox.BoxStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.jalravex.cinebox.BoxStandIn;
import com.jalravex.cinebox.R;
import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.scene.menu.MenuListActivity;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.util.DebugUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        DebugUtils.debugMode = false;
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String text(int id) {
        return context.getString(id);
    }

    private boolean toasted(int id) {
        // Only the latest toast counts, so an earlier toast with the same text is not enough.
        return text(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Typing into the address box and pressing connect is also how debug commands are entered.
     */
    private void type(MainActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.connect_address_input)).setText(text);
        activity.findViewById(R.id.connect_button).performClick();
    }

    /** Starts the screen and connects it to the box stand-in through the typed address. */
    private MainActivity connected(String address) throws Exception {
        // The BoxStandIn listens on the loopback address whatever address the caller types.
        BoxStandIn.on("127.0.0.1");
        MainActivity activity = start();
        type(activity, address);
        assertTrue(waitUntil(() -> toasted(R.string.connect_succeed), 10000));
        return activity;
    }

    private SharedPreferences settings() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Makes Wi-Fi the active connected network and gives the device the given local address, for
     * the tests that find a box on the Wi-Fi network or react to a connectivity broadcast.
     */
    private void setWifi(String localAddress) throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(localAddress));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void startsOnTheConnectScreenWithTheRemoteOff() {
        MainActivity activity = start();
        assertTrue(activity.findViewById(R.id.connect_address_input).isEnabled());
        assertTrue(activity.findViewById(R.id.connect_button).isEnabled());
        assertFalse(activity.findViewById(R.id.power).isEnabled());
    }

    @Test
    public void connectsToATypedAddress() throws Exception {
        BoxStandIn box = BoxStandIn.on("127.0.0.1");
        box.clear();
        MainActivity activity = start();
        type(activity, "127.0.0.1");
        long end = System.currentTimeMillis() + 10000;
        while (!box.printed("GET /check_main") && System.currentTimeMillis() < end) {   // the access check has answered
            // Main-thread tasks run one at a time, stopping as soon as the log shows the check, so
            // the screen is seen before the connect completes.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        assertFalse(activity.findViewById(R.id.connect_address_input).isEnabled());   // locked while the menu loads
        assertTrue(waitUntil(() -> toasted(R.string.connect_succeed), 10000));
        assertEquals("127.0.0.1", settings().getString("latestConnectAddr", null));
        // The password from the access check is saved as a number and kept in the session as the
        // string "1234".
        assertEquals(1234, settings().getInt("matureContentsPw", -1));
        assertEquals("1234", SessionState.getServerCode());
        // Three main menu entries are held in the session and also saved to the main_menu file.
        assertEquals(3, SessionState.getMainMenu().size());
        assertTrue(new File(context.getFilesDir(), "main_menu").exists());
        assertTrue(activity.findViewById(R.id.power).isEnabled());
        // A connected screen enables the remote and marks the connect button as selected.
        assertTrue(activity.findViewById(R.id.connect_button).isSelected());
    }

    @Test
    public void refusesInvalidAddressesAndReportsFailures() throws Exception {
        MainActivity activity = start();
        EditText input = activity.findViewById(R.id.connect_address_input);
        // Each form is refused: an octet above 255, too few or too many parts, letters, a negative
        // part, a leading space.
        for (String invalid : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1.2.3.-4", " 1.2.3.4"}) {
            ShadowToast.reset();
            type(activity, invalid);
            assertTrue(invalid, toasted(R.string.connect_invalid_ip));
            // The address is rejected with a toast before any connect starts, so the input stays
            // enabled.
            assertTrue(input.isEnabled());
        }
        ShadowToast.reset();
        type(activity, "127.0.0.9");   // valid, but nothing answers there
        // A valid address locks the input at once, before the attempt fails and unlocks it.
        assertFalse(input.isEnabled());
        assertTrue(waitUntil(() -> toasted(R.string.connect_failure), 10000));
        assertTrue(input.isEnabled());
        assertFalse(activity.findViewById(R.id.power).isEnabled());
    }

    @Test
    public void findsABoxOnTheWifiNetwork() throws Exception {
        // The box and the device's Wi-Fi address share their first three octets; nothing is typed,
        // so the screen must find the box on its own.
        BoxStandIn.on("127.0.1.1");
        setWifi("127.0.1.2");
        start();
        // Thirty seconds leaves room for the search.
        assertTrue(waitUntil(() -> toasted(R.string.connect_succeed), 30000));
        assertEquals("127.0.1.1", settings().getString("latestConnectAddr", null));
        assertTrue(controller.get().findViewById(R.id.connect_button).isSelected());
    }

    @Test
    public void reportsWhenNoBoxAnswers() throws Exception {
        setWifi("127.0.2.2");
        start();
        // With no box on the network, the search reports failure and saves no address.
        assertTrue(waitUntil(() -> toasted(R.string.search_failure), 30000));
        assertNull(settings().getString("latestConnectAddr", null));
    }

    /**
     * KEYS and BUTTONS are parallel: BUTTONS[i] must send "key " followed by KEYS[i], so both need
     * the same length and order.
     */
    private static final String[] KEYS = {"remotepower", "volume_mute", "red", "green", "yellow", "blue",
            "prev_stack", "rewind", "play_pause", "stop", "fastforward", "next_stack", "f7", "f2", "f8", "f9",
            "pause", "recordkey", "bookmark", "f1", "guide", "info", "volume_up", "volume_down",
            "up", "down", "left", "right", "return", "pageup", "pagedown", "menu", "escape",
            "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero", "f4", "f6"};
    private static final int[] BUTTONS = {R.id.power, R.id.mute, R.id.ttx, R.id.sub, R.id.zoom, R.id.blue,
            R.id.prev, R.id.rew, R.id.play_pause, R.id.stop, R.id.ff, R.id.next, R.id.sat, R.id.iptv, R.id.sleep,
            R.id.v_format, R.id.pause, R.id.rec, R.id.fav, R.id.audio, R.id.epg, R.id.info, R.id.vol_up,
            R.id.vol_down, R.id.up, R.id.down, R.id.left, R.id.right, R.id.ok, R.id.page_up, R.id.page_down,
            R.id.menu, R.id.exit, R.id.num_1, R.id.num_2, R.id.num_3, R.id.num_4, R.id.num_5, R.id.num_6,
            R.id.num_7, R.id.num_8, R.id.num_9, R.id.num_0, R.id.recall, R.id.tv_radio};

    private List<String> keysPrinted(BoxStandIn box) {
        List<String> keys = new ArrayList<>();
        // Lines reporting a bad packet are kept too, so a malformed send shows up in the
        // comparison.
        for (String line : box.lines()) if (line.startsWith("key ") || line.equals("bad packet")) keys.add(line);
        return keys;
    }

    private static int openFiles() {
        // Counts this process's open file descriptors through /proc, which needs a Linux host.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void remoteKeysSendTheirKeyNamesWhileConnected() throws Exception {
        BoxStandIn box = BoxStandIn.on("127.0.0.1");
        MainActivity activity = start();
        box.clear();
        // Before connecting, a press sends nothing, which the empty key list after the connect
        // confirms.
        activity.findViewById(R.id.ok).performClick();   // not connected: nothing is sent
        type(activity, "0.0.0.0");
        assertTrue(waitUntil(() -> toasted(R.string.connect_succeed), 10000));
        assertEquals(new ArrayList<String>(), keysPrinted(box));
        box.clear();
        List<String> expected = new ArrayList<>();
        int files = openFiles();
        for (int i = 0; i < BUTTONS.length; i++) {
            activity.findViewById(BUTTONS[i]).performClick();
            expected.add("key " + KEYS[i]);
        }
        // The test waits until every key has reached the box before comparing the order of the
        // names.
        assertTrue(waitUntil(() -> keysPrinted(box).size() >= KEYS.length, 10000));
        assertEquals(expected, keysPrinted(box));
        assertTrue(openFiles() - files < 10);   // no socket is left open per key
    }

    @Test
    public void powerKeyDisconnectsOnceTheBoxNoLongerAnswers() throws Exception {
        MainActivity activity = connected("0.0.0.0");
        BoxStandIn box = BoxStandIn.on("127.0.0.1");
        box.clear();
        activity.findViewById(R.id.power).performClick();
        assertTrue(waitUntil(() -> box.printed("key remotepower"), 10000));
        // Advances the main looper's clock by 1.5 seconds, so tasks posted after the power key
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> false, 1500);   // the box still answers the ping
        assertFalse(toasted(R.string.disconnected));
        assertTrue(activity.findViewById(R.id.power).isEnabled());

        SessionState.setSessionKey("0.0.0.1");   // nothing answers there: 0.0.0.0/8 is not routed
        activity.findViewById(R.id.power).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // The same check now finds no answer, so the screen disconnects and turns the remote off.
        assertTrue(waitUntil(() -> toasted(R.string.disconnected), 10000));
        assertFalse(activity.findViewById(R.id.power).isEnabled());
    }

    @Test
    public void connectButtonDisconnectsAndForgetsTheBox() throws Exception {
        MainActivity activity = connected("127.0.0.1");
        activity.findViewById(R.id.connect_button).performClick();
        // Pressing connect while connected disconnects at once, forgetting the saved address and
        // the session key.
        assertTrue(toasted(R.string.disconnected));
        assertNull(settings().getString("latestConnectAddr", null));
        assertNull(SessionState.getSessionKey());
        assertFalse(activity.findViewById(R.id.power).isEnabled());
        assertFalse(activity.findViewById(R.id.connect_button).isSelected());
    }

    @Test
    public void restoresTheLastAddressPasswordAndMenu() throws Exception {
        // commit writes the preferences synchronously, so they are in place before the screen
        // reads them on start.
        settings().edit().putString("latestConnectAddr", "10.1.2.3").putInt("matureContentsPw", 42).commit();
        try (FileWriter out = new FileWriter(new File(context.getFilesDir(), "main_menu"))) {
            out.write("{\"entries\": [{\"type\": 1, \"title\": \"Movies\", \"virtual_url\": \"movies\"}]}");
        }
        MainActivity activity = start();
        assertEquals("10.1.2.3", ((EditText) activity.findViewById(R.id.connect_address_input)).getText().toString());
        // The saved password 42 is restored as the four-digit code "0042".
        assertEquals("0042", SessionState.getServerCode());
        assertEquals("Movies", SessionState.getMainMenu().get(0).title);
        // The main menu comes back from the main_menu file written above.
        assertEquals("movies", SessionState.getMainMenu().get(0).getFirstUrl());
    }

    @Test
    public void runsTypedDebugCommands() throws Exception {
        MainActivity activity = start();
        // "Debug Mode" turns on both the static flag and the saved setting.
        type(activity, "Debug Mode");
        assertTrue(DebugUtils.debugMode);
        assertEquals("Debug mode activated", ShadowToast.getTextOfLatestToast());
        assertTrue(settings().getBoolean("debugMode", false));

        File exported = new File(context.getExternalFilesDir("debug"), "export.db");
        type(activity, "export db");
        assertEquals("DB Exported", ShadowToast.getTextOfLatestToast());
        // Export writes export.db and export.xml into the external debug directory.
        assertTrue(exported.exists());
        assertTrue(new File(context.getExternalFilesDir("debug"), "export.xml").exists());
        File database = context.getDatabasePath("database.db");
        // The database is deleted so that the import must bring it back; a length equal to the
        // export's shows the copy returned.
        assertTrue(database.delete());
        type(activity, "import db");
        assertEquals("DB Imported", ShadowToast.getTextOfLatestToast());
        assertEquals(exported.length(), database.length());

        File cached = new File(context.getFilesDir(), "main_menu");
        try (FileWriter out = new FileWriter(cached)) {
            // Any content will do; the check is only that the file survives the round trip.
            out.write("{}");
        }
        type(activity, "export cache");
        assertEquals("Cache Exported", ShadowToast.getTextOfLatestToast());
        // Export copies the main_menu cache file under export_api in the external cache dir;
        // deleting the original then shows that import restores it.
        assertTrue(new File(context.getExternalCacheDir(), "export_api/main_menu").exists());
        assertTrue(cached.delete());
        type(activity, "import cache");
        assertEquals("Cache Imported", ShadowToast.getTextOfLatestToast());
        assertTrue(cached.exists());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = start();
        pressBack(activity);
        assertTrue(toasted(R.string.press_back_for_exit));
        assertFalse(activity.isFinishing());
        // 2.1 seconds of main-looper time pass, just beyond the two-second window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        pressBack(activity);   // the window has expired: this press arms it again
        assertFalse(activity.isFinishing());
        pressBack(activity);
        // The third press falls within two seconds of the second, so the screen exits.
        assertTrue(activity.isFinishing());
    }

    private static void pressBack(MainActivity activity) {
        // Both a down and an up event are sent, as a real key press would send them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void wifiBroadcastConnectsToTheTypedAddress() throws Exception {
        BoxStandIn.on("127.0.0.1");
        // The saved address fills the input on start, as restoresTheLastAddressPasswordAndMenu
        // shows, and it is the address the broadcast connects to.
        settings().edit().putString("latestConnectAddr", "127.0.0.1").commit();
        start();
        setWifi("127.0.3.2");
        // The connectivity broadcast alone triggers the connect; nothing is typed or clicked.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitUntil(() -> toasted(R.string.connect_succeed), 10000));
    }

    @Test
    public void iptvButtonOpensTheMenu() {
        MainActivity activity = start();
        activity.findViewById(R.id.iptv_button).performClick();
        Intent next = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(MenuListActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void leavingPrunesThumbnailsOlderThanThirtyDays() throws Exception {
        java.util.Set<Thread> workers = Screens.threads("MainView_Thread");
        start();
        // Opened directly so rows can be planted and read back without the screen's own code.
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                context.getDatabasePath("database.db").getPath(), null, 0);
        // A day is 86,400,000 ms; the rows are stamped 31 and 29 days back, either side of the
        // thirty-day cutoff.
        long day = 24L * 60 * 60 * 1000;
        db.execSQL("insert into ThumbTable values ('old', null, ?)", new Object[]{System.currentTimeMillis() - 31 * day});
        db.execSQL("insert into ThumbTable values ('recent', null, ?)", new Object[]{System.currentTimeMillis() - 29 * day});
        controller.pause().stop().destroy();
        // The table is queried only after the MainView_Thread workers have ended, so it sees the
        // result of the prune.
        assertTrue(Screens.ended(workers, "MainView_Thread"));
        android.database.Cursor rows = db.rawQuery("select thumbKey from ThumbTable", null);
        // Only the row newer than thirty days is left.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("recent", rows.getString(0));
        rows.close();
        db.close();
    }
}
