package com.azure.android.maps.control;

import app.dallatia.impl.OptionManager;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.azure.android.maps.control.data.Pixel;
import com.azure.android.maps.control.data.Position;
import com.azure.android.maps.control.options.Option;
import com.azure.android.maps.control.options.PopupOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Projection;

/**
 * a Popup
 */
public class Popup
{

    // use a view to render the popup
    private View contentView;

    // a Projection hint - also used as flag
    private Projection projection;

    // the view frame for the popup
    private ViewGroup popupFrame;

    // position - expressed as lat/lng
    private LatLng latLng;
    private Position position;

    // positional/rendering options
    private String anchor;
    private Pixel offset;

    // all the options - plus listeners!
    private final OptionManager opts;

    /**
     * create a new popup
     */
    public Popup(final Option ... options) {
        // Options start from the popup defaults with the given options applied over them. Each
        // listener below copies one option into a field that update() reads.
        this.opts = new OptionManager(PopupOptions.defaults(), options);
        this.opts.addOptionListener(
            "popupPosition",
            Position.class,
            (position) -> {
                // Position and LatLng are kept in step. A null position clears both, and update()
                // then leaves the frame where it is.
                this.position = position;
                this.latLng = (position == null) ? null : new LatLng(position.getLatitude(), position.getLongitude());
            });
        this.opts.addOptionListener("popupOffset", Pixel.class, v -> this.offset = v);
        this.opts.addOptionListener("popupAnchor", String.class, v -> this.anchor = v);
        // New content is embedded straight away. Until a frame is set, embed() returns without
        // doing anything.
        this.opts.addOptionListener("popupContent", View.class, (view) -> {
            contentView = view;
            embed();
        });
        // The frame is repositioned once per batch of option changes, not once per option.
        this.opts.addBatchListener(updates -> {
            update();
        });
    }

    /**
     * close the popup - hides the frame, options and listeners are retained.
     */
    public void close()
    {
        if(popupFrame != null) {
            popupFrame.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * embed places the content view into the content area of the popup frame and measures it.
     */
    public void embed()
    {
        if(popupFrame == null) {
            return;
        }

        // The frame must hold the content container. Without it nothing is embedded, and the old
        // content is not cleared.
        FrameLayout content = popupFrame.findViewById(R.id.azure_maps_popup_content);
        if(content == null) {
            return;
        }

        // clear out
        content.removeAllViews();

        if(contentView == null) {
            return;
        };

        // add the content
        int w = ViewGroup.LayoutParams.WRAP_CONTENT;
        int h = ViewGroup.LayoutParams.WRAP_CONTENT;
        // WRAP_CONTENT plus the measure call below, with unspecified specs (0), gives the content
        // its natural size. update() reads that size for anchoring.
        content.addView(contentView, new FrameLayout.LayoutParams(w, h));

        // measure
        content.measure(0, 0);
    }

    /**
     * return the content of the popup, may be null
     *
     * @return the content view
     */
    public View getContent()
    {
        return contentView;
    }

    /**
     * return the frame view or null if not set
     *
     * @return the frame view
     */
    public View getFrame()
    {
        return popupFrame;
    }

    /**
     * open the popup - shows the frame, options and listeners are retained.
     */
    public void open()
    {
        if(popupFrame != null) {
            popupFrame.setVisibility(View.VISIBLE);
        }
    }

    /**
     * set the popup frame
     *
     * @param popupFrame the popup view
     */
    public void setFrame(final ViewGroup popupFrame)
    {
        // The frame is stored before embed() so that content set before the frame existed is
        // placed now.
        this.popupFrame = popupFrame;
        embed();

        // Initialize listener for Popup Close Button
        final View close = popupFrame.findViewById(R.id.azure_maps_popup_close);
        // The popupClose option shows the close button (VISIBLE) or removes it from layout (GONE).
        this.opts.setOptionListener("popupClose", Boolean.class, (visible) -> {
            close.setVisibility(visible ? View.VISIBLE : View.GONE);
        }, true, true);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This only hides the frame. The popup keeps its options and can be shown again
                // with open().
                close();
            }
        });
    }

    /**
     * set additional options after creation
     *
     * @param options the updated options
     */
    public void setOptions(final Option... options) {
        this.opts.updateOptions(options);
    }

    /**
     * Set the projection used to place the popup on screen.
     *
     * @param projection the projection to set
     */
    public void setProjection(final Projection projection)
    {
        this.projection = projection;
    }

    /**
     * update the location of the popup based on the current projection, anchor and offset.
     */
    public void update()
    {
        // Nothing moves until a projection has been set, a position is known and its LatLng has
        // been derived.
        if(this.projection == null) {
            return;
        }
        if(this.position == null) {
            return;
        }
        if(this.latLng == null) {
            return;
        }
        // The screen point starts as the frame's top-left corner. The anchor cases below shift it
        // by the measured content size.
        final PointF xy = this.projection.toScreenLocation(this.latLng);

        // anchor
        if((this.contentView != null) && (this.anchor != null)) {
            // anchor positioning - once the popup is revealed we can position using the anchor options
            final int w = this.contentView.getMeasuredWidth();
            final int h = this.contentView.getMeasuredHeight();
            switch(this.anchor) {
                case "top-left":
                    break;
                case "top-right":
                    xy.x-= w;
                    break;
                case "bottom-left":
                    xy.y-=h;
                    break;
                case "bottom-right":
                    xy.y-=h;
                    xy.x-=w;
                    break;
                case "top":
                    // This is integer division, so odd sizes round down. For example, w = 201
                    // shifts by 100.
                    xy.x-=w/2;
                    break;
                // Example: content 200x100 at screen point (500, 300) with anchor "bottom" puts
                // the frame at (400, 200).
                case "bottom":
                    xy.y-=h;
                    xy.x-=w/2;
                    break;
                case "left":
                    xy.y-=h/2;
                    break;
                case "right":
                    xy.y-=h/2;
                    xy.x-=w;
                    break;
                // Any anchor string not listed falls through to centering.
                default:
                    // center
                    xy.y-=h/2;
                    xy.x-=w/2;
                    break;
            }
        }

        // offset
        if(this.offset != null) {
            // The offset is in pixels and is applied after anchoring. It is also applied when
            // there is no content or anchor.
            xy.x+=this.offset.x;
            xy.y+=this.offset.y;
        }

        // check
        if(this.popupFrame == null || this.contentView == null) {
            // The position is computed without a frame or content, but it is only applied when
            // both exist.
            return;
        }

        // and set
        this.popupFrame.setX(xy.x);
        this.popupFrame.setY(xy.y);
    }
}
