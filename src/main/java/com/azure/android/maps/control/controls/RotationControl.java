/*
 * Inflates the rotation layout into a parent view and wires two buttons that change the map
 * bearing by the "rotateDegreesDelta" option value. The left button adds the delta and the right
 * button subtracts it, each reading the current camera bearing at click time. No map listener is
 * registered, so remove() only has to detach the inflated view.
 */
package com.azure.android.maps.control.controls;

import app.dallatia.impl.OptionManager;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.azure.android.maps.control.DallaTia;
import com.azure.android.maps.control.Control;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.options.CameraOptions;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.RotationControlOptions;

/**
 * RotationControl defines an object that provides the means of changing rotation of the map around the center of the map.
 */
public class RotationControl extends Control {

    /*
     * The {@link RotationControl} Options
     */
    private final OptionManager opts;

    /*
     * The {@link RotationControl} view components and custom rotation delta.
     */
    private ViewGroup rotationControls;
    private ImageButton rotateLeft;
    private ImageButton rotateRight;
    /**
     * Filled by the option listener and unboxed on each click, so it needs a value before a
     * rotation button is pressed.
     */
    private Float rotateDegreesDelta;

    public RotationControl(final Option ... options)
    {
        this.opts = new OptionManager(RotationControlOptions.defaults(), options);
        this.opts.addOptionListener("rotateDegreesDelta",
            Float.class,
            (rotateDegreesDelta) -> {
                this.rotateDegreesDelta = rotateDegreesDelta;
            });
    }

    @Override
    public void add(final DallaTia map, final ViewGroup parent)
    {
        // inflate the layout as required
        parent.addView((this.rotationControls = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.azure_maps_control_rotation, parent, false)));
        // wire up
        this.rotateLeft = this.rotationControls.findViewById(R.id.azure_maps_btn_rotate_left);
        this.rotateLeft.setOnClickListener((view) -> {
            // The new bearing is not wrapped into 0 to 360; for example, bearing 350 with delta 15
            // is sent as 365.
            map.setCamera(CameraOptions.bearing(map.getCamera().bearing + this.rotateDegreesDelta));
        });
        this.rotateRight = this.rotationControls.findViewById(R.id.azure_maps_btn_rotate_right);
        this.rotateRight.setOnClickListener((view) -> {
            // Subtraction can go below zero; for example, bearing 10 with delta 15 is sent as -5.
            map.setCamera(CameraOptions.bearing(map.getCamera().bearing - this.rotateDegreesDelta));
        });

        // option binding
        this.opts.setOptionListener("controlStyle", String.class, (style) -> {
            setControlStyle(this.rotationControls, style);
        }, true, false);

    }


    @Override
    public void remove(final ViewGroup parent)
    {
        // The view step is skipped when remove runs before add or receives a null parent.
        if(parent != null && this.rotationControls != null) {
            parent.removeView(this.rotationControls);
        }
    }

    public void setOptions(final Option...options)
    {
        this.opts.updateOptions(options);
    }
}
