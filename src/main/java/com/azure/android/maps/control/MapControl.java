/*
 * Android view that hosts the map: it creates a DallaTiaImpl from its options. On onCreate it
 * builds the underlying content map view, wires its style-loaded, map-loaded and ready callbacks
 * to that object, and adds it as a full-size child. When the options select "aad" authentication,
 * it first finds or creates an auth fragment for the tenant and app and attaches the map to it.
 * The other lifecycle callbacks log and forward to the content view and the parent. mapView stays
 * null until the first onCreate.
 */
package com.azure.android.maps.control;

import app.dallatia.impl.BaseMapView;
import app.dallatia.impl.ContentMapView;
import app.dallatia.impl.MapAuthSupport;
import app.dallatia.impl.DallaTiaImpl;
import app.dallatia.impl.MapHost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ComponentActivity;
import androidx.fragment.app.FragmentActivity;

import com.azure.android.maps.control.events.OnReady;
import com.azure.android.maps.control.options.Option;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

/**
 * {@link MapControl} is the View in the MVC design. This is a UI component which can be used to interact with the map
 * data model.
 */
public final class MapControl extends BaseMapView {
    private DallaTiaImpl dallaTia;
    private ContentMapView mapView;

    public MapControl(Context context) {
        super(context);
    }

    public MapControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public MapControl(Context context, Option... options) {
        super(context, options);
    }

    public void getMapAsync(OnReady onReady) {
        dallaTia.getMapAsync(onReady);
    }

    @Override
    public void init(Context context, MapHost mapHost, Option[] options) {
        // In a layout editor preview no map object is created, so dallaTia stays null.
        if (isInEditMode()) {
            return;
        }

        dallaTia = new DallaTiaImpl(context, mapHost, options);
    }

    @Override
    public boolean isDestroyed() {
        return mapView.isDestroyed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.verbose("lifecycle onCreate");

        super.onCreate(savedInstanceState);

        dallaTia.restoreState(savedInstanceState);

        //
        // If AAD authentication is configured, attach the auth fragment.
        //

        if ("aad".equals((String) dallaTia.options.store.get("authType", String.class))) {
            Context context = getContext();

            // The tag combines tenant and app ID so a fragment already added for the same
            // configuration is found and reused.
            String tag = String.format("AUTH_%s_%s",
                (String) dallaTia.options.store.get("aadTenant", String.class),
                (String) dallaTia.options.store.get("aadAppId", String.class));

            MapAuthSupport.AuthLifecycle auth = null;

            // The support fragment manager is tried first. If the context is not an
            // AppCompatActivity or the found fragment has another type, the cast throws, the
            // exception is swallowed and auth stays null.
            try {
                auth = (MapAuthSupport.SupportAuthFragment) ((AppCompatActivity) context)
                    .getSupportFragmentManager().findFragmentByTag(tag);

                if (auth == null) {
                    auth = new MapAuthSupport.SupportAuthFragment();
                }
            } catch (Exception ignored) {
            }

            // Falls back to the framework fragment manager; if this also fails, auth stays null
            // and no authentication fragment is used.
            if (auth == null) {
                try {
                    auth = (MapAuthSupport.AuthFragment) ((Activity) context)
                        .getFragmentManager().findFragmentByTag(tag);

                    if (auth == null) {
                        auth = new MapAuthSupport.AuthFragment();
                    }
                } catch (Exception ignored) {
                }
            }

            if (auth != null) {
                auth.attachMap(dallaTia);

                // A fragment found by tag is already hosted, so only a newly created one goes
                // through the steps below.
                if (!auth.isAdded()) {
                    //
                    // Host the auth fragment in the activity, otherwise
                    // authenticate without one.
                    //
                    attach:
                    {
                        // Each attempt adds the fragment only when both host and fragment types
                        // fit, and break attach skips the rest once a commit succeeds; an
                        // exception just moves on to the next attempt.
                        try {
                            if (context instanceof FragmentActivity
                                && auth instanceof MapAuthSupport.SupportAuthFragment) {
                                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                                    .add((MapAuthSupport.SupportAuthFragment) auth, tag)
                                    .commit();
                                break attach;
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (context instanceof ComponentActivity
                                && auth instanceof MapAuthSupport.AuthFragment) {
                                ((ComponentActivity) context).getFragmentManager().beginTransaction()
                                    .add((MapAuthSupport.AuthFragment) auth, tag)
                                    .commit();
                                break attach;
                            }
                        } catch (Exception ignored) {
                        }

                        try {
                            if (context instanceof Activity
                                && auth instanceof MapAuthSupport.AuthFragment) {
                                ((Activity) context).getFragmentManager().beginTransaction()
                                    .add((MapAuthSupport.AuthFragment) auth, tag)
                                    .commit();
                                break attach;
                            }
                        } catch (Exception ignored) {
                        }

                        auth.onAttach(context);
                        auth.onCreateView(null, null, null);
                    }
                }
            }
        }

        // The content view is built only on the first onCreate; later calls reuse it and only
        // forward onCreate.
        if (mapView == null) {
            //
            // Set up the map underlying view.
            //

            Context context = getContext();

            MapboxMapOptions mapOptions = new MapboxMapOptions();
            mapOptions.attributionEnabled(false);
            mapOptions.compassEnabled(false);
            mapOptions.logoEnabled(false);

            Bundle savedState = dallaTia.savedInstanceState;
            CameraPosition camera;

            if (savedState != null) {
                // A camera saved earlier under this key takes priority; otherwise one is built
                // from the camera settings in the map options.
                camera = (CameraPosition) savedState.getParcelable("AZURE_MAPS_CAMERA");
            } else {
                camera = null;
            }

            if (camera == null) {
                CameraPosition.Builder builder = new CameraPosition.Builder();
                dallaTia.applyCameraOptions(builder, dallaTia.options.store);
                camera = builder.build();
            }

            mapOptions.camera(camera);

            mapView = new ContentMapView(context, mapOptions);

            //
            // Callbacks to process style and map loading.
            //

            mapView.addOnDidFinishLoadingStyleListener(
                dallaTia.styleLoadedListener
            );

            mapView.addOnDidFinishLoadingMapListener(
                dallaTia.mapLoadedListener
            );

            mapView.getMapAsync(dallaTia::onMapReady);

            // The content view fills this view in both dimensions.
            ViewGroup.LayoutParams mapLayout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );

            addView(mapView, mapLayout);
        }

        // The content view is given null rather than the bundle, so it restores nothing itself;
        // the camera reaches it through mapOptions instead.
        mapView.onCreate(null);
    }

    @Override
    public void onDestroy() {
        logger.verbose("lifecycle onDestroy");

        // Both null checks let destroy run after an edit-mode init or before onCreate built the
        // view.
        if (dallaTia != null) {
            dallaTia.onDestroy();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        logger.verbose("lifecycle onLowMemory");

        if (mapView != null) {
            mapView.onLowMemory();
        }

        super.onLowMemory();
    }

    @Override
    public void onPause() {
        logger.verbose("lifecycle onPause");

        // Teardown callbacks reach the content view before the parent, while onStart and onResume
        // call the parent first, mirroring the order.
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    /**
     * Same as getMapAsync: the callback is handed to the map object.
     */
    public void onReady(OnReady callback) {
        dallaTia.getMapAsync(callback);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        logger.verbose("lifecycle onRestoreInstanceState");

        super.onRestoreInstanceState(state);

        // Only a Bundle state reaches the map object; other Parcelable types go to the parent
        // alone.
        if (state instanceof Bundle) {
            dallaTia.restoreState((Bundle) state);
        }
    }

    @Override
    public void onResume() {
        logger.verbose("lifecycle onResume");

        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.verbose("lifecycle onSaveInstanceState");

        // The map writes its state into the bundle before the parent adds its own.
        dallaTia.saveState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        logger.verbose("lifecycle onStart");

        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onStop() {
        logger.verbose("lifecycle onStop");

        if (mapView != null) {
            mapView.onStop();
        }

        super.onStop();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // The listener goes to the inner map view, which receives the touches; before onCreate
        // builds that view, the call is ignored.
        if (mapView != null) {
            mapView.setOnTouchListener(listener);
        }
    }
}
