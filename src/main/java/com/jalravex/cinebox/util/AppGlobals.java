/*
 * Holds one process-wide application context and process id, filled by init, which also loads the
 * stored debug flag and logs display metrics. Other utilities, such as the bitmap loaders, read
 * the context through getContext and get null until init has run. The remaining static methods are
 * stateless screen helpers for colors, the status bar, the soft keyboard and toasts; the status
 * bar helpers do nothing below Android M.
 */
package com.jalravex.cinebox.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.util.List;

public class AppGlobals {
    /**
     * Created lazily by getInstance and dropped by reset; init stores the application context
     * rather than the passed one, so this static reference does not pin an Activity.
     */
    @SuppressLint("StaticFieldLeak") private static AppGlobals instance = null;

    private int processId = 0;
    private Context appContext = null;

    public static AppGlobals getInstance() {
        if (instance == null) instance = new AppGlobals();
        return instance;
    }
    /**
     * The process id is found by matching each running process name against the package name, so
     * it stays 0 if no entry matches, and a later match overwrites an earlier one.
     */
    public static AppGlobals init(Context context) {
        getInstance().appContext = context.getApplicationContext();

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : processList) {
                if (info.processName.equals(context.getPackageName())) {
                    getInstance().processId = info.pid;
                }
            }
        }

        // Reads the same "settings" file and "debugMode" key that DebugUtils.setDebugMode writes,
        // so the flag survives restarts.
        SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        DebugUtils.debugMode = preferences.getBoolean("debugMode", false);
        if (DebugUtils.debugMode) {
            Log.e("DS_Common", "Running on debug mode");
        }

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenDensity = context.getResources().getDisplayMetrics().densityDpi;
        float screenScale = context.getResources().getDisplayMetrics().density;

        Log.i("DS_Common", "Global variable prepared: " + context.getPackageName());
        Log.v("DS_Common", "Display info: " + screenWidth + "x" + screenHeight + " ("+ screenDensity +" dip: x" +screenScale + ")");

        return getInstance();
    }
    public static Context getContext() {
        return getInstance().appContext;
    }
    public static int getProcessId() {
        return getInstance().processId;
    }

    /**
     * Clears the shared static reference first and then this object's context, so the next
     * getInstance builds a fresh holder whose context is null and process id 0 until init is
     * called again.
     */
    public void reset() {
        if (instance != null) instance = null;
        appContext = null;
    }

    /**
     * The one-argument getColor is used below Android M; from M on, the theme argument is passed
     * as null.
     */
    public static int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.getResources().getColor(id);
        } else {
            return context.getResources().getColor(id, null);
        }
    }
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds enabled for the window
        // to draw the given color.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
    public static void setViewLightStatus(View view, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        int flags = view.getSystemUiVisibility();
        // Only the light-status bit is set or cleared, leaving every other visibility flag as it
        // was; a light bar asks the system for dark icons.
        if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        view.setSystemUiVisibility(flags);
    }
    public static void setStatusBarLight(Activity activity, boolean light) {
        View view = activity.getWindow().getDecorView().getRootView();
        setViewLightStatus(view, light);
    }
    /**
     * color is a resource id here, resolved through getColor before it reaches setStatusBarColor.
     */
    public static void applyStatusBarColor(Activity activity, int color, boolean lightBar) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        setStatusBarColor(activity, getColor(activity, color));
        setStatusBarLight(activity, lightBar);
    }
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
    public static void showToastText(Context context, String message, int length) {
        Toast toast = Toast.makeText(context, message, length);
        // Toasts are shown in the middle of the screen rather than at the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public static void showToast(Context context, int resId, int length) {
        showToastText(context, context.getString(resId), length);
    }
}
