package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a WebRTC video track (see PeerConnectionFactory): keeps the sinks that show it.
 */
public class VideoTrack extends MediaStreamTrack {

    public final List<VideoSink> sinks = new ArrayList<>();

    VideoTrack(String id) {
        super("video", id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }
}
