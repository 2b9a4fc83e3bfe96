/*
 * Inflates the zoom layout into a parent view and wires two buttons that change the camera zoom by
 * the "zoomDelta" option value. The new zoom is clamped to the camera's own minZoom and maxZoom,
 * which are read fresh from getCamera on each click. add() registers a camera-idle listener that
 * enables each button only while the zoom can still move in that direction. remove() unregisters
 * that listener and detaches the view.
 */
package com.azure.android.maps.control.controls;

import app.dallatia.impl.OptionManager;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.Control;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.ZoomControlOptions;

/**
 * ZoomControl defines an object that provides the means of changing zoom of the camera on an Azure Map.
 */
public class ZoomControl extends Control {

    /*
     * The {@link ZoomControl} Options
     */
    private final OptionManager opts;

    /*
     * The {@link ZoomControl} view components and custom zoom delta.
     */
    private ViewGroup zoomControls;
    private ImageButton zoomIn;
    private ImageButton zoomOut;
    /**
     * Boxed value set by the option listener and unboxed in both click handlers, so it must be set
     * before a click.
     */
    private Float zoomDelta;
    private DallaTia map;
    private OnCameraIdle cameraIdleListener;

    public ZoomControl(final Option ... options)
    {
        this.opts = new OptionManager(ZoomControlOptions.defaults(), options);
        this.opts.addOptionListener("zoomDelta",
            Float.class,
            (zoom) -> {
                this.zoomDelta = zoom;
            });
    }

    @Override
    public void add(final DallaTia map, final ViewGroup parent)
    {
        // inflate the layout as required
        parent.addView((this.zoomControls = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.azure_maps_control_zoom, parent, false)));

        // wire up
        this.zoomIn = this.zoomControls.findViewById(R.id.azure_maps_btn_zoom_in);
        this.zoomIn.setOnClickListener((view) -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The sum is capped at maxZoom; for example, zoom 21.5 with delta 1 and maxZoom 22
            // gives 22.5, so 22 is sent.
            final double zoom =
                cameraOptions.zoom + this.zoomDelta > cameraOptions.maxZoom ?
                    cameraOptions.maxZoom :
                    cameraOptions.zoom + this.zoomDelta;
            map.setCamera(CameraOptions.zoom(zoom));
        });
        this.zoomOut = this.zoomControls.findViewById(R.id.azure_maps_btn_zoom_out);
        this.zoomOut.setOnClickListener((view) -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The difference is floored at minZoom; for example, zoom 0.5 with delta 1 and minZoom
            // 0 gives -0.5, so 0 is sent.
            final double zoom =
                cameraOptions.zoom - this.zoomDelta < cameraOptions.minZoom ?
                    cameraOptions.minZoom :
                    cameraOptions.zoom - this.zoomDelta;
            map.setCamera(CameraOptions.zoom(zoom));
        });

        // option binding
        this.opts.setOptionListener("controlStyle", String.class, (style) -> {
            setControlStyle(this.zoomControls, style);
        }, true, false);

        // map binding
        this.map = map;
        // The listener is kept in a field so that remove() can unregister this exact instance
        // later.
        map.events.add(this.cameraIdleListener = () -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The comparisons are strict, so a zoom clamped exactly to maxZoom or minZoom disables
            // the matching button.
            this.zoomIn.setEnabled(cameraOptions.zoom < cameraOptions.maxZoom);
            this.zoomOut.setEnabled(cameraOptions.zoom > cameraOptions.minZoom);
        });
    }

    @Override
    public void remove(final ViewGroup parent)
    {
        // The map and the listener are cleared only inside this branch, after the listener has
        // been unregistered.
        if(this.map != null && this.cameraIdleListener != null) {
            this.map.events.remove(this.cameraIdleListener);
            this.cameraIdleListener = null;
            this.map = null;
        }
        // The view step is skipped when no layout has been inflated or no parent is given.
        if(parent != null && this.zoomControls != null) {
            parent.removeView(this.zoomControls);
        }
    }

    public void setOptions(final Option...options)
    {
        this.opts.updateOptions(options);
    }
}
