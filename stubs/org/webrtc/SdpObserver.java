package org.webrtc;

/**
 * Stand-in for the WebRTC session description callbacks (see PeerConnectionFactory).
 */
public interface SdpObserver {

    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    /**
     * There is no onSetFailure here, unlike the real observer.
     */
    void onCreateFailure(String error);
}
