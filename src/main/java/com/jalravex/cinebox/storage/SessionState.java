/*
 * Holds process-wide session values (session key, four-digit server code, sort order, last refresh
 * time and cached main menu) in one lazily created instance reached through static accessors.
 * Every static accessor goes through getInstance, which creates the instance on first use. clear()
 * drops it, so the next access starts again from the defaults.
 */
package com.jalravex.cinebox.storage;

import com.jalravex.cinebox.model.MediaItem;

import java.util.List;
import java.util.Locale;

public class SessionState {

    private static SessionState instance;

    private String sessionKey = null;
    /** Zero-padded four-digit code, "0000" when unset */
    private String serverCode = "0000";
    private short sortOrder = 2;
    /** Milliseconds since 1970 */
    private long lastRefreshTime = 0;
    /** Cached main menu entries */
    private List<MediaItem> mainMenu = null;

    public SessionState() {

    }

    public static SessionState getInstance() {
        if (instance == null) {
            instance = new SessionState();
        }
        return instance;
    }

    /**
     * Null maps to "0000". The %04d format pads but never truncates: 7 becomes "0007", 12345 stays
     * "12345" and -5 gives "-005". Digits follow the default locale.
     */
    public static void setServerCode(Integer code) {
        if (code == null) {
            getInstance().serverCode = "0000";
        } else {
            getInstance().serverCode = String.format(Locale.getDefault(), "%04d", code);
        }
    }

    public static void setSessionKey(String newKey) {
        getInstance().sessionKey = newKey;
    }

    public static void setMainMenu(List<MediaItem> entries) {
        getInstance().mainMenu = entries;
    }

    public static void setSortOrder(short order) {
        getInstance().sortOrder = order;
    }

    public static String getSessionKey() {
        return getInstance().sessionKey;
    }

    public static boolean isSessionKeyEmpty() {
        String key = getInstance().sessionKey;
        return key == null || key.isEmpty();
    }

    public static String getServerCode() {
        return getInstance().serverCode;
    }

    public static void markRefreshed() {
        getInstance().lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Stale once more than 3,600,000 ms (one hour) have passed since markRefreshed. While
     * lastRefreshTime is still 0, the state reads as stale.
     */
    public static boolean isRefreshStale() {
        return System.currentTimeMillis() - getInstance().lastRefreshTime > 60 * 60 * 1000;
    }

    public static List<MediaItem> getMainMenu() {
        return getInstance().mainMenu;
    }

    public static short getSortOrder() {
        return getInstance().sortOrder;
    }

    /**
     * Nulls fields on this object, then drops the shared instance. A caller still holding this
     * object sees serverCode as null, while the static accessors get a fresh instance with "0000".
     */
    public void clear() {
        sessionKey = null;
        serverCode = null;
        mainMenu = null;
        instance = null;
    }

}
