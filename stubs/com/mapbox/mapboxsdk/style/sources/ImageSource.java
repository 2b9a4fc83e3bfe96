// Stand-in for com.mapbox.mapboxsdk.style.sources.ImageSource (mapbox-android-sdk 9.2.0), a native style source:
// it keeps the image's url and corners; nothing is drawn, so a drawable image is dropped. getCoordinates is this
// stand-in's own, for tests to read what was set.
package com.mapbox.mapboxsdk.style.sources;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

import java.net.URL;

public class ImageSource extends Source {
    private String url;
    private LatLngQuad coordinates;

    public ImageSource(String id, LatLngQuad coordinates, URL url) {
        super(id);
        this.url = url == null ? null : url.toString();
        this.coordinates = coordinates;
    }

    public void setCoordinates(LatLngQuad coordinates) {
        this.coordinates = coordinates;
    }

    public LatLngQuad getCoordinates() {
        return coordinates;
    }

    public void setImage(int resourceId) {
        url = null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrl(URL url) {
        setUrl(url.toString());
    }

    public String getUrl() {
        return url;
    }
}
