// Stand-in for com.pixplicity.sharp.Sharp (not served): parses an SVG stream with the served
// com.caverock:androidsvg and shows it in an ImageView on the UI thread.
package com.pixplicity.sharp;

import android.graphics.drawable.PictureDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.InputStream;

public class Sharp {

    private final SVG mSvg;

    private Sharp(SVG svg) {
        mSvg = svg;
    }

    /**
     * Reads the whole stream now, so the caller may close it on return.
     */
    public static Sharp loadInputStream(InputStream inputStream) {
        try {
            return new Sharp(SVG.getFromInputStream(inputStream));
        } catch (SVGParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void into(ImageView imageView) {
        PictureDrawable drawable = new PictureDrawable(mSvg.renderToPicture());
        new Handler(Looper.getMainLooper()).post(() -> {
            // A Picture is not drawn by hardware layers on older systems.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setImageDrawable(drawable);
        });
    }
}
