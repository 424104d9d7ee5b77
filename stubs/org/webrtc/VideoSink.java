package org.webrtc;

/**
 * Stand-in for a WebRTC video sink (see PeerConnectionFactory): no frames are delivered.
 */
public interface VideoSink {
}
