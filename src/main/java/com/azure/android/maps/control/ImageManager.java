package com.azure.android.maps.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Tracks the ids added through this manager. Subclasses do the actual style work.
 */
public abstract class ImageManager {
    /**
     * The map which this image manager is attached to.
     */
    public final DallaTia map;

    /**
     * The image Ids currently managed by this manager.
     */
    private final HashSet<String> imageIds = new HashSet<>();

    public ImageManager(DallaTia map) {
        this.map = map;
    }

    /**
     * Add an image to the style with the provided Id.
     *
     * @param imageId  The Id of the image.
     * @param resource The resource identifier of the image.
     */
    public void add(String imageId, int resource) {
        // decodeResource returns null for resources that are not bitmaps, such as vector
        // drawables, and those are rendered through the Drawable path instead.
        Bitmap bitmap = BitmapFactory.decodeResource(
            map.getRes(),
            resource
        );

        if (bitmap != null) {
            add(imageId, bitmap);
        } else {
            Drawable drawable = map.getRes().getDrawable(
                resource,
                map.getResourceTheme()
            );

            add(imageId, drawable);
        }
    }

    /**
     * Add an image to the style with the provided Id.
     *
     * @param imageId  The Id of the image.
     * @param bitmap The image to add.
     */
    public void add(String imageId, Bitmap bitmap) {
        // The id is recorded before _add. Adding the same id twice keeps a single entry in the
        // set.
        imageIds.add(imageId);

        _add(imageId, bitmap);
    }

    /**
     * For internal use. Adds an image to the style.
     *
     * @param imageId   The Id of the newly added image.
     * @param imageIcon An image resource for the icon.
     */
    public abstract void _add(String imageId, Bitmap imageIcon);

    /**
     * Add an image to the style with the provided Id.
     *
     * @param imageId   The Id of the image.
     * @param imageIcon An image resource for the icon.
     */
    public void add(String imageId, Drawable imageIcon) {
        Bitmap bitmap = null;

        // The drawable's own bitmap is reused when it has one.
        if (imageIcon instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) imageIcon).getBitmap();
        }

        if (bitmap == null) {
            //
            // Render the drawable into a new bitmap.
            //
            bitmap = Bitmap.createBitmap(
                imageIcon.getIntrinsicWidth(),
                imageIcon.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
            );

            Canvas canvas = new Canvas(bitmap);
            imageIcon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            imageIcon.draw(canvas);
        }

        add(imageId, bitmap);
    }

    /**
     * Remove all the images added to the style.
     */
    public void clear() {
        // Iterates over a copy because remove() changes the set. Iterating the set directly would
        // throw ConcurrentModificationException.
        ArrayList<String> imageIds = new ArrayList<>(this.imageIds);

        for (String imageId : imageIds) {
            remove(imageId);
        }
    }

    /**
     * Get all the image IDs currently added to the style.
     *
     * @return The image IDs currently added to the style.
     */
    public List<String> getImageIds() {
        // A copy, so callers cannot change the tracked ids.
        return new ArrayList<>(imageIds);
    }

    /**
     * Check if an image with the provided Id exists.
     *
     * @param imageId The Id of the image to check.
     * @return {@code true} if the image exists, otherwise {@code false}.
     */
    public boolean hasImage(String imageId) {
        return imageIds.contains(imageId);
    }

    /**
     * Removes the image from the style with the provided Id.
     */
    public void remove(String imageId) {
        // Forwarded to _remove even when the id was never added.
        imageIds.remove(imageId);

        _remove(imageId);
    }

    /**
     * For internal use. Remove the image from the style with the provided Id.
     */
    public abstract void _remove(String imageId);

    /**
     * For internal use. Back up the current image state.
     */
    public abstract void _backup();

    /**
     * For internal use. Restore the current image state, copying from the
     * backup copy made with {@link #_backup()}.
     *
     * @see #_backup()
     */
    public abstract void _restore();
}
