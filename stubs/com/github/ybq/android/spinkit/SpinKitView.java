package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Stand-in for SpinKit's spinner (not served here): the platform's indeterminate progress spinner.
 */
public class SpinKitView extends ProgressBar {

    public SpinKitView(Context context, AttributeSet attrs) {
        // Style and color attributes are not read here, unlike SpinKit, which draws the chosen
        // animation.
        super(context, attrs);
    }
}
