package com.azure.android.maps.control;

import android.graphics.Color;
import android.view.ViewGroup;

/**
 * A control drawn over the map, such as the zoom or pitch buttons.
 */
public abstract class Control {
    public abstract void add(DallaTia map, ViewGroup parent);

    public abstract void remove(ViewGroup parent);

    /**
     * "dark" gives the buttons a dark background; "light", "auto" and anything else a light one.
     */
    public void setControlStyle(ViewGroup controls, String style) {
        int color = "dark".equals(style) ? Color.DKGRAY : Color.WHITE;
        for (int i = 0; i < controls.getChildCount(); i++) {
            controls.getChildAt(i).setBackgroundColor(color);
        }
    }
}
