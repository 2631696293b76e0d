/*
 * Creates directories, writes an input stream to a file through NIO channels, copies single files
 * with a channel transfer, and copies directory trees by recursing into copyFile. Failures are
 * logged and reported as false or null rather than thrown.
 */
package com.jalravex.cinebox.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class FileUtils {
    /**
     * Returns null for an empty path; otherwise the File is returned whether or not mkdirs
     * succeeded.
     */
    public static synchronized File ensureDirectory(String path) {
        File dir = null;
        if (path.length() > 0) {
            dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        }
        return dir;
    }
    public static boolean saveStream(InputStream stream, String targetPath) {
        //Ensure parent directory
        String[] parts = targetPath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        for (int i = 0, n = parts.length - 1; i < n; ++i) {
            builder.append(parts[i]).append(File.separator);
        }
        File parentDir = new File(builder.toString());
        if (!parentDir.exists()) parentDir.mkdirs();

        // Only the output stream is closed here; the caller keeps ownership of the input stream
        // and must close it.
        try (FileOutputStream outputStream = new FileOutputStream(targetPath)) {
            ByteBuffer dataBlock = ByteBuffer.allocateDirect(2048);
            ReadableByteChannel sourceChannel = Channels.newChannel(stream);
            FileChannel targetChannel = outputStream.getChannel();

            // Each read of up to 2048 bytes is flipped for writing and then cleared for the next
            // read; the loop ends when a read returns 0 or -1.
            while (sourceChannel.read(dataBlock) > 0) {
                ((Buffer) dataBlock).flip();
                targetChannel.write(dataBlock);
                ((Buffer) dataBlock).clear();
            }

            if (DebugUtils.debugMode) {
                Log.v("DS_IO", "Saved: " + targetChannel.size() + " bytes");
            }

            outputStream.flush();

            return true;

        } catch (IOException ex) {
            Log.e("DS_IO", "Failed to save input stream");
            if (DebugUtils.debugMode) ex.printStackTrace();
        }

        return false;
    }

    public static boolean copyFile(String sourcePath, String targetPath) {
        //Ensure parent directory
        String[] parts = targetPath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        for (int i = 0, n = parts.length - 1; i < n; ++i) {
            builder.append(parts[i]).append(File.separator);
        }
        // A target without any separator yields an empty parent path, which ensureDirectory turns
        // into null, so such copies fail.
        if (ensureDirectory(builder.toString()) == null) {
            new Exception("Failed to copy: directory not found").printStackTrace();
            return false;
        }

        //Create channel on source
        try (FileInputStream inputStream = new FileInputStream(sourcePath);
             FileOutputStream outputStream = new FileOutputStream(targetPath)) {
            FileChannel inChannel = inputStream.getChannel();
            FileChannel outChannel = outputStream.getChannel();

            //Copy file content to target
            inChannel.transferTo(0, inChannel.size(), outChannel);

            return true;

        } catch (IOException ex) {
            Log.e("DS_IO", "Failed to copy");
            if (DebugUtils.debugMode) ex.printStackTrace();
        }

        return false;
    }
    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }
    /**
     * Returns false if the source is a file or cannot be listed, and true otherwise, whatever the
     * individual copies report. Subdirectories are handled by recursion, and target folders are
     * created by copyFile's parent check.
     */
    public static boolean copyDirectory(String sourcePath, String targetPath) {
        File sourceFile = new File(sourcePath);
        if (sourceFile.isFile()) {
            Log.w("DS_IO", "Failed to copy recursive: " + sourcePath + " is file");
            return false;
        }

        // The trailing separator lets child names be appended directly.
        if (!targetPath.endsWith(File.separator)) {
            targetPath += File.separator;
        }
        File[] files = sourceFile.listFiles();
        if (files == null) return false;
        for (File file : files) {
            String path = targetPath + file.getName();
            if (file.isFile()) {
                copyFile(file.getAbsolutePath(), path);
            } else {
                copyDirectory(file.getAbsolutePath(), path);
            }
        }

        return true;
    }
}
