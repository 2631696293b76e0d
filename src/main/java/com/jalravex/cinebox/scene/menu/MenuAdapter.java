/*
 * Backs a list in which each row is a page of tiles, at most nine per row, and fills those tiles
 * with thumbnails fetched away from the UI thread. getView binds items to tiles. For any item
 * whose poster is null or recycled, it posts a request carrying the item index and its ImageView
 * to a dedicated loader thread. The loader finds the image in ThumbnailDatabase or downloads it,
 * stores it in the item's poster and posts the same request back to the UI handler, which fades
 * the bitmap in. The loader thread and the creating thread share the items list and each item's
 * poster field, and recalculatePages must run before getCount reports any rows.
 */
package com.jalravex.cinebox.scene.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.jalravex.cinebox.R;
import com.jalravex.cinebox.net.NetConnect;
import com.jalravex.cinebox.model.MediaItem;
import com.jalravex.cinebox.storage.ThumbnailDatabase;
import com.jalravex.cinebox.util.BitmapUtils;
import com.jalravex.cinebox.util.ConvertUtils;
import com.jalravex.cinebox.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each list row is a page of up to columnCount tiles. Items are the cached main menu entries
 * followed by two fixed link entries.
 */
class MenuAdapter extends BaseAdapter
{
    /**
     * Cached entries in the given order, followed by the two link entries appended in the
     * constructor; a tile's tag is its index into this list.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    /**
     * View ids of the ten tile slots in the item_table row layout; slots at or beyond columnCount
     * are hidden, and the array length caps the column count.
     */
    private int[] tableItemIds = new int[]
            { R.id.table_item_0
            , R.id.table_item_1
            , R.id.table_item_2
            , R.id.table_item_3
            , R.id.table_item_4
            , R.id.table_item_5
            , R.id.table_item_6
            , R.id.table_item_7
            , R.id.table_item_8
            , R.id.table_item_9
            };

    /**
     * Tiles shown per row, set by recalculatePages; the default of 3 applies only until then.
     */
    private int columnCount = 3;
    /**
     * Number of rows; stays 0, so the list shows nothing, until recalculatePages runs.
     */
    private int pageCount = 0;
    private Context context;
    /**
     * Runs ThumbnailLoaderCallback on the loader thread.
     */
    private Handler loaderHandler;
    /**
     * Runs ThumbnailUpdateCallback on the thread that created the adapter.
     */
    private Handler uiHandler;
    /**
     * One click handler shared by every tile, routing through onItemViewClicked.
     */
    private View.OnClickListener itemClickListener;
    /**
     * Receiver of tile clicks; release clears it, after which clicks are ignored.
     */
    private ItemClickListener listener;

    public MenuAdapter(Context c, List<MediaItem> data)
    {
        context = c;
        if (data != null)
        {
            // The entries are copied into the adapter's own list, so the link entries appended
            // below never touch the caller's list.
            this.items.addAll(data);
        }
        // Loading runs on its own thread; uiHandler uses the constructing thread's looper
        // to update views.
        HandlerThread thread = new HandlerThread("loader");
        thread.start();
        loaderHandler = new Handler(thread.getLooper(), new ThumbnailLoaderCallback());
        uiHandler = new Handler(new ThumbnailUpdateCallback());
        itemClickListener = v -> onItemViewClicked(v);

        // Type 5 marks link entries: title holds the label, virtualUrl holds the address.
        MediaItem youtubeMode = new MediaItem();
        youtubeMode.type = 5;
        youtubeMode.title = context.getString(R.string.youtube);
        youtubeMode.virtualUrl = context.getString(R.string.youtube_url);
        youtubeMode.poster = BitmapUtils.loadResource(R.drawable.menu_icon_youtube);

        MediaItem vimeoMode = new MediaItem();
        vimeoMode.type = 5;
        vimeoMode.title = context.getString(R.string.vimeo);
        vimeoMode.virtualUrl = context.getString(R.string.vimeo_url);
        vimeoMode.poster = BitmapUtils.loadResource(R.drawable.menu_icon_vimeo);

        // Appended after the cached entries, so the link tiles always take the last two positions.
        items.add(youtubeMode);
        items.add(vimeoMode);
    }

    private void onItemViewClicked(View tileView)
    {
        if (listener == null)
        {
            return;
        }
        // The tag is the absolute item index set in getView; an index past the end of the list is
        // ignored.
        int index = (int)tileView.getTag();
        if (index < items.size())
        {
            MediaItem media = items.get(index);
            listener.onItemClicked(media);
        }
    }

    public void release()
    {
        listener = null;
        // Pending fetch requests are removed first, so the -1 marker is handled next and the
        // loader callback quits its looper, ending the loader thread.
        loaderHandler.removeMessages(46365696);
        loaderHandler.sendEmptyMessage(-1);
        // The -1 sent here is consumed by ThumbnailUpdateCallback without any effect.
        uiHandler.removeMessages(46365696);
        uiHandler.sendEmptyMessage(-1);
    }

    public void setListener(ItemClickListener listener)
    {
        this.listener = listener;
    }

    public void recalculatePages()
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        float density = dm.density;

        // one column per 120dp of screen width
        int count = (int)Math.floor(width / density / 120.0F);
        // Example: 1080 px at density 3.0 is 360 dp, giving 3 columns; 2560 px at density 1.0
        // gives 21, which is cut to 9, one less than the slot count.
        columnCount = count >= tableItemIds.length ? tableItemIds.length - 1 : count;
        // Example: 8 items over 3 columns gives ceil(8 / 3.0) = 3 rows, the last holding two
        // tiles.
        pageCount = (int)Math.ceil(items.size() / (double)columnCount);
    }

    public void stopLoading()
    {
        // Drops queued fetch and fade-in requests but leaves the loader thread running; a fetch
        // already in progress still completes and posts its update.
        loaderHandler.removeMessages(46365696);
        uiHandler.removeMessages(46365696);
    }

    @Override
    public int getCount()
    {
        return pageCount;
    }

    @Override
    public Object getItem(int position)
    {
        // A row holds several items, so there is no single object to return.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row may still carry tags and bitmaps from another page, so every slot below
        // is either hidden or fully rebound.
        View view = convertView == null ? View.inflate(context, R.layout.item_table, null) : convertView;
        // Index of this row's first item; for row 2 with 3 columns it is 6.
        int absolutePosition = position * columnCount;
        for (int offset = 0; offset < tableItemIds.length; offset++)
        {
            ViewGroup itemView = view.findViewById(tableItemIds[offset]);
            // Slots beyond the column count are GONE so they take no space in the row.
            if (offset >= columnCount)
            {
                itemView.setVisibility(View.GONE);
                continue;
            }
            if (absolutePosition >= items.size())
            {
                // INVISIBLE keeps the empty slot's space; with 8 items and 3 columns, row 2 shows
                // items 6 and 7 and blanks its third slot.
                itemView.setVisibility(View.INVISIBLE);
                continue;
            }
            MediaItem item = items.get(absolutePosition);
            ImageView thumbnailView = itemView.findViewById(R.id.thumbnail_image);
            // A recycled poster is not drawn; the slot stays empty until the loader supplies a new
            // bitmap.
            thumbnailView.setImageBitmap(item.poster == null || item.poster.isRecycled() ? null : item.poster);
            // The image's tag lets both callbacks detect that this view was rebound to another
            // item after its request was queued.
            thumbnailView.setTag(absolutePosition);
            itemView.setTag(absolutePosition);
            itemView.setOnClickListener(itemClickListener);
            itemView.setVisibility(View.VISIBLE);
            if (item.poster == null || item.poster.isRecycled())
            {
                // queue a thumbnail fetch on the loader thread
                Message message = Message.obtain();
                message.what = 46365696;
                // arg1 fixes the requested index while obj carries the view; a later mismatch
                // between them marks the request as stale.
                message.arg1 = absolutePosition;
                message.obj = thumbnailView;
                loaderHandler.sendMessage(message);
            }
            // Advances only for bound items; once it passes the end, every later slot falls into
            // the INVISIBLE case.
            absolutePosition++;
        }
        return view;
    }

    /**
     * Applies a loaded poster on the UI thread, fading it in over 200 ms.
     */
    private class ThumbnailUpdateCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == -1)
            {
                // Shutdown marker from release; this thread has nothing to stop.
                return true;
            }
            ImageView thumbnailView = (ImageView)msg.obj;
            int index = (int)thumbnailView.getTag();
            // The view now shows a different item, so this poster no longer belongs to it.
            if (index != msg.arg1)
            {
                return false;
            }
            if (msg.arg1 >= items.size())
            {
                return false;
            }
            thumbnailView.setAlpha(0.0f);
            thumbnailView.animate().setDuration(200).alpha(1.0f).start();
            MediaItem item = items.get(msg.arg1);
            // Uses the poster the loader stored on the item; the message carries only the index
            // and the view.
            thumbnailView.setImageBitmap(item.poster);
            return false;
        }
    }

    /**
     * Resolves a poster on the loader thread, first from ThumbnailDatabase and otherwise by
     * downloading to a temporary file, decoding it and saving the result under the same key.
     */
    private class ThumbnailLoaderCallback implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (msg.what == -1)
            {
                // After the looper quits, later requests sent to loaderHandler are never
                // processed.
                loaderHandler.getLooper().quit();
                return true;
            }
            ImageView thumbnailView = (ImageView)msg.obj;
            int index = (int)thumbnailView.getTag();
            // Skips requests whose view was rebound while queued, avoiding a lookup or download
            // for an item that view no longer shows.
            if (index != msg.arg1)
            {
                return false;
            }
            if (msg.arg1 >= items.size())
            {
                return false;
            }
            MediaItem item = items.get(msg.arg1);
            // thumbnail is the image's download source; without it the item keeps no poster.
            if (item.thumbnail == null)
            {
                return false;
            }
            // The MD5 of the address keys both the database entry and the temporary file name, so
            // one address always maps to the same entry.
            String cacheKey = ConvertUtils.md5(item.thumbnail);
            Bitmap cachedThumbnail = ThumbnailDatabase.getThumbnail(cacheKey);
            if (cachedThumbnail != null && !cachedThumbnail.isRecycled())
            {
                // The poster is set here and read later by the UI callback; Message.obtain(msg)
                // copies what, arg1 and obj into the update.
                item.poster = cachedThumbnail;
                Message update = Message.obtain(msg);
                uiHandler.sendMessage(update);
                return false;
            }
            // Uses external cache storage when it is available and falls back to the internal
            // cache dir when getExternalCacheDir returns null.
            File downloadDir = context.getExternalCacheDir();
            if( downloadDir == null)
            {
                downloadDir = context.getCacheDir();
            }
            String downloadPath = downloadDir.getAbsolutePath();
            String cachePath = downloadPath + File.separator + cacheKey;
            // On a download or decode failure the poster stays unset, so the tile is requested
            // again the next time it is bound.
            if (!NetConnect.download(item.thumbnail, cachePath))
            {
                Log.w("SAFA_Menu", "Failed to download thumbnail: " + item.thumbnail);
                return false;
            }
            Bitmap thumbnailBitmap = BitmapUtils.loadFile(cachePath);
            if (thumbnailBitmap == null || thumbnailBitmap.isRecycled())
            {
                Log.w("SAFA_Menu", "Failed to load image from file: " + cachePath);
                return false;
            }
            // Once the bitmap is in the database, the downloaded file is no longer read and is
            // deleted.
            ThumbnailDatabase.saveThumbnail(cacheKey, thumbnailBitmap);
            FileUtils.deleteFile(cachePath);
            item.poster = thumbnailBitmap;
            Message update = Message.obtain(msg);
            uiHandler.sendMessage(update);
            return false;
        }
    }
}
