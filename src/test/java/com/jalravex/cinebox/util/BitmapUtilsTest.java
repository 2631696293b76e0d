/*
 * Pins BitmapUtils sizing for the int scale-type codes 35866112 to 35866115 by exact output
 * dimensions. It checks computeSampleSize against decoded bounds and a preset inSampleSize, and
 * runs one scale under a shadowed ActivityManager that leaves little heap free.
 */
package com.jalravex.cinebox.util;

import static org.junit.Assert.assertEquals;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Debug;

import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.ShadowHostActivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static Bitmap source(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void scaleTypesFitFillCropOrStretch() {
        // Fitting 400x200 into 100x100, 35866112 uses the larger factor 1/2 to get 200x100 and
        // 35866113 the smaller factor 1/4 to get 100x50, while 35866114 and 35866115 both give
        // exactly 100x100.
        assertEquals("200x100", size(BitmapUtils.scaleBitmap(source(400, 200), 100, 100, 35866112)));
        assertEquals("100x50", size(BitmapUtils.scaleBitmap(source(400, 200), 100, 100, 35866113)));
        assertEquals("100x100", size(BitmapUtils.scaleBitmap(source(400, 200), 100, 100, 35866114)));
        assertEquals("100x100", size(BitmapUtils.scaleBitmap(source(400, 200), 100, 100, 35866115)));
        // A zero target side is left out, so only the height factor 300/400 = 0.75 applies and
        // gives 450x300; with both sides zero the size is kept.
        assertEquals("450x300", size(BitmapUtils.scaleBitmap(source(600, 400), 0, 300, 35866112)));
        assertEquals("600x400", size(BitmapUtils.scaleBitmap(source(600, 400), 0, 0, 35866114)));
        Bitmap same = source(100, 100);
        assertEquals(same, BitmapUtils.scaleBitmap(same, 100, 100, 35866115));
    }

    @Test
    public void sampleSizeFollowsTheScaleTypeAndNeverDropsBelowTheFloor() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2000;
        options.outHeight = 1000;
        options.inSampleSize = 1;
        // 2000x1000 into 500x500 has ratios 4 and 2: 35866113 takes the larger and 35866112 the
        // smaller, and a target bigger than the image gives 1.
        assertEquals(4, BitmapUtils.computeSampleSize(options, 500, 500, 35866113));
        assertEquals(2, BitmapUtils.computeSampleSize(options, 500, 500, 35866112));
        assertEquals(1, BitmapUtils.computeSampleSize(options, 4000, 4000, 35866112));
        options.inSampleSize = 3;
        // A preset inSampleSize of 3 acts as the floor: the 2 computed for these bounds comes back
        // as 3, and so does the zero-width case.
        assertEquals(3, BitmapUtils.computeSampleSize(options, 500, 500, 35866112));
        assertEquals(3, BitmapUtils.computeSampleSize(options, 0, 500, 35866113));
    }

    /** A 64 MB heap with about 1000 KB free above the 4096 KB reserve. */
    @Implements(ActivityManager.class)
    public static class ShadowLowMemory extends ShadowHostActivityManager {
        @Implementation
        protected int getLargeMemoryClass() {
            return 64;
        }

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] infos = super.getProcessMemoryInfo(pids);
            // 64 << 10 is the 64 MB class in KB (65536), so PSS is 60440 KB; only the first entry
            // is changed.
            infos[0].dalvikPss = (64 << 10) - 4096 - 1000;
            return infos;
        }
    }

    @Test
    @Config(shadows = ShadowLowMemory.class)
    public void lowMemoryShrinksTheCentreCropWithTheScaledImage() {
        AppGlobals.init(Screens.app());
        // 800x400 needs 1250 KB at 4 bytes a pixel, so it is halved to 400x200 before the crop.
        assertEquals("200x200", size(BitmapUtils.scaleBitmap(source(800, 400), 400, 400, 35866114)));
    }
}
