/*
 * Interface through which a tile click hands over the tapped media item.
 */
package com.jalravex.cinebox.scene.menu;

import com.jalravex.cinebox.model.MediaItem;

public interface ItemClickListener
{
    void onItemClicked(MediaItem item);
}
