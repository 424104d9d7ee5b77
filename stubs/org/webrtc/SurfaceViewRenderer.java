package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the WebRTC video renderer (not served here): the renderer is not rebuilt, this is
 * an empty view where a track is shown.
 */
public class SurfaceViewRenderer extends View implements VideoSink {

    /**
     * There is no init or release here, both of which the real renderer has.
     */
    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
