/*
 * Drives the remote-control screen: it connects to a device by a typed address or by an automatic
 * network scan, then hands the address to RemoteController and loads the device's main menu. Work
 * is split across two handlers. uiHandler on the main thread owns all state (busy, connected,
 * searching, searchQueue), and workerHandler on a HandlerThread runs the blocking network calls
 * and posts each result back. A connection goes RC_CONNECT (access check) then RC_RETRY (menu
 * fetch), and busy stays set across both so only one address is tried at a time; extra scan hits
 * wait in searchQueue. Network changes, lifecycle callbacks and the power key feed the same
 * message flow.
 */
package com.jalravex.cinebox.scene.remocon;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.cache.ApiCache;
import com.jalravex.cinebox.cache.ApiClient;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.net.NetworkMonitor;
import com.jalravex.cinebox.scene.menu.MenuListActivity;
import com.jalravex.cinebox.storage.SessionState;
import com.jalravex.cinebox.storage.SettingsPrefs;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.AppGlobals;
import com.jalravex.cinebox.util.ConvertUtils;
import com.jalravex.cinebox.util.DebugUtils;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

    private final static String TAG_UI = "SAFA_Main";

    // Message codes for the UI and worker handlers.
    private static final int SHUTDOWN_LOOP = -1;
    private static final int UI_WIFI_CHANGE = 54784;
    private static final int DE_ENABLE_BACK_KEY = 33541376;
    private static final int DE_CONNECT = 46365440;
    private static final int DE_SEARCH_FAILURE = 46365456;
    private static final int PING_DEVICE = 46365472;
    /**
     * Shares its value with PING_DEVICE; the two stay apart because PING_DEVICE is only sent to
     * workerHandler and PING_RESULT only to uiHandler.
     */
    private static final int PING_RESULT = 46365472;
    /**
     * RC_CONNECT and RC_RETRY each mean a request on workerHandler and that request's result on
     * uiHandler.
     */
    private static final int RC_CONNECT = 48673088;
    private static final int RC_RETRY = 48673089;

    // Network states reported by NetworkMonitor.
    private static final int NET_CONNECTED = NetworkMonitor.NETWORK_W_WIFI;
    private static final int NET_NO_INTERNET = NetworkMonitor.NETWORK_W_NONE;

    private ThumbnailDatabase database;
    private SessionState session;
    private AppGlobals appGlobals;

    // Handler on the main thread.
    private Handler uiHandler = null;
    private Handler workerHandler = null;
    /**
     * Scan hits that arrived while an attempt was running; onDeviceFound takes them in arrival
     * order, one per finished attempt.
     */
    private ArrayList<String> searchQueue = new ArrayList<>();
    private IpScanner discovery = null;
    /**
     * True only after onConnected, i.e. after both the access check and the menu load succeeded.
     */
    private boolean connected = false;
    /**
     * Set while an attempt runs on the worker; it blocks new attempts and disables the inputs
     * through updateButtons.
     */
    private boolean busy = false;
    /**
     * True between startSearch and stopSearch; onDeviceFound ignores hits outside that window.
     */
    private boolean searching = false;

    private ImageButton connectButton;
    private EditText addressInput;

    // Set when the device search has finished.
    private boolean searchFinished = false;

    private NetworkMonitor networkMonitor;
    private RemoteController remoteController;

    // Initialize Handlers.
    private void initHandlers() {
        // Start handler thread.
        HandlerThread handlerThread = new HandlerThread("MainView_Thread");
        // The thread ends when handleWorkerMessage gets SHUTDOWN_LOOP from onDestroy.
        handlerThread.start();

        // Worker thread for connection operations.
        workerHandler = new Handler(handlerThread.getLooper(),
                MainActivity.this::handleWorkerMessage);
        // Message handler for main view thread.
        uiHandler = new Handler(MainActivity.this::handleUiMessage);
    }

    private void onIptvButtonClick(View v) {
        openMenu();
    }

    /**
     * Runs on the main thread for each DE_CONNECT. A non-null address is a new scan hit, while
     * null (posted after a failed attempt) means take the next queued address. Anything typed in
     * the box wins over the scan and ends it.
     */
    private void onDeviceFound(String ipAddress) {
        if (addressInput.getText().length() > 0) {
            Log.i(TAG_UI, "User input some address, stop auto connect");
            stopSearch();
            return;
        }

        if (!searching) {
            Log.i(TAG_UI, "Not on search mode, ignore");
            return;
        }

        if (ipAddress == null) {
            if (searchQueue.isEmpty()) {
                // With the queue empty, the toast only shows once onScanFinished has set
                // searchFinished; before that more hits may still arrive.
                if (searchFinished) {
                    // No device found and search finished.
                    AppGlobals.showToast(getBaseContext(), R.string.search_failure, Toast.LENGTH_SHORT);
                }
                return;
            }
            // Take the next queued address.
            ipAddress = searchQueue.remove(0);
        }

        if (busy) {
            // If busy, stack found address to search queue.
            // The queue item will be used by handler in next chance.
            searchQueue.add(ipAddress);
        } else {
            // Direct call to device.
            busy = true;
            Message msg = Message.obtain();
            msg.what = RC_CONNECT;
            msg.obj = ipAddress;
            msg.arg1 = 0;   // Not a user action.
            // arg1 0 makes a failed check return null, so onConnectResult moves on to the next
            // queued address without a toast.
            workerHandler.sendMessage(msg);
        }
    }

    // Auto device search helpers
    private void startSearch() {
        // The guard keeps a second call from restarting a scan that is already running.
        if (!searching) {
            searching = true;
            searchFinished = false;
            discovery.start(getApplicationContext());
        }
    }

    private void stopSearch() {
        discovery.stop();
        // Drops hits the scanner already posted but uiHandler has not yet handled.
        uiHandler.removeMessages(DE_CONNECT);
        searchQueue.clear();

        searching = false;
        searchFinished = true;
    }

    private void initDiscovery() {
        // Must exist before initViews, onPause or onDestroy run, since each path calls stopSearch,
        // which uses discovery.
        discovery = new IpScanner(new IpScanner.ScanListener() {
            @Override
            public void onScanFinished() {
                // Posted behind the addresses found, so they are queued before this check runs.
                uiHandler.post(() -> {
                    // If addresses are still queued or one is being tried, the failure toast is
                    // left to onDeviceFound once the queue empties, since searchFinished is set
                    // below.
                    if (!connected && !busy && searchQueue.isEmpty()) {
                        uiHandler.sendEmptyMessage(DE_SEARCH_FAILURE);
                        stopSearch();
                    }
                    searchFinished = true;
                });
            }

            @Override
            public void onIpFound(String address) {
                // Handed to the main thread, where onDeviceFound owns the queue and the flags.
                Message msg = Message.obtain();
                msg.what = DE_CONNECT;
                msg.obj = address;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * With an empty box, a user action restarts the scan from scratch (stop, then start), while an
     * automatic call only starts one if none runs. Otherwise the text is first tried as a debug
     * command, then as a dotted IPv4 address, and a valid one goes to the worker as RC_CONNECT.
     */
    private void connectOrSearch(boolean uiAction) {
        String address = addressInput.getText().toString();
        if (address.isEmpty()) {
            if (uiAction) {
                AppGlobals.showToast(getBaseContext(), R.string.search_device, Toast.LENGTH_SHORT);
                stopSearch();
            }
            startSearch();
            return;
        }

        if (handleDebugCommand(address))
            return;

        if (isInvalidIp(address)) {
            AppGlobals.showToast(getBaseContext(), R.string.connect_invalid_ip, Toast.LENGTH_SHORT);
            return;
        }

        // Set before posting so a scan hit arriving meanwhile is queued instead of starting a
        // second attempt.
        busy = true;
        updateButtons();

        Message msg = Message.obtain();
        msg.what = RC_CONNECT;
        msg.obj = address;
        msg.arg1 = uiAction ? 1 : 0;    // Marks a user action.
        workerHandler.sendMessage(msg);
    }

    /**
     * Compares the lower-cased box text against fixed phrases; true means it was a command and no
     * connection is tried.
     */
    private boolean handleDebugCommand(String address) {
        switch (address.toLowerCase()) {
            case "debug mode":
                DebugUtils.setDebugMode(getBaseContext(), !DebugUtils.debugMode);
                AppGlobals.showToastText(getBaseContext(), "Debug mode " +
                        (DebugUtils.debugMode ? "activated" : "deactivated"), Toast.LENGTH_SHORT);
                return true;
            case "export db":
                DebugUtils.exportDebugInfo(getBaseContext());
                AppGlobals.showToastText(getBaseContext(), "DB Exported", Toast.LENGTH_SHORT);
                return true;
            case "import db":
                importDb();
                AppGlobals.showToastText(getBaseContext(), "DB Imported", Toast.LENGTH_SHORT);
                return true;
            case "export cache":
                exportCache();
                AppGlobals.showToastText(getBaseContext(), "Cache Exported", Toast.LENGTH_SHORT);
                return true;
            case "import cache":
                importCache();
                AppGlobals.showToastText(getBaseContext(), "Cache Imported", Toast.LENGTH_SHORT);
                return true;
        }
        return false;
    }

    // Enables the address input and connect button according to the state.
    private void updateButtons() {
        // Busy wins over connected, so both controls are off while an attempt runs. When
        // connected, the button stays enabled and selected so a tap disconnects; the return there
        // skips the deselect at the end.
        if (busy) {
            addressInput.setEnabled(false);
            connectButton.setEnabled(false);
        } else if (connected) {
            addressInput.setEnabled(false);
            connectButton.setEnabled(true);
            connectButton.setSelected(true);
            return;
        } else {
            addressInput.setEnabled(true);
            connectButton.setEnabled(true);
        }
        connectButton.setSelected(false);
    }

    private boolean isInvalidIp(String input) {
        try {
            if (Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\." +
                    "([0-9]{1,3})\\.([0-9]{1,3})$").matcher(input).matches()) {

                int[] nums = new int[4];
                String[] nstr = input.split("\\.");
                nums[0] = ConvertUtils.parseIntOrDefault(nstr[0]);
                nums[1] = ConvertUtils.parseIntOrDefault(nstr[1]);
                nums[2] = ConvertUtils.parseIntOrDefault(nstr[2]);
                nums[3] = ConvertUtils.parseIntOrDefault(nstr[3]);

                for (int n : nums) {
                    if (n < 0 || n > 255) {
                        Log.i(TAG_UI, "Invalid IP format: " + input);
                        return true;
                    }
                }
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG_UI, "Invalid IP format: " + input);
        return true;
    }

    private void initViews() {
        remoteController = new RemoteController(this);
        // The power key triggers a delayed reachability check that disconnects if the device stops
        // answering.
        remoteController.setPowerListener(this::scheduleAliveCheck);

        // connect input box and buttons
        SharedPreferences pref = SettingsPrefs.getSettings(getBaseContext());
        String lastAddress = pref.getString("latestConnectAddr", null);
        // The stored video quality, default 2, is passed on as SessionState's sort order.
        int videoFormat = pref.getInt("videoQuality", 2);
        SessionState.setSortOrder((short)videoFormat);

        addressInput = findViewById(R.id.connect_address_input);
        // Set before the watcher is attached, so restoring the saved address does not stop a
        // search.
        addressInput.setText(lastAddress);
        addressInput.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        addressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                stopSearch();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        connectButton = findViewById(R.id.connect_button);
        connectButton.setOnClickListener(this::onConnectButtonClick);

        ImageButton iptvButton = findViewById(R.id.iptv_button);
        iptvButton.setOnClickListener(this::onIptvButtonClick);
    }

    /**
     * Go, Send, Next and Done all start a connect or search as a user action; other actions are
     * left alone. It returns false even after acting, so the keyboard's default handling still
     * runs.
     */
    private boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                break;
            case EditorInfo.IME_ACTION_SEND:
                break;
            case EditorInfo.IME_ACTION_NEXT:
                break;
            case EditorInfo.IME_ACTION_DONE:
                break;
            default:
                return false;
        }

        connectOrSearch(true);
        return false;
    }

    /**
     * The button toggles: while connected (shown selected) a tap disconnects, otherwise it
     * connects or searches.
     */
    private void onConnectButtonClick(View v) {
        if (connected) {
            disconnect();
        } else {
            connectOrSearch(true);
        }
    }

    /**
     * Called from onRetryResult once the menu has loaded. The saved address refills the box on the
     * next onCreate. The setText below fires the text watcher, whose stopSearch does nothing new
     * here since the search already ended.
     */
    private void onConnected(String ipAddr) {
        // Save latest connection address and connect.
        SettingsPrefs.getSettings(getBaseContext())
                .edit().putString("latestConnectAddr", ipAddr)
                .apply();

        // Drop pending discovery results and stop searching.
        uiHandler.removeMessages(DE_CONNECT);
        stopSearch();

        // Enable remote controller.
        remoteController.connect(ipAddr);
        connected = true;

        addressInput.setText(ipAddr);
        AppGlobals.showToast(getBaseContext(), R.string.connect_succeed, Toast.LENGTH_SHORT);
    }

    /**
     * Runs on the worker thread. It makes up to three fetches of the main list, 200 ms apart after
     * a failure; a fetch that succeeds but yields no entries also uses up an attempt. Returns the
     * address once entries arrive, null if the activity was destroyed, and after all three
     * attempts null for a user action or "" otherwise.
     */
    private String retryConnect(String ipAddress, boolean uiAction) {
        // Keep busy lock while the menu loads; onRetryResult releases it.
        busy = true;
        ArrayList<MediaItem> entryArr = new ArrayList<>();
        String newFile;
        // Retry loop to wait device setting ready.
        for (int count = 3; count > 0; count--) {
            if (isDestroyed()) {
                return null;
            }

            // Request the main menu list from the device.
            newFile = ApiClient.fetchMainList(getBaseContext(), ipAddress, entryArr);
            if (newFile == null) {
                // When connection fail, wait and recheck availability.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ignored) {}
                if (DebugUtils.debugMode)
                    Log.w(TAG_UI, "Retry count left: " + (count - 1) + " / 3");
                continue;
            }

            // Store the fetched file as the cached main menu.
            FileUtils.copyFile(newFile, ApiCache.getMainMenuPath(getBaseContext()));
            // The temporary download is removed once copied; the cached copy is what
            // loadSavedState reads on a later start.
            FileUtils.deleteFile(newFile);

            // The copy can take time, so destruction is checked again before touching session
            // state.
            if (isDestroyed()) {
                return null;
            }

            // Move session info..
            SessionState.setSessionKey(ipAddress);
            SessionState.setMainMenu(entryArr);

            // Directly proceed to main menu if have items.
            if (!entryArr.isEmpty()) {
                return ipAddress;
            }
        }
        // Fail counter exhausted.
        return uiAction ? null : "";
    }

    /**
     * Runs on the worker thread as the first step of a connect. On success the payload is stored
     * as the mature-content password in preferences and in SessionState, and the address is
     * returned. On failure the return is the reverse of retryConnect: "" for a user action
     * (onConnectResult shows a toast) and null otherwise (next queued address).
     */
    private String checkPassword(String ipAddress, boolean uiAction) {
        busy = true;    // Lock again

        // Check availability here.
        NetConnect.RequestResult result = new NetConnect.RequestResult();
        if (ApiClient.checkAccess(ipAddress, result)) {
            if (isDestroyed()) {
                return null;
            }

            // Save mature password.
            int password = (int)result.payload;
            SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
            prefs.edit().putInt("matureContentsPw", password).apply();

            // Store session info.
            SessionState.setSessionKey(ipAddress);
            SessionState.setServerCode(password);

            return ipAddress;
        }
        // Access check failed.
        return uiAction ? "" : null;
    }

    /**
     * Runs on the worker thread and blocks up to 1000 ms in isReachable. The session key is split
     * into four bytes; & 0xff keeps the low eight bits, so 192 becomes byte 0xC0. A key with fewer
     * than four parts throws inside the try and yields false, the same as an unreachable device.
     */
    private boolean pingDevice() {
        String ipAddress = SessionState.getSessionKey();
        if (ipAddress == null || ipAddress.isEmpty())
            return false;

        try {
            String[] nums = ipAddress.split("\\.");
            byte[] addrBytes = {
                    (byte)(ConvertUtils.parseInt(nums[0], 0) & 0xff),
                    (byte)(ConvertUtils.parseInt(nums[1], 0) & 0xff),
                    (byte)(ConvertUtils.parseInt(nums[2], 0) & 0xff),
                    (byte)(ConvertUtils.parseInt(nums[3], 0) & 0xff),
            };

            // Check availability here.
            InetAddress connection = InetAddress.getByAddress(addrBytes);
            return connection.isReachable(1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reached from the connect button and from a failed alive check. busy is cleared as well, so
     * updateButtons re-enables the inputs even if an attempt was pending.
     */
    private void disconnect() {
        connected = false;
        busy = false;

        // Disable remote controller buttons.
        remoteController.disconnect();
        // Stop any device search.
        stopSearch();
        // For preventing auto login next time.
        SettingsPrefs.getSettings(getBaseContext())
                .edit().remove("latestConnectAddr")
                .apply();
        // Remove cached session info.
        SessionState.setSessionKey(null);

        updateButtons();
        AppGlobals.showToast(getBaseContext(), R.string.disconnected, Toast.LENGTH_SHORT);
    }

    /**
     * 1500 ms after the power key, pingDevice runs on the worker and its result returns as
     * PING_RESULT.
     */
    private void scheduleAliveCheck() {
        // Check the device after the power key was sent.
        workerHandler.sendEmptyMessageDelayed(PING_DEVICE, 1500);
    }

    // Messages handled on the main thread.
    private boolean handleUiMessage(Message msg) {
        switch (msg.what) {
            // Only marked handled; the main looper itself is not stopped.
            case SHUTDOWN_LOOP:
                return true;

            case DE_ENABLE_BACK_KEY:
                // Back key exit window expired.
                exitPending = false;
                break;
            case UI_WIFI_CHANGE:
                // Network state change sent by NetworkMonitor.
                if (NetworkMonitor.currentNetwork == NET_CONNECTED) {
                    // Connection established.
                    if (!connected)
                        connectOrSearch(false);
                    // Breaks before the stopSearch below so a search just started by
                    // connectOrSearch keeps running.
                    break;
                } else if (NetworkMonitor.currentNetwork == NET_NO_INTERNET) {
                    // Connection established but no internet.
                    busy = false;
                    updateButtons();
                }
                // No internet and every other network state end the scan.
                stopSearch();
                break;

            case DE_CONNECT:
                // Address found by IP discovery.
                String address = (String)msg.obj;
                onDeviceFound(address);
                return false;

            case DE_SEARCH_FAILURE:
                // Full search failed; show a toast.
                AppGlobals.showToast(getBaseContext(), R.string.search_failure, Toast.LENGTH_SHORT);
                return false;

            case PING_RESULT:
                // Result of the device reachability check.
                boolean result = msg.arg1 == 1;
                onAliveResult(result);
                return false;

            case RC_CONNECT:    // Check availability of device.
                address = (String)msg.obj;
                onConnectResult(address);
                return false;
            case RC_RETRY:
                // Result of menu list loading on the worker thread.
                address = (String)msg.obj;
                onRetryResult(address);
                return false;
        }
        return false;
    }

    /**
     * Handles checkPassword's result. null means an automatic attempt failed, so a DE_CONNECT with
     * no address asks onDeviceFound for the next queued one. "" means a user attempt failed and is
     * reported. Any address means access passed and the menu fetch starts.
     */
    private void onConnectResult(String address) {
        busy = false;

        if (address == null) {
            connected = false;
            if (searching)
                uiHandler.sendEmptyMessage(DE_CONNECT);
        } else if (address.isEmpty()) {
            AppGlobals.showToast(getBaseContext(), R.string.connect_failure, Toast.LENGTH_SHORT);
            connected = false;
        } else {
            // Still busy until onRetryResult, so no other address is tried meanwhile.
            busy = true;
            Message msg = Message.obtain();
            msg.what = RC_RETRY;
            msg.obj = address;
            workerHandler.sendMessage(msg);
        }
        updateButtons();
    }

    /**
     * Reads retryConnect's result with null and "" the other way round from onConnectResult: null
     * shows the failure toast, while "" tries the next queued address.
     */
    private void onRetryResult(String address) {
        busy = false;

        if (address == null) {
            AppGlobals.showToast(getBaseContext(), R.string.connect_failure, Toast.LENGTH_SHORT);
            connected = false;
        } else if (address.isEmpty()) {
            connected = false;
            if (searching)
                uiHandler.sendEmptyMessage(DE_CONNECT);
        } else {
            onConnected(address);
        }
        updateButtons();
    }

    /**
     * True is what pingDevice reported, passed through PING_RESULT.arg1: a box that no longer
     * answers after the power key is taken as off.
     */
    private void onAliveResult(boolean result) {
        if (!result)
            disconnect();
        else
            Log.v(TAG_UI, "Device still alive or some error occur, may UDP lost");
    }

    /**
     * Runs on the worker thread. Each request is answered by posting the paired result code back
     * to uiHandler, where handleUiMessage dispatches it.
     */
    private boolean handleWorkerMessage(Message msg) {
        String ipAddress;
        boolean uiAction;
        Message outMsg;

        switch (msg.what) {
            case RC_CONNECT:
                ipAddress = (String)msg.obj;
                uiAction = msg.arg1 == 1;
                if (ipAddress != null) {
                    outMsg = Message.obtain();
                    outMsg.what = RC_CONNECT;
                    outMsg.obj = checkPassword(ipAddress, uiAction);
                    uiHandler.sendMessage(outMsg);
                }
                break;
            case RC_RETRY:
                ipAddress = (String)msg.obj;
                uiAction = msg.arg1 == 1;
                if (ipAddress != null) {
                    outMsg = Message.obtain();
                    outMsg.what = RC_RETRY;
                    outMsg.obj = retryConnect(ipAddress, uiAction);
                    uiHandler.sendMessage(outMsg);
                }
                break;

            case PING_DEVICE:
                // Check whether the device still answers.
                outMsg = Message.obtain();
                outMsg.what = PING_RESULT;
                outMsg.arg1 = pingDevice() ? 1 : 0;
                uiHandler.sendMessage(outMsg);
                break;
            case SHUTDOWN_LOOP:
                // Ends the HandlerThread from initHandlers; messages queued behind this one are
                // not handled.
                workerHandler.getLooper().quit();
                return true;
        }
        // Report the message as handled once the activity is destroyed.
        return isDestroyed();
    }

    /**
     * -1 marks an absent password; a stored one becomes the server code before any connect. The
     * cached menu from the last successful retryConnect is restored only when loadEntries reports
     * success, so a missing cache leaves SessionState unchanged.
     */
    private void loadSavedState() {
        SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
        int password = settings.getInt("matureContentsPw", -1);
        if (password != -1) {
            SessionState.setServerCode(password);
        }

        // Load cached main menu entries.
        ArrayList<MediaItem> list = new ArrayList<>();
        String mainMenuPath = ApiCache.getMainMenuPath(getBaseContext());
        if (ApiCache.loadEntries(mainMenuPath, list)) {
            // Only if content data is successfully loaded.
            SessionState.setMainMenu(list);
        }
    }

    private void openMenu() {
        // Open menu UI list.
        startActivity(new Intent(this.getBaseContext(), MenuListActivity.class));
    }

    /**
     * Copies the whole internal files directory to export_api under the external cache directory;
     * importCache copies it back.
     */
    private void exportCache() {
        File extCacheDir = getExternalCacheDir();
        if (extCacheDir == null|| !extCacheDir.exists()) {
            Log.w(TAG_UI, "External cache directory not accessible");
            return;
        }

        File srcFolder = getFilesDir();
        if (srcFolder == null || !srcFolder.exists())
            return;
        String destP = extCacheDir.getAbsolutePath() + "/export_api";
        FileUtils.copyDirectory(srcFolder.getAbsolutePath(), destP);
    }

    /**
     * Reverse of exportCache; it returns early when export_api does not exist, so nothing is
     * overwritten.
     */
    private void importCache() {
        File extCacheDir = getExternalCacheDir();
        File srcFolder;
        String destP;

        if (extCacheDir == null|| !extCacheDir.exists()) {
            Log.w(TAG_UI, "External cache directory not accessible");
            return;
        }

        srcFolder = new File(extCacheDir.getAbsolutePath() + "/export_api");
        if (!srcFolder.exists()) {
            Log.w(TAG_UI, "Exported file not found");
            return;
        }

        File filesDir = getFilesDir();
        if (filesDir == null || !filesDir.exists())
            return;
        destP = filesDir.getAbsolutePath();

        FileUtils.copyDirectory(srcFolder.getAbsolutePath(), destP);
    }

    /**
     * Copies export.db from the external debug directory over the app's database.db file.
     */
    private void importDb() {
        File dbFile;
        String srcP;

        File extDir = getExternalFilesDir("debug");
        if (extDir == null || !extDir.exists()) {
            return;
        }

        dbFile = getDatabasePath("database.db");
        if (dbFile == null) {
            return;
        }

        srcP = extDir.getAbsolutePath() + "/export.db";
        FileUtils.copyFile(srcP, dbFile.getAbsolutePath());
    }

    /**
     * Order matters: loadSavedState fills SessionState first, the handlers exist before discovery
     * callbacks can post to them, and discovery exists before initViews attaches the text watcher
     * that calls stopSearch.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppGlobals.applyStatusBarColor(this, R.color.status_bar_dark, false);

        // Keep screen in portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_remocon);

        database = ThumbnailDatabase.getInstance(getBaseContext());
        // Gets singleton instances of AppGlobals and SessionState
        appGlobals = AppGlobals.init(getApplicationContext());
        session = SessionState.getInstance();

        // Restore saved password and cached menu entries.
        loadSavedState();
        // Initialize handlers, ip discovery.
        initHandlers();
        initDiscovery();
        // Initialize event listeners.
        initViews();

        // For detecting network status change.
        networkMonitor = NetworkMonitor.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        networkMonitor.unregister(this);
        // The scan is stopped and pending hits drained first, so no DE_CONNECT starts new worker
        // work; SHUTDOWN_LOOP is then queued behind any worker jobs already pending.
        stopSearch();
        uiHandler.removeMessages(DE_CONNECT);
        uiHandler.sendEmptyMessage(SHUTDOWN_LOOP);
        workerHandler.sendEmptyMessage(SHUTDOWN_LOOP);
        remoteController.release();

        // Clear useless thumbnails in database
        final long duration = 1000L * 60 * 60 * 24 * 30;
        ThumbnailDatabase.clearThumbnailsOlderThan(System.currentTimeMillis() - duration);
        appGlobals.reset();
        database.close();
        session.clear();
    }

    // Back key must be pressed twice within 2000 ms to exit.
    private boolean exitPending = false;
    /**
     * The first back press arms exitPending, shows a hint and is consumed. A second press before
     * DE_ENABLE_BACK_KEY disarms it breaks out of the switch to super.onKeyUp, which runs the
     * normal back handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (exitPending) {
                    break;
                }
                exitPending = true;

                AppGlobals.showToast(getBaseContext(), R.string.press_back_for_exit, Toast.LENGTH_SHORT);

                // Reset the exit window after 2000 ms.
                uiHandler.sendEmptyMessageDelayed(DE_ENABLE_BACK_KEY, 2000);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Remove handler to avoid activating disposed activity.
        networkMonitor.clearHandler();
        // Any running scan ends here, so onResume starts a fresh one if still unconnected.
        stopSearch();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register network monitor handler while activity is visible.
        networkMonitor.setHandler(uiHandler);

        // Start auto connect when not connected and no address was typed.
        if (!connected && addressInput.getText().length() < 1) {
            connectOrSearch(false);
        }
    }
}
