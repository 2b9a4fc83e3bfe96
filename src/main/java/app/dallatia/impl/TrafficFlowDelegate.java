/*
 * Shows or hides traffic flow in the current style whenever the flow option changes, by setting
 * Mapbox layer visibility on each native layer behind the layer registered under the id flow.
 */
package app.dallatia.impl;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.Layer;
import com.azure.android.maps.control.layer.FundamentalLayer;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrafficFlowDelegate {
    public final DallaTiaImpl map;
    public String mode;

    public TrafficFlowDelegate(DallaTia map) {
        this.map = (DallaTiaImpl) map;
        this.map.options.addOptionListenerWithReplay("flow", String.class, this::setFlowMode, false);
    }

    private void setFlowMode(String s) {
        // Null or empty input means none, which hides every flow layer; other values are
        // lowercased before matching.
        mode = (null == s || s.isEmpty()) ? "none" : s.toLowerCase();
        MapboxMap mapboxMap;
        // The native map is read under the map's lock. When it has no style, nothing is changed
        // and only mode is updated.
        synchronized (map) {
            mapboxMap = map.mapboxMap;
        }
        Style style = mapboxMap.getStyle();
        if (null != style) {
            // For example, mode relative matches ids such as microsoft.maps.base.flow.relative.x
            // and microsoft.maps.base.traffic_relative.x, so those layers become visible and all
            // other native flow layers are hidden.
            Pattern re = Pattern.compile(String.format("microsoft\\.maps\\.base\\.(flow\\.|traffic_)%s\\..*", mode));
            Layer flowLayer = map.layers.getById("flow");
            if (flowLayer instanceof FundamentalLayer) {
                for (String id : ((FundamentalLayer) flowLayer)._getNativeLayerIds()) {
                    String visibility;
                    if ("none".equals(mode)) {
                        visibility = "none";
                    } else {
                        Matcher m = re.matcher(id);
                        visibility = m.matches() ? "visible" : "none";
                    }
                    com.mapbox.mapboxsdk.style.layers.Layer mbLayer = style.getLayer(id);
                    // Ids that the current style does not contain are skipped.
                    if (null != mbLayer) {
                        mbLayer.setProperties(PropertyFactory.visibility(visibility));
                    }
                }
            }
        }
    }
}
