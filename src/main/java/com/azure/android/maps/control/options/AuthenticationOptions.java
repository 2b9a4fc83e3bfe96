/*
 * Option factories for map authentication: the defaults choose subscription-key authentication,
 * and accessToken supplies a token under ACCESS_TOKEN.
 */
package com.azure.android.maps.control.options;

import com.azure.android.maps.control.AzureMaps;

/**
 * Authentication options.
 */
public class AuthenticationOptions extends Options {
    /**
     * Requests carry the subscription key set with AzureMaps.setSubscriptionKey.
     */
    public static Option[] defaults() {
        // The key is read each time defaults() runs, so set it on AzureMaps before a map is built;
        // DallaTia's constructor reads these defaults.
        return new Option[]{
                new Option<>(AUTH_TYPE, "subscriptionKey"),
                new Option<>(SUBSCRIPTION_KEY, AzureMaps.getSubscriptionKey())
        };
    }

    public static Option<String> accessToken(String accessToken) {
        return new Option<>(ACCESS_TOKEN, accessToken);
    }
}
