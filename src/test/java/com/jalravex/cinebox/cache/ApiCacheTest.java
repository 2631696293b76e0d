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

@RunWith(RobolectricTestRunner.class)
public class ApiCacheTest {
    private static boolean parse(JsonParser<?> parser, String json) {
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
        assertEquals(0, items.size());
        assertTrue(parse(new ApiCache.ListEntryParser(items), "{\"entries\": [{}, {\"title\": \"A\", \"virtual_url\": \"a\"}]}"));
        assertEquals(2, items.size());
        assertEquals(0, items.get(0).type);
        assertNull(items.get(0).url);
        assertNull(items.get(0).altNames);
        assertNull(items.get(0).getTitle());
        assertEquals("a", items.get(1).altNames.get(0));
    }
}
