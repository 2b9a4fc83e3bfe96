// Stand-in for com.mapbox.mapboxsdk.style.sources.Source (mapbox-android-sdk 9.2.0), a handle on a native style
// source: it keeps the id; a source without a tile set has no attribution, so getAttribution gives "".
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getAttribution() {
        return "";
    }
}
