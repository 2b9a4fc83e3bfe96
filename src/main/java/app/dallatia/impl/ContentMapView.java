/*
 * A map view that hands the given options to its base class and sets its accessibility content
 * description from a string resource.
 */
package app.dallatia.impl;

import android.content.Context;

import androidx.annotation.NonNull;

import com.azure.android.maps.control.R;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

public final class ContentMapView extends MapView {

    public ContentMapView(@NonNull Context context, MapboxMapOptions options) {
        super(context, options);

        setContentDescription(context.getString(R.string.azure_maps_contentDescription));
    }
}
