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
    public float rating = 0;
    public String url = null;
    public String subtitle = null;
    public String year = null;
    public String director = null;
    public String genre = null;

    public ArrayList<String> altNames = null;   //Alternative names
    public String name = null;
    public ArrayList<String> titles = null;
    public String description = null;

    public String path = null;
    public String coverUrl = null;
    public Bitmap poster = null;

    //Get the first non-empty title: titles, then name, then alternative names
    public String getTitle() {
        if (this.titles != null) {
            for (String title : this.titles) {
                if (title != null && !title.isEmpty()) return title;
            }
        }

        //Original name
        if (this.name != null && !this.name.isEmpty()) {
            return this.name;
        }

        if (this.altNames != null) {
            for (String altName : this.altNames) {
                if (altName != null && !altName.isEmpty()) return altName;
            }
        }

        return null;
    }

    /**
     * Null or empty titles are ignored; duplicates are kept.
     */
    public void addTitle(String title) {
        if (title == null || title.isEmpty()) return;
        if (this.titles == null) this.titles = new ArrayList<>();
        this.titles.add(title);
    }
    /**
     * A null or empty list leaves current titles untouched rather than clearing them; otherwise
     * entries are copied into this item's own list.
     */
    public void setTitles(List<String> titles) {
        if (titles == null || titles.isEmpty()) return;
        if (this.titles == null) this.titles = new ArrayList<>();
        this.titles.clear();
        this.titles.addAll(titles);
    }

    /**
     * A null url or name on this item matches anything, so a.isSameItem(b) can differ from
     * b.isSameItem(a); item must not be null.
     */
    public boolean isSameItem(MediaItem item) {
        if (this.type != item.type) return false;
        if (this.url != null && !this.url.equals(item.url)) return false;
        if (this.name != null && !this.name.equals(item.name)) return false;
        return true;
    }

    public void addAltName(String name) {
        if (name == null || name.isEmpty()) return;
        if (this.altNames == null) this.altNames = new ArrayList<>();
        this.altNames.add(name);
    }
}
