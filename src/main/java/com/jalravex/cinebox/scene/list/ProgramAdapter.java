/*
 * Backs a list whose rows are pages of thumbnail tiles. Each row has ten tile slots, and the first
 * columnCount of them show consecutive entries of filteredItems. setItems and setQuery rebuild
 * filteredItems from allItems and always keep the final entry at the end, but that entry is never
 * drawn as a tile; getLastItem returns the final entry of the list given to setItems instead.
 * getView posts one thumbnail request per tile to a background loader thread. That thread reads
 * the cache or downloads the image, then forwards the same message to the UI-thread handler, which
 * sets the bitmap. Both handlers drop a result when the view's tag no longer matches the requested
 * index.
 */
package com.jalravex.cinebox.scene.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.scene.menu.ItemClickListener;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.BitmapUtils;
import com.jalravex.cinebox.util.ConvertUtils;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ProgramAdapter extends BaseAdapter {
    private Context context;
    private ItemClickListener listener;
    private View.OnClickListener clickListener;
    /**
     * Runs ThumbnailLoadCallback on the "loader" HandlerThread started in the constructor; release
     * stops it.
     */
    private Handler loaderHandler;
    /**
     * Built without a Looper, so it binds to the Looper of the thread that constructs the adapter,
     * and ThumbnailApplyCallback runs there.
     */
    private Handler uiHandler;

    private ArrayList<MediaItem> allItems = new ArrayList<>();
    private ArrayList<MediaItem> filteredItems = new ArrayList<>();
    /**
     * Final entry of the list passed to setItems, or null when that list was empty.
     */
    private MediaItem lastItem = null;

    /**
     * Next unused Message.what value. Every tile slot created in getView takes one, and
     * cancelPendingLoads clears every id below it.
     */
    private int messageIdCounter = 0;
    /**
     * Ten slot ids in item_program. At most nine are used as columns, because updatePageCount caps
     * columnCount at length - 1.
     */
    private int[] itemViewIds = {R.id.program_item_0, R.id.program_item_1, R.id.program_item_2,
        R.id.program_item_3, R.id.program_item_4, R.id.program_item_5, R.id.program_item_6,
        R.id.program_item_7, R.id.program_item_8, R.id.program_item_9};
    private int columnCount = 3;
    private int pageCount = 0;

    private class ItemHolder {
        ViewGroup container;
        TextView titleView;
        ImageView thumbnailView;

        /**
         * Unique Message.what for this slot's thumbnail requests, so that rebinding the slot can
         * remove its queued loads.
         */
        int messageId = 0;

        ItemHolder(ViewGroup container) {
            this.container = container;
            this.titleView = container.findViewById(R.id.title_text);
            this.thumbnailView = container.findViewById(R.id.thumbnail_image);
        }
    }

    private class ThumbnailLoadCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // As set by getView: what is the slot id, arg1 is the item index in filteredItems, and
            // obj is a weak reference to the tile's ImageView.
            WeakReference<ImageView> ref = (WeakReference<ImageView>)message.obj;
            if (ref == null) return false;
            ImageView imageView = ref.get();
            // The thumbnail view's tag holds the item index it currently shows; if the row was
            // rebound since the request, or the view is gone, the result is dropped.
            if (imageView == null || ((Integer)imageView.getTag()).intValue() != message.arg1) return false;
            MediaItem item;
            // The last entry of filteredItems is never shown as a tile, so requests for it or for
            // indices past the list end do nothing. The UI thread changes the list under the same
            // lock.
            synchronized (ProgramAdapter.this) {
                if (message.arg1 >= filteredItems.size() - 1) return false;
                item = filteredItems.get(message.arg1);
            }
            // Items without a thumbnail URL keep the placeholder that getView set.
            if (item.thumbnail == null) return false;

            // Thumbnails are cached under the MD5 of the thumbnail URL, which is also the download
            // source.
            String hash = ConvertUtils.md5(item.thumbnail);
            Bitmap bitmap = ThumbnailDatabase.getThumbnail(hash);
            // A cached bitmap that has already been recycled counts as a miss and is downloaded
            // again.
            if (bitmap != null && !bitmap.isRecycled()) {
                item.poster = bitmap;
            } else {
                File dir = context.getExternalCacheDir();
                // Falls back to internal cache storage when external cache storage is unavailable.
                if (dir == null) dir = context.getCacheDir();
                String filePath = dir.getAbsolutePath() + File.separator + hash;

                boolean ret = NetConnect.download(item.thumbnail, filePath);
                if (!ret) {
                    Log.w("SAFA_Program", "Failed to download thumbnail: " + item.thumbnail);
                    return false;
                }

                // The downloaded file is only temporary: once it decodes, the bitmap is stored in
                // ThumbnailDatabase and the file is deleted.
                bitmap = BitmapUtils.loadFile(filePath);
                if (bitmap != null && !bitmap.isRecycled()) {
                    ThumbnailDatabase.saveThumbnail(hash, bitmap);
                    FileUtils.deleteFile(filePath);
                    item.poster = bitmap;
                } else {
                    Log.w("SAFA_Program", "Failed to load image from file: " + filePath);
                    return false;
                }
            }

            // The copy keeps what, arg1 and obj, so the UI-side step carries the slot id and
            // removeMessages can cancel it just like the load itself.
            Message applyingMessage = Message.obtain(message);
            uiHandler.sendMessage(applyingMessage);
            // Returning false lets Handler.handleMessage run afterwards; the plain Handler used
            // here does nothing in it.
            return false;
        }
    }

    private class ThumbnailApplyCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            WeakReference<ImageView> ref = (WeakReference<ImageView>)message.obj;
            if (ref == null) return false;
            ImageView imageView = ref.get();
            // Checked again on the UI thread, because the tile may have been rebound to another
            // item while the download ran.
            if (imageView == null || ((Integer)imageView.getTag()).intValue() != message.arg1) return false;
            if (message.arg1 >= filteredItems.size() - 1) return false;

            MediaItem item = filteredItems.get(message.arg1);
            // The loader thread set item.poster before it sent this message.
            imageView.setImageBitmap(item.poster);
            return false;
        }
    }

    public ProgramAdapter(Context context) {
        this.context = context;

        HandlerThread loader = new HandlerThread("loader");
        loader.start();
        loaderHandler = new Handler(loader.getLooper(), new ThumbnailLoadCallback());
        uiHandler = new Handler(new ThumbnailApplyCallback());

        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setListener, or after release, are ignored.
                if (listener == null) return;
                // The container's tag is the item index that getView wrote.
                int index = ((Integer)v.getTag()).intValue();
                if (index < filteredItems.size()) {
                    MediaItem item = filteredItems.get(index);
                    listener.onItemClicked(item);
                }
            }
        };
    }


    /**
     * Rebuilds filteredItems under the adapter lock, which the loader thread also takes. A null,
     * empty or "()" regex copies every item. Otherwise every entry except the final one is tested,
     * and the final one is appended unconditionally, so filteredItems is non-empty whenever
     * allItems is and its tail stays the untiled entry.
     */
    private synchronized void filter(String regex) {
        filteredItems.clear();

        Pattern pattern = null;
        if (regex != null && !regex.isEmpty() && !regex.equals("()")) {
            pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        }

        if (pattern == null || allItems.isEmpty()) {
            filteredItems.addAll(allItems);
        } else {
            for (int i = 0; i < allItems.size() - 1; ++i) {
                MediaItem item = allItems.get(i);
                Matcher matcher = pattern.matcher(item.title);
                // Keeps an item only if the pattern occurs somewhere in its title and the pattern
                // has a capturing group; patterns built by setQuery always have one.
                if (!matcher.find() || matcher.groupCount() <= 0) continue;
                filteredItems.add(item);
            }
            filteredItems.add(allItems.get(allItems.size() - 1));
        }

        updatePageCount();
    }

    /**
     * Slot ids run densely from 0, so removing every id below messageIdCounter cancels all queued
     * loads and UI updates without tracking each one.
     */
    private void cancelPendingLoads() {
        for (int i = 0; i < messageIdCounter; ++i) {
            loaderHandler.removeMessages(i);
            uiHandler.removeMessages(i);
        }
    }

    public synchronized void clear() {
        cancelPendingLoads();
        pageCount = 0;
        allItems.clear();
        filteredItems.clear();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a case-insensitive regex that finds the query as a substring of the item title. A null
     * or empty query removes the filter.
     */
    public void setQuery(CharSequence query) {
        String regex = null;
        if (query != null && query.length() >= 1) {
            // Wrapping the pattern in a group gives filter the capturing group it requires.
            StringBuilder pattern = new StringBuilder("(");
            for (int i = 0; i < query.length(); ++i) {
                char ch = query.charAt(i);
                switch (ch) {
                case '(':
                case ')':
                case ']':
                case '[':
                case '{':
                case '}':
                case '\\':
                case '^':
                case '|':
                case '*':
                case '+':
                case '?':
                case '.':
                case '$':
                    // A regex metacharacter gets a backslash here and is then appended by the
                    // shared append below the switch.
                    pattern.append("\\");
                    break;
                // A lone Hangul initial consonant matches itself or any syllable in the range that
                // starts with it, so typing ㄱ also finds titles containing 가; continue skips the
                // literal append.
                case 'ㄱ':
                    pattern.append("[ㄱ가-깋]");
                    continue;
                case 'ㄲ':
                    pattern.append("[ㄲ까-낗]");
                    continue;
                case 'ㄴ':
                    pattern.append("[ㄴ나-닣]");
                    continue;
                case 'ㄷ':
                    pattern.append("[ㄷ다-딯]");
                    continue;
                case 'ㄸ':
                    pattern.append("[ㄸ따-띻]");
                    continue;
                case 'ㄹ':
                    pattern.append("[ㄹ라-맇]");
                    continue;
                case 'ㅁ':
                    pattern.append("[ㅁ마-밓]");
                    continue;
                case 'ㅂ':
                    pattern.append("[ㅂ바-빟]");
                    continue;
                case 'ㅃ':
                    pattern.append("[ㅃ빠-삫]");
                    continue;
                case 'ㅅ':
                    pattern.append("[ㅅ사-싷]");
                    continue;
                case 'ㅆ':
                    pattern.append("[ㅆ싸-앃]");
                    continue;
                case 'ㅇ':
                    pattern.append("[ㅇ아-잏]");
                    continue;
                case 'ㅈ':
                    pattern.append("[ㅈ자-짛]");
                    continue;
                case 'ㅉ':
                    pattern.append("[ㅉ짜-찧]");
                    continue;
                case 'ㅊ':
                    pattern.append("[ㅊ차-칳]");
                    continue;
                case 'ㅋ':
                    pattern.append("[ㅋ카-킿]");
                    continue;
                case 'ㅌ':
                    pattern.append("[ㅌ타-팋]");
                    continue;
                case 'ㅍ':
                    pattern.append("[ㅍ파-핗]");
                    continue;
                case 'ㅎ':
                    pattern.append("[ㅎ하-힣]");
                    continue;
                }
                pattern.append(ch);
            }
            // For example, the query a.ㄴ becomes (a\.[ㄴ나-닣]).
            pattern.append(")");
            regex = pattern.toString();
        }

        filter(regex);
    }

    public void setItems(List<MediaItem> items) {
        // Drops requests for the old rows before the list those requests index is replaced.
        cancelPendingLoads();

        allItems.clear();
        allItems.addAll(items);
        // Resets filteredItems to the full list, discarding any active query.
        filter(null);
        if (items.isEmpty()) {
            lastItem = null;
        } else {
            // Taken from items rather than filteredItems, so it stays the same across later
            // queries.
            lastItem = items.get(items.size() - 1);
        }

        updatePageCount();
    }

    public void release() {
        listener = null;
        // Clears queued loads and then quits the loader thread's Looper; after this, requests
        // posted by getView are never handled.
        loaderHandler.removeCallbacksAndMessages(null);
        loaderHandler.getLooper().quit();
        uiHandler.removeCallbacksAndMessages(null);
    }

    public void updatePageCount() {
        // Columns are the screen width in dp divided by 120. A 1080 px screen at density 3.0 is
        // 360 dp, which gives 3 columns; wider screens are capped at nine.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        float density = context.getResources().getDisplayMetrics().density;
        int count = (int)Math.floor((width / density) / 120.0f);
        if (count >= itemViewIds.length) {
            columnCount = itemViewIds.length - 1;
        } else {
            columnCount = count;
        }

        // The untiled final entry is left out before dividing. With 10 filtered items and 3
        // columns this gives ceil(9 / 3) = 3 rows, and an empty list gives 0.
        pageCount = (int)Math.ceil(((double)filteredItems.size() - 1) / columnCount);
    }

    public MediaItem getLastItem() {
        return lastItem;
    }

    @Override
    public int getCount() {
        // Counts rows, not items.
        return pageCount;
    }

    @Override
    public Object getItem(int index) {
        // Takes an item index into filteredItems, as getView computes it from the row, not a row
        // position.
        return filteredItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // Holders for all ten slots are created once per row view, stored in its tag, and each
        // takes a fresh slot id.
        ItemHolder[] holderArray = null;
        if (view == null) {
            view = View.inflate(context, R.layout.item_program, null);
            holderArray = new ItemHolder[itemViewIds.length];
            view.setTag(holderArray);

            for (int i = 0; i < itemViewIds.length; ++i) {
                ViewGroup container = view.findViewById(itemViewIds[i]);
                holderArray[i] = new ItemHolder(container);
                holderArray[i].messageId = messageIdCounter++;
            }
        } else {
            holderArray = (ItemHolder[])view.getTag();
        }

        // Converts the row position into the index of the row's first tile; for example, row 2
        // with 3 columns starts at item 6.
        index *= columnCount;
        for (int i = 0; i < itemViewIds.length; ++i) {
            ItemHolder holder = holderArray[i];
            int messageId = holder.messageId;
            // Cancels any request still queued for this slot from its previous binding.
            loaderHandler.removeMessages(messageId);
            uiHandler.removeMessages(messageId);

            ViewGroup container = holder.container;
            // Slots beyond the column count leave the layout. Slots past the last tiled item
            // become INVISIBLE instead, so a partial last row keeps its column spacing.
            if (i >= columnCount) {
                container.setVisibility(View.GONE);
            } else if (index < filteredItems.size() - 1) {
                MediaItem item = (MediaItem)getItem(index);
                holder.titleView.setText(item.title);

                // Both tags hold the item index: the loader compares the thumbnail tag with its
                // request, and the click listener reads the container tag.
                holder.thumbnailView.setTag(index);
                container.setTag(index);
                container.setOnClickListener(clickListener);
                container.setVisibility(View.VISIBLE);

                if (item.poster == null || item.poster.isRecycled()) {
                    // type 2 shows the folder icon
                    if (item.type == 2) {
                        holder.thumbnailView.setImageResource(R.drawable.icon_folder);
                    } else {
                        holder.thumbnailView.setImageResource(R.drawable.icon_no_thumb);
                    }

                    // The placeholder stays until the loader fills item.poster; later binds of the
                    // same item reuse that bitmap directly.
                    Message message = Message.obtain();
                    message.what = messageId;
                    message.arg1 = index;
                    message.obj = new WeakReference<ImageView>(holder.thumbnailView);
                    loaderHandler.sendMessage(message);
                } else {
                    holder.thumbnailView.setImageBitmap(item.poster);
                }

                ++index;
            } else {
                container.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }
}
