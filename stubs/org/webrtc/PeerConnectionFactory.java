package org.webrtc;

/**
 * Stand-in for the WebRTC media engine (not served here). The device, the codecs and the network
 * transport are not rebuilt: tracks carry no media, and a peer connection reports itself connected
 * once both session descriptions are set.
 */
public class PeerConnectionFactory {

    public PeerConnection createPeerConnection(PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    /**
     * Tracks need no source here, while the real factory takes an AudioSource or a VideoSource.
     */
    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public VideoTrack createVideoTrack(String id) {
        return new VideoTrack(id);
    }
}
