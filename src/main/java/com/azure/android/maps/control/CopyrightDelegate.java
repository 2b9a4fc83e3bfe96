package com.azure.android.maps.control;

import app.dallatia.impl.DallaTiaImpl;

import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.azure.android.maps.control.events.OnCameraIdle;
import com.azure.android.maps.control.events.OnLoaded;
import com.azure.android.maps.control.events.OnStyleChange;
import com.azure.android.maps.control.options.CameraOptions;
import com.mapbox.geojson.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.sources.Source;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import retrofit2.http.GET;
import retrofit2.http.Query;

public class CopyrightDelegate {
    /**
     * Host {@link DallaTiaImpl} instance for which to display copyright info.
     */
    public final DallaTiaImpl map;

    /**
     * Subscription for the current request, if any.
     */
    public Disposable subscription;

    /**
     * The service client for copyright REST API.
     * <p>
     * Initialized on demand.
     */
    public CopyrightService copyrightService;

    /**
     * Registration waits for the loaded event so no refresh runs before the map exists; the first
     * refresh then runs right after the two listeners are added.
     */
    public CopyrightDelegate(DallaTiaImpl map) {
        this.map = map;

        map.events.add((OnLoaded) () -> {
            map.events.add((OnStyleChange) this::refreshCopyrights);

            map.events.add((OnCameraIdle) this::refreshCopyrights);

            refreshCopyrights();
        });

        // Without a link movement method the text view would not route touches to link spans, so
        // attribution links could be neither highlighted nor opened.
        map.ui.copyrightView.setMovementMethod(new AttributionMovementMethod());
    }

    /**
     * For an element the check uses its combined text, so a link wrapping no text is dropped; for
     * any other node the HTML form from toString is tested.
     */
    public static boolean hasText(Node node) {
        String text = node instanceof Element
            ? ((Element) node).text()
            : node.toString();

        return !text.isEmpty();
    }

    /**
     * Key used to de-duplicate attributions: nodes with the same visible text count as one even if
     * their markup differs. For example, a link "A" and plain text "A" keep only the first seen.
     */
    public static String nodeText(Node node) {
        return node instanceof Element
            ? ((Element) node).text()
            : node.toString();
    }

    /**
     * Copies the text into a Spannable because spans can only be removed and set there, then swaps
     * each URLSpan for a HighlightedUrlSpan over the same range with the same URL.
     */
    public static Spanned linkifySpans(Spanned spanned) {
        Spannable span = new SpannableString(spanned);

        URLSpan[] spans = span.getSpans(0, span.length(), URLSpan.class);

        for (URLSpan urlSpan : spans) {
            int start = span.getSpanStart(urlSpan);
            int end = span.getSpanEnd(urlSpan);

            span.removeSpan(urlSpan);

            // Normal links draw in the lighter gray and pressed ones in the darker gray.
            span.setSpan(
                new HighlightedUrlSpan(
                    urlSpan.getURL(),
                    Color.rgb(0x99, 0x99, 0x99),
                    Color.rgb(0x66, 0x66, 0x66)
                ),
                start,
                end,
                0
            );
        }

        return span;
    }

    /**
     * An empty attribution string yields no nodes rather than an empty document; otherwise each
     * top-level node of the parsed body, element or bare text, is emitted in document order.
     */
    public static Observable<Node> parseHtmlNodes(String html) {
        if (html.isEmpty()) {
            return Observable.empty();
        }

        Document document = Jsoup.parse(html);

        Element body = document.body();

        return Observable.fromIterable(body.childNodes());
    }

    /**
     * Recomputes the attribution text for the current camera; the camera and bounding box are
     * captured once here, so every dynamic fetch in one run uses the same view.
     */
    public void refreshCopyrights() {
        // Cancels a refresh still in flight so a slower earlier run cannot overwrite newer text.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }

        CameraOptions camera = map.getCamera();

        // The visible region becomes a west, south, east, north box, the order fetchCopyrights
        // formats into the bounds query.
        LatLngBounds bounds = map.mapboxMap.getProjection().getVisibleRegion().latLngBounds;

        BoundingBox bbox = BoundingBox.fromLngLats(
            bounds.getLonWest(),
            bounds.getLatSouth(),
            bounds.getLonEast(),
            bounds.getLatNorth()
        );

        MapboxMap mapboxMap;

        synchronized (map) {
            mapboxMap = map.mapboxMap;
        }

        Style style = mapboxMap.getStyle();

        // Without a loaded style there are no sources to read, so the view keeps its previous
        // text.
        if (style == null) {
            return;
        }

        Iterable<Source> sources = style.getSources();

        // concatMap keeps sources in style order, and concatMapEager starts all service calls at
        // once yet emits their results in that same order, so sources "A" then "B" always join as
        // "A, B".
        subscription = Observable.fromIterable(sources)
            .map(Source::getAttribution)

            //
            // Read the source attributions on main.
            //
            .subscribeOn(AndroidSchedulers.mainThread())

            //
            // Back to computation for parsing and fetching.
            //
            .observeOn(Schedulers.computation())
            .concatMap(CopyrightDelegate::parseHtmlNodes)
            .concatMapEager(node -> fetchCopyrights(node, camera, bbox))
            .filter(CopyrightDelegate::hasText)
            .filter(node -> isVisibleAtZoom(node, camera))
            .concatWith(Observable.just(copyrightNode))
            .distinct(CopyrightDelegate::nodeText)
            .map(Node::toString)
            .toList()
            .map(list -> TextUtils.join(", ", list))
            .map(Html::fromHtml)
            .map(CopyrightDelegate::linkifySpans)

            //
            // Back to main to apply to view.
            //
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(spanText -> {
                // Clearing the field marks the run finished, so the next refresh has nothing to
                // dispose.
                map.ui.copyrightView.setText(spanText);

                subscription = null;
            });
    }

    /**
     * Static attribution nodes pass through unchanged. Only a node with the dynamic attribute and
     * a non-empty tileset attribute triggers a request, and such a node outside its zoom range is
     * dropped without one.
     */
    public final Observable<Node> fetchCopyrights(Node node, CameraOptions camera, BoundingBox bbox) {
        String tilesetId = node.attr("data-azure-maps-attribution-tileset");

        if (!node.hasAttr("data-azure-maps-attribution-dynamic") || tilesetId.isEmpty()) {
            return Observable.just(node);
        } else if (!isVisibleAtZoom(node, camera)) {
            return Observable.empty();
        }

        String bounds = String.format("%s,%s,%s,%s",
            bbox.west(),
            bbox.south(),
            bbox.east(),
            bbox.north()
        );

        // The service takes a whole zoom level, so the camera zoom is floored, e.g. 12.7 becomes
        // 12.
        long zoom = Double.valueOf(Math.floor(camera.zoom)).longValue();

        // The client is created on the first dynamic request and reused afterward.
        if (copyrightService == null) {
            copyrightService = map.network.createService(CopyrightService.class);
        }

        return copyrightService.fetchCopyrights(tilesetId, zoom, bounds)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .concatMap(response -> Observable.fromArray(response.copyrights))
            .concatMap(CopyrightDelegate::parseHtmlNodes)
            .onErrorReturnItem(node);
    }

    /**
     * The copyright for the REST API itself.
     */
    public static final TextNode copyrightNode;

    static {
        // Fixed text node appended after all source attributions on every refresh, so the joined
        // text is never empty even when no source has attribution.
        copyrightNode = new TextNode("\u00a92021\u00a0Contoso");
    }

    /**
     * Only the minimum and maximum zoom attributes decide the result, each inclusive when present:
     * min "3" and max "10" accept zoom 3 through 10.0 but reject 10.5.
     */
    public boolean isVisibleAtZoom(Node copyright, CameraOptions camera) {
        String minzoomString = copyright.attr("data-azure-maps-attribution-minzoom");
        String maxzoomString = copyright.attr("data-azure-maps-attribution-maxzoom");
        String geometryString = copyright.attr("data-azure-maps-attribution-geometry");

        boolean minZoomOk;
        boolean maxZoomOk;

        // A missing or non-numeric bound is treated as no limit rather than hiding the
        // attribution.
        try {
            minZoomOk = minzoomString.isEmpty()
                || camera.zoom >= Integer.parseInt(minzoomString);
        } catch (NumberFormatException ignored) {
            minZoomOk = true;
        }

        try {
            maxZoomOk = maxzoomString.isEmpty()
                || camera.zoom <= Integer.parseInt(maxzoomString);
        } catch (NumberFormatException ignored) {
            maxZoomOk = true;
        }

        return minZoomOk && maxZoomOk;
    }

    /**
     * Custom {@link URLSpan} that can capture pressed state.
     */
    public static class HighlightedUrlSpan extends URLSpan {
        public boolean highlighted;
        public final int normalColor;
        public final int highlightColor;

        public HighlightedUrlSpan(String url, int normalColor, int highlightColor) {
            super(url);

            this.normalColor = normalColor;
            this.highlightColor = highlightColor;
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            super.updateDrawState(textPaint);

            // Pressed state switches both color and underline; the flag is read each time the span
            // is drawn.
            textPaint.setColor(highlighted ? highlightColor : normalColor);
            textPaint.setUnderlineText(highlighted);
        }
    }

    /**
     * Overridden {@link LinkMovementMethod} that can mark highlighted spans.
     */
    public static class AttributionMovementMethod extends LinkMovementMethod {
        /**
         * Currently pressed span, or null if none.
         */
        public HighlightedUrlSpan pressedSpan;

        public AttributionMovementMethod() {
        }

        /**
         * Maps a touch point to a character offset in the laid-out text and returns the
         * HighlightedUrlSpan covering it, or null.
         */
        public final HighlightedUrlSpan findSpanAt(
            TextView textView,
            Spannable spannable,
            MotionEvent motion
        ) {
            int x = (int) motion.getX();
            int y = (int) motion.getY();

            // Touch coordinates are relative to the view, so padding is removed and scroll added
            // to reach layout coordinates; x 50 with left padding 8 and no scroll gives 42.
            x -= textView.getTotalPaddingLeft();
            y -= textView.getTotalPaddingTop();

            x += textView.getScrollX();
            y += textView.getScrollY();

            Layout layout = textView.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            HighlightedUrlSpan[] link = spannable.getSpans(off, off, HighlightedUrlSpan.class);
            HighlightedUrlSpan start = link.length > 0 ? link[0] : null;

            if (start != null) {
                if (off >= spannable.getSpanStart(start) && off <= spannable.getSpanEnd(start)) {
                    return link[0];
                }
            }

            return null;
        }

        @Override
        public boolean onTouchEvent(
            TextView textView,
            Spannable spannable,
            MotionEvent motion
        ) {
            // A down event on a link highlights it and selects its range, so the link shows as
            // pressed.
            if (motion.getAction() == MotionEvent.ACTION_DOWN) {
                pressedSpan = findSpanAt(textView, spannable, motion);

                if (pressedSpan != null) {
                    pressedSpan.highlighted = true;
                    Selection.setSelection(
                        spannable,
                        spannable.getSpanStart(pressedSpan),
                        spannable.getSpanEnd(pressedSpan)
                    );
                }
            } else if (motion.getAction() == MotionEvent.ACTION_MOVE) {
                HighlightedUrlSpan span = findSpanAt(textView, spannable, motion);

                // Sliding off the pressed link cancels the press. Sliding back on does not restore
                // it, since only a down event sets pressedSpan.
                if (pressedSpan != null && span != pressedSpan) {
                    pressedSpan.highlighted = false;
                    pressedSpan = null;

                    Selection.removeSelection(spannable);
                }
            } else {
                // Any other action ends the press. Only when a link is still pressed is the event
                // passed to the base method, which on an up event opens the link under the touch.
                if (pressedSpan != null) {
                    pressedSpan.highlighted = false;

                    super.onTouchEvent(textView, spannable, motion);
                }

                pressedSpan = null;

                Selection.removeSelection(spannable);
            }

            // Returning true consumes every touch, including those outside links.
            return true;
        }
    }

    /**
     * Retrofit interface; the bounds string is marked as already encoded, so its commas are sent
     * as-is, and api-version is fixed in the path.
     */
    public interface CopyrightService {
        /**
         * Get the REST API attributions.
         *
         * @param tilesetId ID for the tileset.
         * @param zoom      The map zoom level to return attributions for.
         * @param bounds    A string representing a west, south, east, north (left, bottom, right, top)
         *                  bounding box.
         *
         * @return An observable wrapping the attributions response.
         */
        @GET("map/attribution?api-version=2.1")
        Observable<CopyrightResponse> fetchCopyrights(
            @Query("tilesetId") String tilesetId,
            @Query("zoom") Long zoom,
            @Query(value = "bounds", encoded = true) String bounds
        );
    }

    public static final class CopyrightResponse {
        public String[] copyrights;
    }
}
