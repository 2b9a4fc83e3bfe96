/*
 * RelativeLayout that exposes its horizontal position as a fraction of its own width through a
 * getter and setter pair, so 1 places it one full width to the right.
 */
package it.startit.fleet2track.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SlidableLayout extends RelativeLayout {

    public SlidableLayout(Context context) {
        super(context);
    }

    public SlidableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        // With X 540 and width 1080 it returns 0.5; before layout, with width 0, the raw X is
        // returned instead.
        return this.getWidth() != 0 ? this.getX() / this.getWidth() : this.getX();
    }

    public void setXFraction(float xFraction) {
        final int width = this.getWidth();
        // 0.5 with width 1080 gives X 540; before layout, with no width, the view is moved to
        // -9999, far off the left edge.
        this.setX((width > 0) ? (xFraction * width) : -9999);
    }
}
