/*
 * Checks search filtering in the two list adapters over the same six titles, the last of which,
 * "category", plays the current category. Both must match the query as literal, case-insensitive
 * text and by Korean initial consonants. Both keep the category entry after whatever matches, but
 * they differ in what getCount reports: entries for CategoryAdapter, rows of tiles for
 * ProgramAdapter.
 */
package com.jalravex.cinebox.scene.list;

import static org.junit.Assert.assertEquals;

import com.jalravex.cinebox.Screens;
import com.jalravex.cinebox.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdapterFilterTest {
    private static List<MediaItem> items(String... titles) {
        List<MediaItem> items = new ArrayList<>();
        for (String title : titles) {
            MediaItem item = new MediaItem();
            item.title = title;
            items.add(item);
        }
        return items;
    }

    /**
     * "a.b" beside "axb", and "(x)", catch a query read as a pattern: the dot must not match x,
     * and the bracket must not throw.
     */
    private static final String[] TITLES = {"a.b", "axb", "(x)", "가을 동화", "Zebra", "category"};

    private static String titles(List<String> out) {
        return String.join("|", out);
    }

    @Test
    public void categoryFilterTakesQueriesLiterallyAndKeepsTheCategory() {
        CategoryAdapter adapter = new CategoryAdapter(Screens.app());
        adapter.setItems(items(TITLES));
        // Six items give five because the trailing category entry is not counted, yet getItem at
        // position getCount returns it, which is why the loop below runs up to and including
        // getCount.
        assertEquals(5, adapter.getCount());
        String[][] cases = {{"a.b", "a.b|category"}, {"(X", "(x)|category"}, {"ㄱㅇ", "가을 동화|category"},
                {"zeb", "Zebra|category"}, {"nothing", "category"}, {"", "a.b|axb|(x)|가을 동화|Zebra|category"}};
        for (String[] c : cases) {
            adapter.setSearchQuery(c[0]);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i <= adapter.getCount(); i++) shown.add(((MediaItem) adapter.getItem(i)).title);
            assertEquals(c[0], c[1], titles(shown));
        }
        adapter.setItems(items());
        adapter.setSearchQuery("a");
        // Filtering an empty list leaves a count of zero, with no category entry to count either.
        assertEquals(0, adapter.getCount());
    }

    @Test
    public void programFilterTakesQueriesLiterallyAndCountsRowsWithoutTheCategory() {
        ProgramAdapter adapter = new ProgramAdapter(Screens.app());
        adapter.setItems(items(TITLES));
        assertEquals(3, adapter.getCount());   // 5 programs, 2 columns at 320dp
        String[][] cases = {{"a.b", "a.b|category"}, {"(X", "(x)|category"}, {"ㄱㅇ", "가을 동화|category"},
                {"zeb", "Zebra|category"}, {"nothing", "category"}};
        for (String[] c : cases) {
            adapter.setQuery(c[0]);
            List<String> shown = new ArrayList<>();
            // Walks programs by index until the one getLastItem returns, which after any filtering
            // is the category entry.
            for (int i = 0; adapter.getLastItem() != null; i++) {
                MediaItem item = (MediaItem) adapter.getItem(i);
                shown.add(item.title);
                if (item == adapter.getLastItem()) break;
            }
            assertEquals(c[0], c[1], titles(shown));
        }
        adapter.setQuery("x");
        // "x" keeps "axb" and "(x)", two programs that fill one row of two; a null query brings
        // back all three rows.
        assertEquals(1, adapter.getCount());
        adapter.setQuery(null);
        assertEquals(3, adapter.getCount());
        adapter.clear();
        adapter.setQuery("a");
        assertEquals(0, adapter.getCount());
    }
}
