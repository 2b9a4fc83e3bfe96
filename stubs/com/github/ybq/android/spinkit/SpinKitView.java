// Stand-in for com.github.ybq.android.spinkit.SpinKitView (Android-SpinKit, not served): a plain
// indeterminate progress view, inflated from layouts and shown or hidden by the app.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
