/*
 * Keeps the debug flag that gates extra logging across these utilities and persists it in the
 * "settings" preferences, which AppGlobals.init reads back. exportDebugInfo copies the settings
 * and the app database into the external "debug" folder.
 */
package com.jalravex.cinebox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class DebugUtils {
    public static boolean debugMode = false;

    /**
     * The static flag changes immediately, while apply writes the preference asynchronously.
     */
    public static void setDebugMode(Context context, boolean debugMode) {
        DebugUtils.debugMode = debugMode;
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("debugMode", debugMode);
        editor.apply();
    }

    public static void exportDebugInfo(Context context) {
        File externalDir = context.getExternalFilesDir("debug");
        if (externalDir == null || !externalDir.exists()) {
            Log.w("DS_Debug", "Failed to export debug info: external file directory not found");
            return;
        }

        // The preferences XML is located next to the files directory. If it exists it is copied
        // as-is; otherwise a plain-text dump of the entries is written under the same export.xml
        // name.
        String preferencesPath = context.getFilesDir() + "/../shared_prefs/settings.xml";
        String preferencesExport = externalDir.getAbsolutePath() + "/export.xml";

        if ((new File(preferencesPath)).exists()) {
            FileUtils.copyFile(preferencesPath, preferencesExport);

        } else {
            SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            StringBuilder builder = new StringBuilder();

            builder.append("Shared preference: settings\n\n");
            for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                builder.append(entry.getKey() + ": " + entry.getValue().toString() + "\n");
            }

            Log.i("DS_Debug", "Shared preference file not found");
            Log.v("DS_Debug", builder.toString());

            try (FileOutputStream fos = new FileOutputStream(preferencesExport)) {
                fos.write(builder.toString().getBytes());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // The database copy runs in both branches; if database.db does not exist, copyFile logs
        // the failure and returns false rather than throwing.
        String databasePath = context.getDatabasePath("database.db").getAbsolutePath();
        String databaseExport = externalDir.getAbsolutePath() + "/export.db";
        FileUtils.copyFile(databasePath, databaseExport);
    }
}
