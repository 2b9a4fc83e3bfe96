package com.azure.android.maps.control.options;

import com.azure.android.maps.control.AzureMaps;

public class StyleOptions extends Options {
    /**
     * Creates a Style Options object with default values.
     *
     * @return a Style Options object.
     */
    public static Option[] defaults() {
        // Language and view are read from AzureMaps each time this runs, so the global settings in
        // place at that moment are used. The style is ROAD and buildings are hidden.
        return new Option[]{
                style(MapStyle.ROAD), language(AzureMaps.getLanguage()), view(AzureMaps.getView()),
                showBuildings(false)
        };
    }

    /**
     * Creates an option to select the desired map style.
     *
     * @param style the style.
     * @return a style option.
     */
    public static Option<String> style(String style) {
        // Takes any string. MapStyle is retained only in source, so nothing checks the value at
        // runtime.
        return new Option<>(STYLE, style);
    }

    /**
     * Creates an option for the language used for the base map and any custom added layers.
     *
     * @param language the language.
     * @return a language option.
     */
    public static Option<String> language(String language) {
        return new Option<>(LANGUAGE, language);
    }

    /**
     * Creates an option for the geopolitical view for disputed borders and labels.
     *
     * @param view the view.
     * @return a view option.
     */
    public static Option<String> view(String view) {
        return new Option<>(VIEW, view);
    }

    /**
     * Creates an option for adding or removing buildings in the earth style of the map. This does not affect layers or
     * styles added by the developer.
     *
     * @param show show the flag.
     * @return a show buildings option.
     */
    public static Option<Boolean> showBuildings(Boolean show) {
        // A boxed Boolean, so a null value is accepted and gives an option whose isNull is true.
        return new Option<>(SHOW_BUILDINGS, show);
    }
}
