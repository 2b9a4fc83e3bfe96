/*
 * Inflates the pitch layout into a parent view and wires two buttons that raise or lower the
 * camera pitch by the configured delta, clamping the result to the range 0 to 60 degrees. The
 * delta comes from the "pitchDegreesDelta" option through the option manager, and setOptions can
 * change it later. add() also registers a camera-idle listener that disables a button once the
 * pitch is within THRESHOLD of the matching limit. remove() detaches the view and unregisters that
 * listener, so add and remove are expected to be called in pairs.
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
import com.azure.android.maps.control.options.PitchControlOptions;

/**
 * PitchControl defines an object that provides the means of changing pitch of the camera on an Azure Map.
 */
public class PitchControl extends Control {

    // {@link PitchControl} options
    private final OptionManager opts;

    // The threshold used to determine if we have reached the extremes of pitching
    public final double THRESHOLD = 0.0001;

    // The {@link PitchControl} view components and pitch delta
    private ViewGroup pitchControls;
    private ImageButton pitchUp;
    private ImageButton pitchDown;
    /**
     * Stored as a boxed Float by the option listener and unboxed in the click handlers, so it must
     * hold a value before a button is pressed.
     */
    private Float pitchDegreeDelta;

    // The map and camera-idle listener registered by add(), released by remove()
    private DallaTia map;
    private OnCameraIdle cameraIdleListener;

    public PitchControl(final Option ... options)
    {
        this.opts = new OptionManager(PitchControlOptions.defaults(), options);
        this.opts.addOptionListener("pitchDegreesDelta",
            Float.class,
            (pitchDegreesDelta) -> {
                this.pitchDegreeDelta = pitchDegreesDelta;
            });

    }

    @Override
    public void add(final DallaTia map, final ViewGroup parent)
    {
        // inflate the layout as required
        parent.addView((this.pitchControls = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.azure_maps_control_pitch, parent, false)));
        // wire up
        this.pitchUp = this.pitchControls.findViewById(R.id.azure_maps_btn_pitch_up);
        this.pitchUp.setOnClickListener((view) -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The sum is capped at 60; for example, pitch 55 with delta 10 gives 65, which is
            // above 60, so 60 is sent.
            final double pitchDegrees =
                cameraOptions.pitch + this.pitchDegreeDelta > 60.0 ?
                    60.0 :
                    cameraOptions.pitch + this.pitchDegreeDelta;
            map.setCamera(CameraOptions.pitch(pitchDegrees));
        });
        this.pitchDown = this.pitchControls.findViewById(R.id.azure_maps_btn_pitch_down);
        this.pitchDown.setOnClickListener((view) -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The difference is floored at 0; for example, pitch 5 with delta 10 gives -5, which
            // is below 0, so 0 is sent.
            final double pitchDegrees =
                cameraOptions.pitch - this.pitchDegreeDelta < 0.0 ?
                    0 :
                    cameraOptions.pitch - this.pitchDegreeDelta;
            map.setCamera(CameraOptions.pitch(pitchDegrees));
        });
        // option binding
        this.opts.setOptionListener("controlStyle", String.class, (style) -> {
            setControlStyle(this.pitchControls, style);
        }, true, false);
        // map binding
        if(this.map != null && this.cameraIdleListener != null) {
            this.map.events.remove(this.cameraIdleListener);
        }
        this.map = map;
        map.events.add(this.cameraIdleListener = () -> {
            final CameraOptions cameraOptions = map.getCamera();
            // The tolerance covers pitches that land just short of a limit; at pitch 59.99995 the
            // gap is 0.00005, below 0.0001, so pitching up is disabled.
            this.pitchUp.setEnabled(Math.abs(60.0 - cameraOptions.pitch) > this.THRESHOLD);
            this.pitchDown.setEnabled(Math.abs(cameraOptions.pitch - 0.0) > this.THRESHOLD);
        });
    }

    @Override
    public void remove(final ViewGroup parent)
    {
        // Either value can be null if remove runs before add or with no parent, and in that case
        // the view step is skipped.
        if(parent != null && this.pitchControls != null) {
            parent.removeView(this.pitchControls);
        }
        if(this.map != null && this.cameraIdleListener != null) {
            this.map.events.remove(this.cameraIdleListener);
        }
        // Both references are cleared so that a second remove, or a later add, does not try to
        // unregister the old listener again.
        this.map = null;
        this.cameraIdleListener = null;
    }

    public void setOptions(final Option...options)
    {
        this.opts.updateOptions(options);
    }
}
