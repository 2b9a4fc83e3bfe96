/*
 * Places map controls into one of four corner containers inside the host view, and tracks them in
 * the inherited controls list and controlPositionsMap. _add builds an OptionMap from
 * ControlOptions defaults and the caller's options, records it under the control, and then hands
 * the control the corner ViewGroup named by its "controlPosition" value. _remove detaches the
 * control from all four corners and drops both records. _destroy empties the container and both
 * collections. Adding and removing do nothing once the host activity is destroyed.
 */
package app.dallatia.impl;

import android.view.ViewGroup;

import com.azure.android.maps.control.Control;
import com.azure.android.maps.control.ControlManager;
import com.azure.android.maps.control.R;
import com.azure.android.maps.control.options.ControlOptions;
import com.azure.android.maps.control.options.Option;

/*
Implementation of ControlManager for Android
 */
public final class ControlManagerImpl extends ControlManager {
    public DallaTiaImpl map = null;
    public MapHost host = null;

    public ControlManagerImpl(DallaTiaImpl map, MapHost host) {
        this.map = map;
        this.host = host;
    }

    @Override
    public void _destroy() {
        // Unlike _add and _remove, this runs even when the activity is already destroyed, and it
        // clears every control view in the container at once.
        host.container.removeAllViews();
        controls.clear();
        controlPositionsMap.clear();
    }

    @Override
    public void _add(Control control, Option... options) {
        if (host.activity.isDestroyed()) {
            return;
        }
        // The map is stored before the view is attached, so _remove can later recognise the
        // control by its entry in controlPositionsMap.
        OptionMap optionMap = new OptionMap(ControlOptions.defaults(), options);
        controlPositionsMap.put(control, optionMap);
        String controlAlignment = optionMap.store.getValue("controlPosition", String.class);
        // A position that matches none of the four strings attaches the control to no view, but
        // the control is still recorded in controls and controlPositionsMap below.
        switch (controlAlignment) {
            case "top-right":
                control.add(map,
                        (ViewGroup) host.container.findViewById(R.id.azure_maps_control_position_top_right));
                break;
            case "top-left":
                control.add(map,
                        (ViewGroup) host.container.findViewById(R.id.azure_maps_control_position_top_left));
                break;
            case "bottom-right":
                control.add(map,
                        (ViewGroup) host.container.findViewById(R.id.azure_maps_control_position_bottom_right));
                break;
            case "bottom-left":
                control.add(map,
                        (ViewGroup) host.container.findViewById(R.id.azure_maps_control_position_bottom_left));
                break;
        }
        controls.add(control);
    }

    @Override
    public void _remove(Control control) {
        if (host.activity.isDestroyed()) {
            return;
        }
        // A control that was never added, or whose add was skipped because the activity was
        // destroyed, has no entry, so removal returns without touching any view.
        OptionMap optionMap = (OptionMap) controlPositionsMap.get(control);
        if (optionMap == null) {
            return;
        }
        if (host.container != null) {
            // The stored position is not consulted; the control is asked to leave every corner in
            // turn.
            control.remove((ViewGroup) host.container.findViewById(
                    R.id.azure_maps_control_position_top_left));
            control.remove((ViewGroup) host.container.findViewById(
                    R.id.azure_maps_control_position_top_right));
            control.remove((ViewGroup) host.container.findViewById(
                    R.id.azure_maps_control_position_bottom_left));
            control.remove((ViewGroup) host.container.findViewById(
                    R.id.azure_maps_control_position_bottom_right));
        }
        controls.remove(control);
        controlPositionsMap.remove(control);
    }
}
