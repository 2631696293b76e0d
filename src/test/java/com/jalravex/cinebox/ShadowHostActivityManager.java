/*
 * Shadows ActivityManager so memory queries report this JVM's heap. The large memory class is the
 * maximum heap in MiB. Each requested pid gets a MemoryInfo whose dalvikPss is the heap currently
 * in use, in KiB.
 */
package com.jalravex.cinebox;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Host glue, not app code: Robolectric answers ActivityManager.getProcessMemoryInfo with null, where
 * a device gives each process's memory. This shadow answers with this JVM's heap, as a device does
 * with its own, so BitmapUtils' memory check runs as on a phone.
 */
@Implements(ActivityManager.class)
public class ShadowHostActivityManager extends ShadowActivityManager {
    @Implementation
    protected int getLargeMemoryClass() {
        // Shifting right by 20 turns bytes into MiB, so a 4 GiB maximum heap gives 4096.
        return (int) (Runtime.getRuntime().maxMemory() >> 20);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Every pid gets the same figure, the used heap shifted right by 10 into KiB; 512 MiB
            // in use gives 524288.
            infos[i].dalvikPss = (int) ((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10);
        }
        return infos;
    }
}
