/*
 * Carries one media entry between Java and native code as flat public fields and fixed-size
 * arrays. from copies a MediaItem's title, first URL, URL list, caption, thumbnail and detail URL
 * in. to writes realUrls, cookie and referer back onto a MediaItem.
 */
package com.jalravex.cinebox.jni;

import com.jalravex.cinebox.model.MediaItem;

import java.util.ArrayList;

public class JniData {
    public int type = 0;
    public String title = "";
    public String virtualUrl = "";
    public String phpFile = "";
    public String phpRefUrl = "";
    public String phpPostUrl = "";
    public String referer = "";
    public String cookie = "";
    public int realUrlCount = 0;
    /**
     * Holds at most five resolved URLs; to reads only the first realUrlCount of them.
     */
    public String[] realUrls = new String[5];
    public String caption = "";
    public String thumbnail = "";
    public String tmdb = "";
    public int virtualUrlCount = 0;
    /**
     * At most twenty entries are copied in. from swaps in an array of length one or zero when the
     * entry has no URL list.
     */
    public String[] virtualUrls = new String[20];

    public JniData() {
    }

    public JniData(MediaItem entry) {
        from(entry);
    }

    public void from(MediaItem entry) {
        type = entry.type;
        title = entry.title;
        virtualUrl = entry.virtualUrl;
        caption = entry.caption;
        thumbnail = entry.thumbnail;
        tmdb = entry.detailUrl;
        virtualUrl = entry.getFirstUrl();

        // Without a URL list, the first URL becomes a one-element list, or the list is empty when
        // that URL is null or empty.
        if (entry.virtualUrls != null) {
            virtualUrlCount = entry.virtualUrls.size();
            for (int i = 0; i < entry.virtualUrls.size(); i++) {
                if (i >= virtualUrls.length)
                    break;
                virtualUrls[i] = entry.virtualUrls.get(i);
            }
        } else {
            if (virtualUrl != null && !virtualUrl.isEmpty()) {
                virtualUrlCount = 1;
                virtualUrls = new String[1];
                virtualUrls[0] = virtualUrl;
            } else {
                virtualUrlCount = 0;
                virtualUrls = new String[0];
            }
        }
    }

    public void to(MediaItem entry) {
        if (entry.realUrls != null)
            entry.realUrls.clear();
        else
            entry.realUrls = new ArrayList<>();

        // An exception while copying, for example realUrlCount above five, is printed and keeps
        // the items already added.
        if (realUrlCount > 0) {
            // Only copy the items we loaded, index may not maintained.
            try {
                for (int i = 0; i < realUrlCount; i++) {
                    entry.realUrls.add(realUrls[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An empty or null cookie or referer is stored on the entry as null.
        if (cookie != null && !cookie.isEmpty())
            entry.cookie = cookie;
        else
            entry.cookie = null;
        if (referer != null && !referer.isEmpty())
            entry.referer = referer;
        else
            entry.referer = null;
    }

}
