package com.azure.android.maps.control.options;

/**
 * Image layer options; the defaults are those of media layers.
 */
public class ImageLayerOptions extends MediaLayerOptions {
}
