package com.azure.android.maps.control.options;

import android.view.View;

import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;

/**
 * Represents the set of properties employed to define an AZM popup.
 */
public class PopupOptions extends Options {
    /**
     * Creates a Popup Options object with default values.
     *
     * @return a Popup Options object.
     */
    public static Option[] defaults() {
        // The defaults always include a position of (0.0, 0.0) and a null content view, so the
        // content option reports isNull.
        return new Option[]{
                anchor("center"), content(null), closeButton(true),
                pixelOffset(new Pixel(0, 0)), position(new Position(0.0, 0.0))
        };
    }

    /**
     * Creates an option for the anchor position of the popup. This is anchored relative to the popups tip position.
     *
     * @param anchor the anchor value, which can be one of the following :"center", "top", "bottom", "left",
     *               "right","top-left", "top-right", "bottom-left", "bottom-right".
     * @return a anchor option.
     */
    public static Option<String> anchor(String anchor) {
        // The anchor string is passed through without checking it against the listed values.
        return new Option<>(POPUP_ANCHOR, anchor);
    }

    /**
     * Creates an option for the content of the popup, given as a view.
     *
     * @param content the content view.
     * @return a content option.
     */
    public static Option<View> content(View content) {
        // Holds the given View reference itself.
        return new Option<>(POPUP_CONTENT, content);
    }

    /**
     * Creates an option for displaying the close button in the popup.
     *
     * @param closeButton the close button flag.
     * @return a close button option.
     */
    public static Option<Boolean> closeButton(Boolean closeButton) {
        // A boxed Boolean, so null is accepted, unlike MediaLayerOptions.visible.
        return new Option<>(POPUP_CLOSE, closeButton);
    }

    /**
     * Creates an option for the position to anchor a popup, if no position is provided, then it will be anchored to
     * other types of objects (e.g., a tile layer)
     *
     * @param position the position value.
     * @return a position option.
     */
    public static Option<Position> position(Position position) {
        return new Option<>(POPUP_POSITION, position);
    }

    /**
     * Creates an option for a pixel offset to offset the popup position.
     *
     * @param pixelOffset the pixel offset value.
     * @return a pixel offset option.
     */
    public static Option<Pixel> pixelOffset(Pixel pixelOffset) {
        return new Option<>(POPUP_OFFSET, pixelOffset);
    }
}
