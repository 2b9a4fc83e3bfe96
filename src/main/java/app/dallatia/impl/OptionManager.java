package app.dallatia.impl;

import com.azure.android.maps.control.options.Option;

/**
 * The option map of the map, its layers, controls and popups: defaults first, then the given
 * options.
 */
public class OptionManager extends OptionMap {
    public OptionManager(Option[]... optionArrays) {
        super(optionArrays);
    }
}
