/*
 * Loads three native libraries when the class loads and exposes one native call that fills a
 * JniData for a VOD id.
 */
package com.jalravex.cinebox.jni;

public class JniFunc {
    static {
        try {
            System.loadLibrary("crypto");
            System.loadLibrary("ssl");
            System.loadLibrary("iptv2jni");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public native static boolean getVodContents(JniData entry, short vodId);
}
