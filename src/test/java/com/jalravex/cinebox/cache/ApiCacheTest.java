/*
 * Unit tests of ApiCache's JSON parsers, each fed a literal string through parse. They fix how
 * missing keys default: zero and null for results and list entries, and null and -1 for details.
 * They also fix when an entry's virtual URL list is built from virtual_url alone.
 */
package com.jalravex.cinebox.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.net.JsonParser;
import com.jalravex.cinebox.net.NetConnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ApiCacheTest {
    private static boolean parse(JsonParser<?> parser, String json) {
        // getBytes uses the platform charset, but the literals are plain ASCII, so the bytes are
        // the same as UTF-8.
        return parser.parseStream(new ByteArrayInputStream(json.getBytes()), "UTF-8");
    }

    @Test
    public void resultParserDefaultsMissingKeys() {
        NetConnect.RequestResult result = new NetConnect.RequestResult();
        assertTrue(parse(new ApiCache.ResultParser(result), "{}"));
        assertEquals(0, result.status);
        assertNull(result.message);
        assertEquals(0, result.payload);
    }

    @Test
    public void listEntryParserDefaultsMissingKeys() {
        ArrayList<MediaItem> items = new ArrayList<>();
        assertTrue(parse(new ApiCache.ListEntryParser(items), "{}"));
        // A missing entries key adds no items, yet still counts as a successful parse.
        assertEquals(0, items.size());
        // The second entry has no vurl_list, so its expected virtual URLs are virtual_url followed
        // by url_list: a, then u.
        assertTrue(parse(new ApiCache.ListEntryParser(items), "{\"entries\": [{}, {\"title\": \"A\", \"virtual_url\": \"a\", \"url_list\": [\"u\"]}]}"));
        assertEquals(2, items.size());
        assertEquals(0, items.get(0).type);
        assertNull(items.get(0).title);
        assertNull(items.get(0).virtualUrls);
        // getFirstUrl is expected to return null for an entry with no URLs at all.
        assertNull(items.get(0).getFirstUrl());
        assertEquals(Arrays.asList("a", "u"), items.get(1).virtualUrls);
    }

    @Test
    public void entryListParserReadsEntriesAndFallsBackToTheNameOnlyWithoutVurlList() {
        ArrayList<MediaItem> items = new ArrayList<>();
        assertTrue(parse(new ApiCache.EntryListParser(items), "{\"entries\": ["
                + "{\"type\": 2, \"title\": \"T\", \"thumbnail\": \"th\", \"virtual_url\": \"v\", \"caption\": \"c\","
                + " \"description\": \"d\", \"url_list\": [\"u1\", \"u2\"], \"vurl_list\": [\"a1\"]},"
                + "{\"virtual_url\": \"v\"}, {\"virtual_url\": \"v\", \"vurl_list\": []},"
                + "{\"virtual_url\": \"v\", \"vurl_list\": null}, {}]}"));
        // Entries 1 to 4 cover vurl_list absent, empty, null, and the whole entry empty. Absent
        // and null fall back to [virtual_url], an empty list stays null, and an empty entry leaves
        // every field null.
        MediaItem full = items.get(0);
        assertEquals(2, full.type);
        assertEquals("T", full.title);
        assertEquals("th", full.thumbnail);
        assertEquals("v", full.virtualUrl);
        assertEquals("c", full.caption);
        // description is expected in detailUrl, not in caption.
        assertEquals("d", full.detailUrl);
        assertEquals(Arrays.asList("u1", "u2"), full.realUrls);
        assertEquals(Arrays.asList("a1"), full.virtualUrls);
        assertEquals(Arrays.asList("v"), items.get(1).virtualUrls);
        assertNull(items.get(2).virtualUrls);
        assertEquals(Arrays.asList("v"), items.get(3).virtualUrls);
        assertNull(items.get(4).title);
        assertNull(items.get(4).virtualUrls);
        assertNull(items.get(4).realUrls);
    }

    @Test
    public void detailParserClearsMissingKeys() {
        MediaItem item = new MediaItem();
        item.subject = "old";
        item.overview = "old";
        // Parsing {} over a filled item clears the old values instead of keeping them, and the
        // missing vote average becomes -1.
        assertTrue(parse(new ApiCache.DetailParser(item), "{}"));
        assertNull(item.subject);
        assertNull(item.overview);
        assertEquals(-1f, item.voteAverage, 0f);
        // A vote_average given as a string is expected to parse to the float 8.5, and title fills
        // subject.
        assertTrue(parse(new ApiCache.DetailParser(item), "{\"title\": \"S\", \"overview\": \"O\", \"vote_average\": \"8.5\"}"));
        assertEquals("S", item.subject);
        assertEquals("O", item.overview);
        assertEquals(8.5f, item.voteAverage, 0f);
    }
}
