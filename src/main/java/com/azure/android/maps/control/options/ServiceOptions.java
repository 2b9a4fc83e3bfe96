package com.azure.android.maps.control.options;

import android.content.Context;

import com.azure.android.maps.control.AzureMaps;

public class ServiceOptions extends Options {
    /**
     * Creates a Service Options object with default values.
     *
     * @param context the context used to read the default domain.
     * @return a Service Options object.
     */
    public static Option[] defaults(Context context) {
        // The default domain comes from AzureMaps.getDomain, so this is the only defaults() that
        // needs a Context. The domain is read at each call.
        return new Option[]{domain(AzureMaps.getDomain(context))};
    }

    /**
     * Creates an option to control the domain used to access Azure Maps.
     *
     * @param domain the domain.
     * @return a domain option.
     */
    public static Option<String> domain(String domain) {
        return new Option<>(DOMAIN, domain);
    }
}
