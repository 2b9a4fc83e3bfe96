/*
 * Base Android view for the map control that turns every construction path into one call to the
 * abstract init(Context, MapHost, Option[]). The attribute-based constructors read the
 * azure_maps_control styleable attributes into camera and style Option objects. The Option[]
 * constructor passes its array straight on, or uses the attribute path when the array is null.
 * Each path wraps this view in a new MapHost before handing off. The lifecycle methods are empty
 * defaults that subclasses may override.
 */
package app.dallatia.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.azure.android.core.logging.ClientLogger;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.StyleOptions;

import java.util.ArrayList;

public abstract class BaseMapView extends FrameLayout {
    public static final String TAG = "MapControl";
    public static final ClientLogger logger = new ClientLogger(TAG);

    public BaseMapView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public BaseMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public BaseMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    public BaseMapView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A null array is handled like inflation without attributes: no AttributeSet and default style
     * 0, so only values the theme supplies, if any, become options.
     */
    public BaseMapView(Context context, Option[] options) {
        super(context);
        if (null == options) {
            init(context, null, 0, 0);
        } else {
            init(context, options);
        }
    }

    /**
     * Builds options in a fixed order: center, zoom, bearing, pitch, style, language, view. Only
     * attributes that are actually present produce an option, so absent attributes add nothing to
     * the array.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.azure_maps_control, defStyleAttr, defStyleRes);
        ArrayList<Option> options = new ArrayList<>();
        // Either coordinate alone is enough to set a center, and the missing one reads as 0. For
        // example, only centerLat=47.6 yields a center from lat 47.6 and lng 0.
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_centerLng) ||
                attributes.hasValue(R.styleable.azure_maps_control_azure_maps_centerLat)) {
            options.add(CameraOptions.center(
                    attributes.getFloat(R.styleable.azure_maps_control_azure_maps_centerLat, 0),
                    attributes.getFloat(R.styleable.azure_maps_control_azure_maps_centerLng, 0)));
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_zoom)) {
            options.add(CameraOptions.zoom(attributes.getFloat(
                    R.styleable.azure_maps_control_azure_maps_zoom, 0)));
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_bearing)) {
            options.add(CameraOptions.bearing(attributes.getFloat(
                    R.styleable.azure_maps_control_azure_maps_bearing, 0)));
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_pitch)) {
            options.add(CameraOptions.pitch(attributes.getFloat(
                    R.styleable.azure_maps_control_azure_maps_pitch, 0)));
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_style)) {
            String style = null;
            // Enum values of the azure_maps_style attribute
            switch (attributes.getInt(R.styleable.azure_maps_control_azure_maps_style, 0)) {
                case 16: {
                    style = "road";
                    break;
                }
                case 32: {
                    style = "road_shaded_relief";
                    break;
                }
                case 48: {
                    style = "satellite";
                    break;
                }
                case 64: {
                    style = "satellite_road_labels";
                    break;
                }
                case 80: {
                    style = "grayscale_light";
                    break;
                }
                case 96: {
                    style = "grayscale_dark";
                    break;
                }
                case 112: {
                    style = "night";
                    break;
                }
            }
            // An enum value with no case, for example 40, leaves style null, so that attribute
            // adds no option.
            if (null != style) {
                options.add(StyleOptions.style(style));
            }
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_language)) {
            options.add(StyleOptions.language(attributes.getString(
                    R.styleable.azure_maps_control_azure_maps_language)));
        }
        if (attributes.hasValue(R.styleable.azure_maps_control_azure_maps_view)) {
            options.add(StyleOptions.view(attributes.getString(
                    R.styleable.azure_maps_control_azure_maps_view)));
        }
        // The TypedArray is recycled after the last read and before handing off, because it must
        // not be read once it is recycled.
        attributes.recycle();
        init(context, options.toArray(new Option[0]));
    }

    private void init(Context context, Option[] options) {
        // Every construction path ends here, creating a new MapHost around this view for the
        // subclass.
        init(context, new MapHost(this), options);
    }

    /**
     * Called from within the FrameLayout constructor chain, so a subclass implementation runs
     * before the subclass's own field initializers and constructor body.
     */
    public abstract void init(Context context, MapHost ui, Option[] options);

    public abstract boolean isDestroyed();

    /**
     * Empty lifecycle hooks. A host forwards its Activity or Fragment events here, and subclasses
     * override the ones they need.
     */
    public void onCreate(Bundle bundle) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }
}
