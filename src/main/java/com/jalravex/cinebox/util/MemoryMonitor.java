/*
 * Samples this process's memory against the large heap class, and keeps a running peak and average
 * across calls to sample.
 */
package com.jalravex.cinebox.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class MemoryMonitor {
    public int totalKb = 0;
    public int usedKb = 0;
    public int freeKb = 0;
    public int peakKb = 0;
    public int averageKb = 0;

    private int sampleCount = 0;

    public void sample(Context context, int processId) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;

        int[] pids = new int[] { processId };
        Debug.MemoryInfo[] memoryInfoList = manager.getProcessMemoryInfo(pids);

        // The heap class is given in MB, so shifting left by 10 gives KB; used memory is the
        // Dalvik plus native proportional set size.
        totalKb = manager.getLargeMemoryClass() << 10;
        usedKb = memoryInfoList[0].dalvikPss + memoryInfoList[0].nativePss;
        freeKb = totalKb - usedKb;

        if (peakKb < usedKb) peakKb = usedKb;
        if (sampleCount < 100) sampleCount++;

        //Running average over the last (up to 100) samples
        averageKb = (int) ((long) (averageKb * (sampleCount - 1) + usedKb) / sampleCount);
    }
}
