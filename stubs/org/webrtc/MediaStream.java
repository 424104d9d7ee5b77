package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a WebRTC media stream (see PeerConnectionFactory).
 */
public class MediaStream {

    /**
     * There is no audioTracks list here, unlike the real MediaStream.
     */
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
