/*
 * Backs a list of media items with a text filter, a stack of earlier lists for back navigation,
 * and thumbnails fetched off the main thread. setItems or popHistory install a list, and
 * applyFilter copies it into filteredItems, whose final entry is always kept but hidden from
 * getCount. getView shows a placeholder and queues a request, tagged with the row's view id, on
 * the loader thread. ThumbnailLoader fills the item's poster from the thumbnail database or a
 * download and forwards the request to uiHandler, where ThumbnailSetter draws it if the view still
 * shows that position. Navigation and list changes first drop queued requests by view id.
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

class CategoryAdapter extends BaseAdapter {

    /**
     * Lists left by drillDown, newest last; popHistory restores them in reverse order.
     */
    private ArrayList<List<MediaItem>> historyStack = new ArrayList<>();
    /**
     * Kept alongside historyStack: the position of the item chosen in each saved list, returned by
     * popHistory.
     */
    private ArrayList<Integer> historyIndices = new ArrayList<>();
    private List<MediaItem> currentList = null;
    /**
     * Read by getCount, getItem and both thumbnail callbacks; the loader thread reaches it through
     * the synchronized getItem.
     */
    private ArrayList<MediaItem> filteredItems = new ArrayList<>();
    private Context context;
    private Handler loadHandler;
    private Handler uiHandler;
    /**
     * Final entry of the list given to setItems, or null for an empty list; drillDown and
     * popHistory leave it unchanged.
     */
    private MediaItem lastItem = null;
    /**
     * Id for the next newly inflated row; cancelPendingLoads uses it as the upper bound of ids in
     * use.
     */
    private int nextViewId = 0;

    /**
     * Rebuilds filteredItems from currentList. A null query, an empty one or the literal "()"
     * copies every entry, and a null currentList leaves filteredItems empty.
     */
    private synchronized void applyFilter(String query) {
        filteredItems.clear();

        if (currentList == null) {
            return;
        }

        Pattern pattern;
        if (query != null && !query.isEmpty() && !query.equals("()")) {
            pattern = Pattern.compile(query, Pattern.CASE_INSENSITIVE);
        } else {
            pattern = null;
        }

        if (pattern == null || currentList.isEmpty()) {
            filteredItems.addAll(currentList);
            return;
        }

        // Stops before the final entry, which is appended unconditionally below. groupCount counts
        // capturing groups in the pattern rather than matches, so it is positive for every pattern
        // built by setSearchQuery, which wraps the query in one group. Example: titles [Alpha,
        // Beta, End] with query "(al)" keep Alpha and End.
        for (int i = 0; i < currentList.size() - 1; i++) {
            MediaItem item = currentList.get(i);
            Matcher matcher = pattern.matcher(item.title);
            if (matcher.find() && matcher.groupCount() > 0) {
                filteredItems.add(item);
            }
        }

        // the last entry is always kept, whatever the query
        filteredItems.add(currentList.get(currentList.size() - 1));
    }

    /**
     * Row views plus viewId, the id given to the row at inflation and used as the Message.what of
     * its thumbnail requests so they can be removed when the row is rebound.
     */
    private class ViewHolder {
        TextView titleView;
        ImageView thumbnailView;
        int viewId = 0;

        ViewHolder(View convertView) {
            titleView = convertView.findViewById(R.id.title_text);
            thumbnailView = convertView.findViewById(R.id.thumbnail_image);
        }
    }

    /**
     * Runs on the loader thread. The guards drop a request whose view was collected, whose view
     * now shows another position (its tag no longer equals arg1), or whose position is at or past
     * getCount.
     */
    private class ThumbnailLoader implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            WeakReference<Object> weakRef = (WeakReference<Object>) msg.obj;
            if (weakRef == null) {
                return false;
            }

            ImageView imageView = (ImageView) weakRef.get();
            if (imageView == null) {
                return false;
            }

            Integer tag = (Integer) imageView.getTag();
            if (tag != msg.arg1) {
                return false;
            }

            if (msg.arg1 >= filteredItems.size() - 1) {
                return false;
            }

            MediaItem mediaItem = (MediaItem) getItem(msg.arg1);
            if (mediaItem == null || mediaItem.thumbnail == null) {
                return false;
            }

            // The MD5 of the thumbnail URL keys both the database entry and the temporary download
            // file.
            String hash = ConvertUtils.md5(mediaItem.thumbnail);
            // A cached bitmap skips the download.
            Bitmap bitmap = ThumbnailDatabase.getThumbnail(hash);
            if ((bitmap != null) && !bitmap.isRecycled()) {
                mediaItem.poster = bitmap;
                // The looper recycles msg after this callback returns, so a copy with the same
                // what, arg1 and weak reference goes to the main-thread handler.
                Message nextMsg = Message.obtain(msg); // copy of the request
                uiHandler.sendMessage(nextMsg);
                return false;
            }

            // Falls back to the internal cache when external storage is unavailable; the file is
            // named by the hash, so requests for the same URL use the same path.
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = context.getCacheDir();
            }
            String filepath = cacheDir.getAbsolutePath() + File.separator + hash;
            boolean success = NetConnect.download(mediaItem.thumbnail, filepath);
            if (!success) {
                Log.w("SAFA_Category", "Failed to download thumbnail: " + mediaItem.thumbnail);
                return false;
            }

            bitmap = BitmapUtils.loadFile(filepath);
            if (bitmap == null || bitmap.isRecycled()) {
                Log.w("SAFA_Category", "Failed to load image from file: " + filepath);
                return false;
            }

            // The bitmap is stored in the database before the temporary file is removed, so later
            // requests for this URL take the cached branch above.
            ThumbnailDatabase.saveThumbnail(hash, bitmap);
            FileUtils.deleteFile(filepath);

            mediaItem.poster = bitmap;
            Message nextMsg = Message.obtain(msg); // copy of the request
            uiHandler.sendMessage(nextMsg);

            return false;
        }
    }

    /**
     * Runs on uiHandler's thread and repeats the loader's checks, because the list or the row's
     * position may have changed while the bitmap was loading; it then shows the poster the loader
     * stored on the item.
     */
    private class ThumbnailSetter implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            WeakReference<Object> weakRef = (WeakReference<Object>) msg.obj;
            if (weakRef == null) {
                return false;
            }

            ImageView imageView = (ImageView) weakRef.get();
            if (imageView == null) {
                return false;
            }
            if ((Integer) imageView.getTag() != msg.arg1) {
                return false;
            }

            if (msg.arg1 >= filteredItems.size() - 1) {
                return false;
            }

            MediaItem mediaItem = (MediaItem) getItem(msg.arg1);
            if (mediaItem != null) {
                imageView.setImageBitmap(mediaItem.poster);
            }
            return false;
        }
    }

    /**
     * Removes by what, which holds the sending row's viewId, so requests from every row are
     * dropped while the loader thread keeps running.
     */
    private void cancelPendingLoads() {
        // Drop queued thumbnail messages for every view created so far
        for (int viewId = 0; viewId < nextViewId; viewId++) {
            loadHandler.removeMessages(viewId);
            uiHandler.removeMessages(viewId);
        }
    }

    /**
     * Empties both queues and quits the loader thread's looper; after this, loadHandler no longer
     * delivers messages, so thumbnails stop loading for the rest of the adapter's life.
     */
    public void clearAllCallbacks() {
        loadHandler.removeCallbacksAndMessages(null);
        loadHandler.getLooper().quit();
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Starts the loader HandlerThread; uiHandler is bound to the looper of the thread that calls
     * the constructor, which must have one.
     */
    public CategoryAdapter(Context listContext) {
        context = listContext;

        HandlerThread loadThread = new HandlerThread("loader");
        loadThread.start();
        loadHandler = new Handler(loadThread.getLooper(), new ThumbnailLoader());
        uiHandler = new Handler(new ThumbnailSetter());
    }

    /**
     * Saves the current list and the chosen item's position, then empties the adapter so the
     * caller can supply the child list through setItems. Choosing the list's final entry saves
     * nothing, so the history depth does not grow.
     */
    public synchronized void drillDown(MediaItem item) {
        // Cancel any pending operations before navigation
        cancelPendingLoads();

        // no history entry when the selected item is the list's last entry
        if ((currentList != null) && !currentList.isEmpty()
                && !currentList.get(currentList.size() - 1).isSameItem(item)) {
            historyStack.add(currentList);

            // Remember the position of the selected item
            for (int i = 0; i < currentList.size(); i++) {
                MediaItem currentItem = currentList.get(i);
                if (item.isSameItem(currentItem)) {
                    historyIndices.add(i);
                    break;
                }
            }
        }
        currentList = null;
        filteredItems.clear();
    }

    /**
     * Turns typed text into a single capture group for applyFilter: regex metacharacters are
     * escaped, and each Hangul initial consonant becomes a class holding the bare consonant plus
     * every syllable that begins with it. Example: "ㄱ.1" gives "([ㄱ가-깋]\.1)", which matches "각.1
     * 편" but not "가x1".
     */
    public void setSearchQuery(CharSequence query) {
        if ((query == null) || (query.length() < 1)) {
            applyFilter(null);
            return;
        }

        StringBuilder regex = new StringBuilder();
        regex.append("(");
        for (int i = 0; i < query.length(); i++) {
            char ch = query.charAt(i);

            // Escape special regex characters with a backslash
            switch (ch) {
                case '.':
                case '?':
                case '*':
                case '+':
                case '^':
                case '$':
                case '|':
                case '(':
                case ')':
                case '[':
                case ']':
                case '{':
                case '}':
                case '\\':
                    regex.append("\\").append(ch);
                    break;

                // Each range runs from the syllable with that initial and no final consonant to
                // the last syllable sharing that initial, so typing initials alone matches titles.
                case 'ㄱ':
                    regex.append("[ㄱ가-깋]");
                    break;
                case 'ㄲ':
                    regex.append("[ㄲ까-낗]");
                    break;
                case 'ㄴ':
                    regex.append("[ㄴ나-닣]");
                    break;
                case 'ㄷ':
                    regex.append("[ㄷ다-딯]");
                    break;
                case 'ㄸ':
                    regex.append("[ㄸ따-띻]");
                    break;
                case 'ㄹ':
                    regex.append("[ㄹ라-맇]");
                    break;
                case 'ㅁ':
                    regex.append("[ㅁ마-밓]");
                    break;
                case 'ㅂ':
                    regex.append("[ㅂ바-빟]");
                    break;
                case 'ㅃ':
                    regex.append("[ㅃ빠-삫]");
                    break;
                case 'ㅅ':
                    regex.append("[ㅅ사-싷]");
                    break;
                case 'ㅆ':
                    regex.append("[ㅆ싸-앃]");
                    break;
                case 'ㅇ':
                    regex.append("[ㅇ아-잏]");
                    break;
                case 'ㅈ':
                    regex.append("[ㅈ자-짛]");
                    break;
                case 'ㅉ':
                    regex.append("[ㅉ짜-찧]");
                    break;
                case 'ㅊ':
                    regex.append("[ㅊ차-칳]");
                    break;
                case 'ㅋ':
                    regex.append("[ㅋ카-킿]");
                    break;
                case 'ㅌ':
                    regex.append("[ㅌ타-팋]");
                    break;
                case 'ㅍ':
                    regex.append("[ㅍ파-핗]");
                    break;
                case 'ㅎ':
                    regex.append("[ㅎ하-힣]");
                    break;

                // Other characters, including letters and full Hangul syllables, match literally;
                // case is ignored through the flag set in applyFilter.
                default:
                    regex.append(ch);
                    break;
            }
        }
        regex.append(")");
        applyFilter(regex.toString());
    }

    /**
     * items must be non-null; the list is held by reference as currentList.
     */
    public void setItems(List<MediaItem> items) {
        // Cancel old requests before setting new ones
        cancelPendingLoads();

        // Recorded from the unfiltered list, so getLastItem reports the hidden final entry
        // whatever filter is applied later.
        lastItem = (items.isEmpty()) ? null : items.get(items.size() - 1);
        currentList = items;
        applyFilter(null);
    }

    /**
     * Empties the adapter without touching the history stack.
     */
    public synchronized void clearItems() {
        // Cancel all pending operations
        cancelPendingLoads();

        currentList = null;
        filteredItems.clear();
    }

    /**
     * Returns -1 and restores nothing when there is no history; otherwise reinstates the previous
     * list with no filter and returns the position drillDown saved for it.
     */
    public int popHistory() {
        // Cancel pending operations before navigation
        cancelPendingLoads();

        if (historyStack.isEmpty()) {
            return -1;
        }
        currentList = historyStack.remove(historyStack.size() - 1);
        applyFilter(null);
        // With an int argument, ArrayList<Integer>.remove removes by index and returns the stored
        // value.
        return historyIndices.remove(historyIndices.size() - 1);
    }

    /**
     * Counted from historyIndices, which gains an entry only when drillDown finds the chosen item
     * in the list.
     */
    public int getHistoryDepth() {
        return historyIndices.size();
    }

    public MediaItem getLastItem() {
        return lastItem;
    }

    @Override
    public int getCount() {
        // One less than filteredItems, which hides the entry applyFilter always appends. Example:
        // 5 items and a query matching 2 of the first 4 give 3 filtered entries and a count of 2.
        return filteredItems.isEmpty() ? 0: (filteredItems.size() - 1);
    }

    @Override
    public synchronized Object getItem(int pos) {
        // Returns null past the end, but still returns the hidden final entry at pos equal to
        // getCount.
        return (pos < filteredItems.size()) ? filteredItems.get(pos) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int viewId;

        // A new row gets the next viewId; a recycled row keeps its id, so the removals below drop
        // the requests it sent for its previous position.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_category, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            viewId = nextViewId++;
            holder.viewId = viewId;
        } else {
            // Reuse existing
            holder = (ViewHolder) convertView.getTag();
            viewId = holder.viewId;
        }

        // Cancel any pending loads for this view
        loadHandler.removeMessages(viewId);
        uiHandler.removeMessages(viewId);

        // Get the actual item data
        MediaItem mediaItem = (MediaItem) getItem(pos);
        if (mediaItem == null) {
            // Handle null case
            holder.titleView.setText(null);
            holder.thumbnailView.setImageBitmap(null);
            return convertView;
        }

        holder.titleView.setText(mediaItem.title);
        // Both callbacks compare this position tag with arg1 to detect a row that has since been
        // rebound.
        holder.thumbnailView.setTag(pos);

        if ((mediaItem.poster == null) || mediaItem.poster.isRecycled()) {
            // Type 2 items get the folder icon as a placeholder; a load is still queued, and it
            // does nothing if the item has no thumbnail URL.
            if (mediaItem.type == 2) {
                holder.thumbnailView.setImageResource(R.drawable.icon_folder);
            } else {
                holder.thumbnailView.setImageResource(R.drawable.icon_no_thumb);
            }

            Message msg = Message.obtain();
            msg.what = viewId;
            msg.arg1 = pos;
            // A weak reference, so a queued request does not keep a discarded row alive; the
            // callbacks skip the request once the reference is cleared.
            msg.obj = new WeakReference<Object>(holder.thumbnailView);
            loadHandler.sendMessage(msg);
        } else {
            holder.thumbnailView.setImageBitmap(mediaItem.poster);
        }

        return convertView;
    }
}
