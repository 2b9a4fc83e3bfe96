/*
 * Keeps the list of controls shown on the map and, for each control, the OptionMap that places it.
 * add and remove only forward to the abstract _add and _remove, so filling and emptying both
 * collections is left to the subclass that implements them.
 */
package com.azure.android.maps.control;

import app.dallatia.impl.OptionMap;

import com.azure.android.maps.control.options.Option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the controls shown on the map, each with the options that place it.
 */
public abstract class ControlManager {
    /**
     * The controls in the order the subclass adds them; this class never changes it.
     */
    public final List<Control> controls = new ArrayList<>();
    public final Map<Control, OptionMap> controlPositionsMap = new HashMap<>();

    public abstract void _destroy();

    public abstract void _add(Control control, Option... options);

    public abstract void _remove(Control control);

    public void add(Control control, Option... options) {
        _add(control, options);
    }

    public void remove(Control control) {
        _remove(control);
    }
}
