package app.dallatia.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.azure.android.maps.control.R;

public class MapOverlays {
  public final BaseMapView mapView;
  public final ViewGroup popupsLayer;
  public final ViewGroup controlsLayer;
  public final TextView copyrightText;

  public MapOverlays(BaseMapView mapView) {
    this.mapView = mapView;

    Context context = mapView.getContext();

    popupsLayer = new FrameLayout(context);
    popupsLayer.setId(R.id.azure_maps_popups);
    // Elevation 1 lifts the layer above children left at the default elevation of zero.
    popupsLayer.setElevation(1);

    mapView.addView(popupsLayer, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT));

    controlsLayer = (ViewGroup) LayoutInflater
        .from(context)
        .inflate(R.layout.azure_maps_controls, mapView, false);
    controlsLayer.setId(R.id.azure_maps_controls);
    controlsLayer.setElevation(1);

    mapView.addView(controlsLayer);

    copyrightText = controlsLayer.findViewById(R.id.azure_maps_copyright);
  }
}
