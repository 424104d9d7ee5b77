package org.webrtc;

/**
 * Stand-in for a WebRTC microphone track (see PeerConnectionFactory).
 */
public class AudioTrack extends MediaStreamTrack {

    AudioTrack(String id) {
        super("audio", id);
    }
}
