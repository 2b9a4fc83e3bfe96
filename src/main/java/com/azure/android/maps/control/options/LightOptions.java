package com.azure.android.maps.control.options;

/**
 * Light options: lightAnchor and lightColor (String), lightIntensity (Float) and lightPosition
 * (LightPosition).
 */
public class LightOptions extends Options {
}
