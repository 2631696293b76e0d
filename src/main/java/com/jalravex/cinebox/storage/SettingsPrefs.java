/*
 * Opens the app-private SharedPreferences file named "settings" for the given context.
 */
package com.jalravex.cinebox.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs {

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

}
