/*
 * Decodes images from resources or files and resizes them within the memory the process still has
 * free. Each loader first reads only the bounds, picks a decoder subsample from free memory via
 * computeMemorySampleSize and then from the target size via computeSampleSize, decodes as RGB_565,
 * and hands the bitmap to scaleBitmap. scaleBitmap resizes, center-crops or stretches
 * nine-patches, and recycles its input whenever it returns a different bitmap. Memory checks and
 * resource loading rely on the context stored by AppGlobals.init. The path helpers at the end
 * derive a file name, extension and MIME type from a path string.
 */
package com.jalravex.cinebox.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;

public class BitmapUtils {

    /**
     * Returns the smallest divisor from 1 to 8 at which the image, at byteCount bytes per pixel,
     * fits in free memory minus a reserve. The reserve is 1% of the large heap class or 4096 KB,
     * whichever is larger. The method returns 1 without a context and stops at 8 even if that
     * still does not fit. For 4000x3000 at 2 bytes, 23437 KB is needed; with 20000 KB free of
     * 524288 KB, the reserve is 5242 KB, leaving 14758 KB, so the loop stops at 2 with 11718 KB.
     */
    public static int computeMemorySampleSize(BitmapFactory.Options options, int byteCount) {
        Context context = AppGlobals.getContext();
        if (context == null) return 1;

        int sampleSize = 1;
        int requiredKb = (options.outWidth * options.outHeight * byteCount) >> 10;
        MemoryMonitor monitor = new MemoryMonitor();
        monitor.sample(context, AppGlobals.getProcessId());

        //Keep a reserve of free memory
        final int threshold = Math.max(monitor.totalKb / 100, 1 << 12);
        int targetKb = monitor.freeKb - threshold;

        while (requiredKb > targetKb && sampleSize < 8) {
            sampleSize++;
            // The estimate shrinks linearly with the divisor: at 2 it is half the full-size
            // figure.
            requiredKb = (options.outWidth * options.outHeight * byteCount / sampleSize) >> 10;

            if (DebugUtils.debugMode) {
                Log.v("DS_Media", targetKb + " KB allowed, " + requiredKb + " KB required. Sample scale is " + sampleSize);
            }
        }

        return sampleSize;
    }
    /**
     * Works with whole ratios of source to target. A missing target dimension returns the
     * memory-driven inSampleSize unchanged, and the result is never below it or below 1. For
     * 4000x3000 into 1000x1000 the ratios are 4 and 3, so type 35866113 gives 4 and other types
     * give 3; the decoder then rounds a value like 3 down to a power of two.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int targetX, int targetY, int scaleType) {
        if (targetX < 1 || targetY < 1) return options.inSampleSize;

        int scaleX = options.outWidth / targetX;
        int scaleY = options.outHeight / targetY;
        //Scale type 35866113 takes the larger ratio, the others the smaller one
        int scale = (scaleType == 35866113) ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
        if (scale < 1) scale = 1;
        if (scale < options.inSampleSize) scale = options.inSampleSize;
        return scale;
    }


    /**
     * A 0x0 target with type 35866112 makes scaleBitmap keep the decoded size, so only memory
     * pressure can shrink the image.
     */
    public static Bitmap loadResource(int resourceId) {
        return loadResourceScaled(resourceId, 0, 0, 35866112);
    }
    public static Bitmap loadResourceScaled(int resourceId, int targetWidth, int targetHeight, int scaleType) {
        Context context = AppGlobals.getContext();
        if (context == null) return null;

        Bitmap image = null;

        //To release more memory
        System.gc();

        //Get image info
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only pass fills outWidth and outHeight without allocating pixels; a size below
        // 1 means the resource could not be read as an image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;

        //Decode image
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            options.inDither = true;
        }
        options.inJustDecodeBounds = false;
        // RGB_565 uses 2 bytes per pixel, which is why the memory check is given 2. The
        // target-size divisor is computed second, so it can only raise the memory-driven one.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = computeMemorySampleSize(options, 2);
        options.inSampleSize = computeSampleSize(options, targetWidth, targetHeight, scaleType);
        // Turning off density scaling keeps the decoded size tied to the bounds and the sample
        // size rather than to the screen density.
        options.inScaled = false;

        try {
            image = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            if (image == null || image.isRecycled()) {
                if (DebugUtils.debugMode) Log.w("DS_Media", "Failed to load bitmap from resource: " + resourceId);
                return null;
            }

            // scaleBitmap recycles the decoded bitmap if it returns another one, so only its
            // result is kept.
            image = scaleBitmap(image, targetWidth, targetHeight, scaleType);

            return image;

        } catch (OutOfMemoryError e) {
            // An out-of-memory error during decoding or scaling is logged and turned into a null
            // result.
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugUtils.debugMode) e.printStackTrace();
        }

        return null;
    }
    /**
     * Resizes to the target box. Types 35866112 and 35866114 use the larger of the two ratios so
     * the image covers the box, 35866113 uses the smaller so it fits inside, and any other type
     * keeps the box size and stretches. A missing target side is derived from the aspect ratio, so
     * 800x600 with a 400x0 target becomes 400x300. Callers must drop image once a different bitmap
     * comes back, because the source is then recycled; a recycled input yields null.
     */
    public static Bitmap scaleBitmap(Bitmap image, int targetWidth, int targetHeight, int scaleType) {
        if (image.isRecycled()) {
            if (DebugUtils.debugMode) Log.w("DS_Media", "Failed to create scaled image: no source image");
            return null;
        }
        //Cropping and exact-size types need both target dimensions
        if ((targetWidth < 1 || targetHeight < 1) && (scaleType == 35866114 || scaleType == 35866115)) {
            scaleType = 35866112;
        }

        int resultWidth;
        int resultHeight;
        float scaleWidth;
        float scaleHeight;
        float scaleFactor;

        float sourceWidth = image.getWidth();
        float sourceHeight = image.getHeight();

        //Ignore missing target resolution
        resultWidth = targetWidth;
        resultHeight = targetHeight;
        // With no target at all the source size is used, so both scale factors are 1 and the
        // original comes back unchanged.
        if (targetWidth < 1) {
            resultWidth = (targetHeight > 0) ? (int)((targetHeight/sourceHeight) * sourceWidth) : (int)sourceWidth;
        }
        if (targetHeight < 1) {
            resultHeight = (resultWidth > 0) ? (int)((resultWidth/sourceWidth) * sourceHeight) : (int)sourceHeight;
        }

        scaleWidth = (float)resultWidth / (float)sourceWidth;
        scaleHeight = (float)resultHeight / (float)sourceHeight;
        scaleFactor = scaleWidth;

        switch (scaleType) {
            case 35866112:
            case 35866114:
                // For 800x600 into 400x400 the ratios are 0.5 and 0.667, so covering gives
                // 533x400, which type 35866114 later crops to 400x400.
                scaleFactor = scaleWidth > scaleHeight ? scaleWidth : scaleHeight;
                resultWidth = (int)(sourceWidth * scaleFactor);
                resultHeight = (int)(sourceHeight * scaleFactor);
                break;
            case 35866113:
                // The same 800x600 into 400x400 gives 400x300 here, so the whole image fits inside
                // the box.
                scaleFactor = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
                resultWidth = (int)(sourceWidth * scaleFactor);
                resultHeight = (int)(sourceHeight * scaleFactor);
                break;
        }

        byte[] ninePatchChunk = image.getNinePatchChunk();
        // getNinePatchChunk returns null for ordinary bitmaps, and isNinePatchChunk reports that
        // as false.
        boolean isNinePatch = NinePatch.isNinePatchChunk(ninePatchChunk);

        //Use original if the same size
        if (!isNinePatch) {
            // For cropping and exact types the target box decides whether work is needed, since
            // resultWidth and resultHeight may exceed it. Nine-patches are always redrawn so the
            // chunk gets applied.
            if (scaleType == 35866114 || scaleType == 35866115) {
                if (targetWidth == image.getWidth() && targetHeight == image.getHeight()) {
                    return image;
                }
            } else if (resultWidth == image.getWidth() && resultHeight == image.getHeight()) {
                return image;
            }
        }

        //Estimate size (bytes)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = resultWidth;
        options.outHeight = resultHeight;
        // At 4 bytes per pixel, a divisor above 1 shrinks the result, and the crop with it, so it
        // can come out smaller than requested.
        int sampleSize = computeMemorySampleSize(options, 4);
        // All four sizes shrink together, so the crop offsets and the crop box stay consistent
        // with the smaller scaled image.
        if (sampleSize > 1) {
            resultWidth /= sampleSize;
            resultHeight /= sampleSize;
            targetWidth /= sampleSize;
            targetHeight /= sampleSize;
        }

        Bitmap targetImage;
        if (isNinePatch) {
            Context context = AppGlobals.getContext();
            // Without a context the drawable cannot get resources, so null is returned and the
            // source is left unrecycled.
            if (context == null) return null;

            //Create new bitmap to draw stretched bitmap on it
            targetImage = Bitmap.createBitmap(resultWidth, resultHeight, Bitmap.Config.ARGB_8888);

            //Init canvas
            Canvas canvas = new Canvas(targetImage);

            //Construct a nine patch drawable for this bitmap
            NinePatchDrawable patchDrawable = new NinePatchDrawable(context.getResources(), image, ninePatchChunk, new Rect(), null);

            //Set bounds on new "image"
            patchDrawable.setBounds(0, 0, resultWidth, resultHeight);

            //Draw drawable on canvas
            patchDrawable.draw(canvas);

        } else {
            //Scale image with Bitmap API
            Bitmap newImage = Bitmap.createScaledBitmap(image, resultWidth, resultHeight, true);
            if (newImage != null && scaleType == 35866114) {
                //Crop the centre to the target size
                int offsetX = ((resultWidth - targetWidth) >> 1);
                int offsetY = ((resultHeight - targetHeight) >> 1);
                targetImage = Bitmap.createBitmap(newImage, offsetX < 0 ? 0 : offsetX, offsetY < 0 ? 0 : offsetY, targetWidth, targetHeight);
                // The full-size intermediate is no longer needed once the crop has been copied out
                // of it.
                newImage.recycle();
            } else {
                targetImage = newImage;
            }

            if (targetImage == null || targetImage.isRecycled()) {
                if (DebugUtils.debugMode) Log.w("DS_Media", "Failed to scale image");
                // On failure the caller gets the untouched source back instead of null.
                return image;
            }
        }

        // Recycling happens only when a new bitmap replaced the source, never when the source
        // itself is returned.
        if (image != targetImage) {
            image.recycle();
            System.gc();
        }

        return targetImage;
    }

    public static Bitmap loadFile(String path) {
        return loadFileScaled(path, 0, 0, 35866112);
    }
    public static Bitmap loadFileScaled(String path, int targetWidth, int targetHeight, int scaleType) {
        Bitmap image = null;
        System.gc();
        
        File imageFile = new File(path);
        // A missing file gives null before any decoding; its path is logged only in debug mode.
        if (!imageFile.exists()) {
            if (DebugUtils.debugMode) {
                Log.w("DS_Media", "Failed to load bitmap from file: file not found");
                Log.w("DS_Media", path);
            }
            return null;
        }

        //Get image info
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth < 1 || options.outHeight < 1) return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            options.inDither = true;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = computeMemorySampleSize(options, 2);
        options.inSampleSize = computeSampleSize(options, targetWidth, targetHeight, scaleType);
        options.inScaled = false;

        try {
            image = BitmapFactory.decodeFile(path, options);
            if (image == null || image.isRecycled()) {
                if (DebugUtils.debugMode) Log.w("DS_Media", "Failed to load bitmap from file: " + path + " (" + imageFile.length() + " bytes)");
                return null;
            }

            image = scaleBitmap(image, targetWidth, targetHeight, scaleType);

            return image;

        } catch (OutOfMemoryError e) {
            Log.e("DS_Media", "Out of memory! Failed to load bitmap image.");
            if (DebugUtils.debugMode) e.printStackTrace();
        }

        return null;
    }

    /**
     * Splits on the platform separator and takes the last part. When the extension is not wanted,
     * the extension and its dot are cut off, so "/a/movie.part.mkv" gives "movie.part". A name
     * with no dot, like "README", counts as its own extension; the computed length is then
     * negative, and the whole name is returned.
     */
    public static String getFileName(String path, boolean includingExtension) {
        String[] parts = path.split(File.separator);
        if (includingExtension) return parts[parts.length - 1];

        String fileName = parts[parts.length - 1];
        String extension = getExtension(path);
        int nameLength = fileName.length() - extension.length() - 1;
        if (nameLength > 0)
            return fileName.substring(0, nameLength);

        return fileName;
    }
    public static String getExtension(String path) {
        String fileName = getFileName(path, true);
        // Splitting on dots and taking the last piece returns the whole name when there is no dot.
        String[] parts = fileName.split("\\.");
        return parts[parts.length - 1];
    }
    public static String getMimeType(String path) {
        String extension = getExtension(path);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Unknown extensions fall back to the generic binary type.
        if (mimeType == null) {
            return "application/octet-stream";
        }
        return mimeType;
    }
}
