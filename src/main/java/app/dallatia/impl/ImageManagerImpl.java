/*
 * Keeps map images available across style loads. While the MapboxMap has no style, added bitmaps
 * wait in bitmaps, and _restore replays them through _add and then empties that map. _backup first
 * copies the current style's images into the same map.
 */
package app.dallatia.impl;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.azure.android.maps.control.ImageManager;

import java.util.HashMap;
import java.util.Map;

public final class ImageManagerImpl extends ImageManager {
    public final DallaTiaImpl mapHolder;
    /**
     * Pending images by id. A later put for the same id replaces the earlier bitmap.
     */
    public final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    public ImageManagerImpl(@NonNull DallaTiaImpl mapHolder) {
        super(mapHolder);
        this.mapHolder = mapHolder;
    }

    @Override
    public void _add(@NonNull String id, @NonNull Bitmap image) {
        if (mapHolder.getMapboxMap().getStyle() == null)
            bitmaps.put(id, image);
        else
            mapHolder.getMapboxMap().getStyle().addImage(id, image);
    }

    @Override
    public void _remove(@NonNull String id) {
        if (mapHolder.getMapboxMap().getStyle() != null)
            mapHolder.getMapboxMap().getStyle().removeImage(id);
        // Also dropped from the cache, so an image queued before the style loaded is not restored.
        bitmaps.remove(id);
    }

    @Override
    public void _backup() {
        for (String id : getImageIds()) {
            if (bitmaps.containsKey(id))
                continue;
            // Calls getStyle() without a null check, so _backup needs a loaded style.
            Bitmap image = mapHolder.getMapboxMap().getStyle().getImage(id);
            if (image == null)
                continue;
            bitmaps.put(id, image);
        }
    }

    @Override
    public void _restore() {
        for (Map.Entry<String, Bitmap> item : bitmaps.entrySet())
            _add(item.getKey(), item.getValue());
        bitmaps.clear();
    }
}
