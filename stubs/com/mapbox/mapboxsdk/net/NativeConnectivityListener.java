// Stand-in for com.mapbox.mapboxsdk.net.NativeConnectivityListener (mapbox-android-sdk 9.2.0): the real one passes
// connectivity changes to the native map library, which cannot load on the JVM; this one drops them.
package com.mapbox.mapboxsdk.net;

class NativeConnectivityListener implements ConnectivityListener {

    @Override
    public void onNetworkStateChanged(boolean connected) {
    }
}
