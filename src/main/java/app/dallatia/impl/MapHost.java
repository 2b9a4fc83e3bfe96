package app.dallatia.impl;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The map's overlays under the names the managers use: container holds the control positions and
 * copyrightView is the copyright text.
 */
public class MapHost extends MapOverlays {
    public final ViewGroup container;
    public final TextView copyrightView;
    /**
     * The activity showing the map, or null when the view's context is no activity.
     */
    public final Activity activity;

    public MapHost(BaseMapView mapView) {
        super(mapView);
        container = controlsLayer;
        copyrightView = copyrightText;
        Context context = mapView.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        activity = context instanceof Activity ? (Activity) context : null;
    }
}
