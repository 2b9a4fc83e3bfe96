package com.azure.android.maps.control;

import app.dallatia.impl.DallaTiaImpl;

import android.os.SystemClock;

import com.azure.android.core.logging.ClientLogger;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import okhttp3.HttpUrl;

import retrofit2.http.GET;

public final class StyleBuilder
{
    public static final ClientLogger logger = new ClientLogger(StyleBuilder.class);

    /**
     * The style being loaded.
     */
    public String styleName;

    /**
     * The underlying Azure Maps instance.
     */
    public final DallaTiaImpl map;

    /**
     * The base URL for accessing the style service.
     */
    public final String domain;

    /**
     * The style version for version control in style service.
     */
    public final String styleVersion;

    /**
     * Content language to return labels in using an IETF language tag.
     */
    public String language;

    /**
     * The subscription for retrieving theme. Used for canceling pending subscription.
     */
    public Disposable subscription = null;

    /**
     * The current theme.
     */
    public String theme;

    public String view;

    /**
     * The service fetching styles.
     */
    public StyleService styleService;

    /**
     * Create an instance of {@code StyleBuilder}, which specializes in managing map style on Azure Maps.
     *
     * @param map the {@link DallaTia} instance to apply style
     */
    public StyleBuilder(final DallaTia map)
    {
        // The cast requires the DallaTiaImpl implementation. Any other DallaTia throws
        // ClassCastException here.
        this.map = (DallaTiaImpl)map;
        this.domain = map.getRes().getString(R.string.azure_maps_domain);
        this.styleVersion = map.getRes().getString(R.string.azure_maps_styleVersion);

        // initialize listeners for binding map options
        map.options.addOptionListener("style", String.class, (name) ->
        {
            // A null or empty style falls back to "road". Names are lower-cased before they are
            // used in the URL path and in theme matching.
            this.styleName = (name != null && !name.isEmpty() ? name.toLowerCase() : "road");
        });
        map.options.addOptionListener("language", String.class, (lang) ->
        {
            this.language = lang;
        });
        map.options.addOptionListener("view", String.class, (view) ->
        {
            // A null or empty view becomes "Auto", so the view query parameter is always sent.
            this.view = (view == null || view.isEmpty() ? "Auto" : view);
        });
    }

    /**
     * Load the style.
     */
    public synchronized void loadStyle()
    {
        // If the domain resource does not parse, an error is logged and the current style stays in
        // place.
        final HttpUrl url = HttpUrl.parse(this.domain);

        if (url == null)
        {
            logger.error("Could not parse R.string.azure_maps_domain: %s", this.domain);
            return;
        }

        // Example: style "road" with no version, language or view gives the path
        // styling/styles/road?api-version=2.0 under the domain.
        final HttpUrl.Builder styleUrl = url.newBuilder()
                .addPathSegments("styling")
                .addPathSegment("styles")
                .addPathSegment(this.styleName)
                .addQueryParameter("api-version", "2.0");

        // Empty optional values are left out of the query rather than sent blank.
        if (this.styleVersion != null && !this.styleVersion.isEmpty())
        {
            styleUrl.addQueryParameter("styleVersion", this.styleVersion);
        }

        if (this.language != null && !this.language.isEmpty())
        {
            styleUrl.addQueryParameter("language", this.language);
        }

        if (this.view != null && !this.view.isEmpty()){
            styleUrl.addQueryParameter("view", this.view);
        }

        final Style.Builder builder = new Style.Builder().fromUri(styleUrl.build().toString());
        // Captured before the theme fetch, so the reported elapsed time covers both the fetch and
        // the style load.
        final long start = SystemClock.elapsedRealtime();

        // Attempt to cancel existing subscription
        if (this.subscription != null && !this.subscription.isDisposed())
        {
            // An older pending fetch is cancelled so its result cannot apply a style after a newer
            // call.
            this.subscription.dispose();
        }

        // Initialize style service
        if (this.styleService == null)
        {
            // The service is created once and reused by later loads.
            this.styleService = this.map.network.createService(StyleService.class);
        }

        // The theme is looked up by styleName on an io thread, and the style is applied on the
        // main thread. A failed fetch yields an empty theme, so the style is still applied.
        // styleName is read when the filter runs, not when this method is called.
        this.subscription = this.styleService.fetchStyles()
                .subscribeOn(Schedulers.io())
                .flatMap(styleDefinitions -> Observable.fromArray(styleDefinitions.styles))
                .filter(styleDefinition -> this.styleName.equals(styleDefinition.name))
                .map(styleDefinition -> styleDefinition.theme)
                .onErrorReturnItem("")
                .first("")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((theme) -> applyStyle(builder, start, theme));
    }

    /**
     * Apply the style.
     *
     * @param builder the builder of the style
     * @param start the time stamp when the fetch request is issued
     * @param theme theme of the style
     */
    private void applyStyle(final Style.Builder builder, final long start, final String theme)
    {
        // Images are backed up before the style is replaced.
        this.map.images._backup(); // Backup images.
        final MapboxMap mapboxMap;
        // The MapboxMap reference is read under the map's lock.
        synchronized (this.map)
        {
            mapboxMap = this.map.mapboxMap;
        }
        mapboxMap.setStyle(builder, (mapboxStyle) ->
        {
            // The theme is recorded, and telemetry sent, only after the new style has finished
            // loading.
            this.theme = theme;
            this.map.telemetry.trackEvent("StyleLoad", new HashMap<String, String>()
            {
                {
                    put("StyleInfo.Name", StyleBuilder.this.styleName);
                    put("EventInfo.Elapsed", String.valueOf(SystemClock.elapsedRealtime() - start));
                    put("EventInfo.Success", String.valueOf(true));
                }
            });
        });
    }

    /**
     * Get the language which the name of the features is displayed in.
     *
     * @return The language which the name of the features is displayed in.
     */
    public String getLanguage()
    {
        return this.language;
    }

    /**
     * The service providing styles.
     */
    public interface StyleService
    {
        /**
         * Fetch the style definitions.
         *
         * @return all supported style themes.
         */
        @GET("styling/styles?api-version=2.0")
        Observable<StyleDefinitions> fetchStyles();
    }

    /**
     * The style definitions.
     */
    public static final class StyleDefinitions
    {
        /** A list of supported style theme definitions. */
        public StyleDefinition[] styles;

        /** A definition of style theme. */
        public static final class StyleDefinition
        {
            /** Theme name of the style. */
            public String name;

            /** Theme of the style. */
            public String theme;
        }
    }
}
