package org.webrtc;

/**
 * Stand-in for a WebRTC media track (see PeerConnectionFactory): no media flows through it.
 */
public class MediaStreamTrack {

    /**
     * kind and id are fields here, where the real track has kind() and id() methods.
     */
    public final String kind;
    public final String id;
    private boolean enabled = true;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
