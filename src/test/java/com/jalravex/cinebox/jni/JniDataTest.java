/*
 * Checks the two copies between MediaItem and JniData. The constructor copies a request item's
 * fields out, capping the virtual URL array at twenty while the count keeps the full number. The
 * to method writes a result's real URLs and headers back into an item, replacing whatever the item
 * held.
 */
package com.jalravex.cinebox.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalravex.cinebox.model.MediaItem;

import org.junit.Test;

import java.util.Arrays;

public class JniDataTest {
    @Test
    public void fromCopiesTheRequestAndCapsVirtualUrlsAtTwenty() {
        MediaItem item = new MediaItem();
        item.type = 1;
        item.title = "Title";
        item.virtualUrl = "vod://a";
        item.caption = "caption";
        item.thumbnail = "thumb";
        item.detailUrl = "detail";
        for (int i = 0; i < 25; i++) item.addVirtualUrl("vod://" + i);
        JniData data = new JniData(item);
        assertEquals("Title", data.title);
        assertEquals("vod://a", data.virtualUrl);   // getTitle(): no real URLs, so the name
        assertEquals("caption", data.caption);
        assertEquals("thumb", data.thumbnail);
        // The item's detailUrl travels in the tmdb field.
        assertEquals("detail", data.tmdb);
        // Twenty-five URLs were added, so the count keeps 25 while the array holds the first 20,
        // the last at index 19.
        assertEquals(25, data.virtualUrlCount);
        assertEquals(20, data.virtualUrls.length);
        assertEquals("vod://19", data.virtualUrls[19]);

        MediaItem single = new MediaItem();
        single.virtualUrl = "vod://only";
        data = new JniData(single);
        // An item with only its own virtualUrl still yields a one-element array, and an empty item
        // yields an empty one.
        assertArrayEquals(new String[]{"vod://only"}, data.virtualUrls);
        data = new JniData(new MediaItem());
        assertEquals(0, data.virtualUrls.length);
    }

    @Test
    public void toReplacesRealUrlsAndTurnsEmptyHeadersToNull() {
        MediaItem item = new MediaItem();
        item.addRealUrl("http://old");
        item.cookie = "old cookie";
        JniData data = new JniData();
        data.to(item);
        // A fresh JniData still clears the item's earlier real URL and cookie, so to replaces
        // rather than merges.
        assertEquals(0, item.realUrls.size());
        assertNull(item.cookie);
        assertNull(item.referer);

        // Only the first realUrlCount slots are copied back, here two.
        data.realUrlCount = 2;
        data.realUrls[0] = "http://a";
        data.realUrls[1] = "http://b";
        data.cookie = "c=1";
        data.referer = "http://ref";
        data.to(item);
        assertEquals(Arrays.asList("http://a", "http://b"), item.realUrls);
        assertEquals("c=1", item.cookie);
        assertEquals("http://ref", item.referer);
    }
}
