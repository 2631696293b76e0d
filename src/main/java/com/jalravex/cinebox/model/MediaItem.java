package com.jalravex.cinebox.model;

import android.graphics.Bitmap;

import com.jalravex.cinebox.net.NetConnect;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data holder for one title; list fields stay null until the first add, so readers must
 * null-check them.
 */
public class MediaItem extends NetConnect.RequestResult {
    //Basic info
    public int type = 0;
    public float voteAverage = 0;
    public String title = null;
    public String subject = null;
    public String overview = null;
    public String cookie = null;
    public String referer = null;

    public ArrayList<String> virtualUrls = null;
    public String virtualUrl = null;
    public ArrayList<String> realUrls = null;
    public String thumbnail = null;

    public String caption = null;
    public String detailUrl = null;
    public Bitmap poster = null;

    //Get the first non-empty URL: real URLs, then the virtual URL, then the virtual URL list
    public String getFirstUrl() {
        if (this.realUrls != null) {
            for (String realUrl : this.realUrls) {
                if (realUrl != null && !realUrl.isEmpty()) return realUrl;
            }
        }

        //Virtual URL
        if (this.virtualUrl != null && !this.virtualUrl.isEmpty()) {
            return this.virtualUrl;
        }

        if (this.virtualUrls != null) {
            for (String url : this.virtualUrls) {
                if (url != null && !url.isEmpty()) return url;
            }
        }

        return null;
    }

    /**
     * Null or empty URLs are ignored; duplicates are kept.
     */
    public void addRealUrl(String url) {
        if (url == null || url.isEmpty()) return;
        if (this.realUrls == null) this.realUrls = new ArrayList<>();
        this.realUrls.add(url);
    }
    /**
     * A null or empty list leaves current real URLs untouched rather than clearing them; otherwise
     * entries are copied into this item's own list.
     */
    public void setRealUrls(List<String> urls) {
        if (urls == null || urls.isEmpty()) return;
        if (this.realUrls == null) this.realUrls = new ArrayList<>();
        this.realUrls.clear();
        this.realUrls.addAll(urls);
    }

    /**
     * A null title or virtual URL on this item matches anything, so a.isSameItem(b) can differ
     * from b.isSameItem(a); item must not be null.
     */
    public boolean isSameItem(MediaItem item) {
        if (this.type != item.type) return false;
        if (this.title != null && !this.title.equals(item.title)) return false;
        if (this.virtualUrl != null && !this.virtualUrl.equals(item.virtualUrl)) return false;
        return true;
    }

    public void addVirtualUrl(String url) {
        if (url == null || url.isEmpty()) return;
        if (this.virtualUrls == null) this.virtualUrls = new ArrayList<>();
        this.virtualUrls.add(url);
    }
}
