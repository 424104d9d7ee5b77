package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a WebRTC peer connection (see PeerConnectionFactory). A description lists the local
 * tracks as "m=kind id" lines; once both descriptions are set, the remote stream is made from the
 * remote one's video lines and the connection reports itself connected.
 */
public class PeerConnection {

    public enum IceConnectionState { CONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(MediaStreamTrack track) {
        tracks.add(track);
    }

    /**
     * Callbacks here run at once on the caller's thread, while the real ones come later on
     * WebRTC's signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        connectWhenDescribed();
    }

    /**
     * Any description is taken in any order here, while the real connection fails a set that
     * breaks the offer and answer order.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        connectWhenDescribed();
    }

    public void close() {
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\n");
        for (MediaStreamTrack track : tracks) {
            sdp.append("m=").append(track.kind).append(' ').append(track.id).append('\n');
        }
        return sdp.toString();
    }

    private void connectWhenDescribed() {
        if (localDescription == null || remoteDescription == null) {
            return;
        }
        MediaStream remote = new MediaStream();
        for (String line : remoteDescription.description.split("\n")) {
            if (line.startsWith("m=video ")) {
                remote.videoTracks.add(new VideoTrack(line.substring("m=video ".length())));
            }
        }
        observer.onAddStream(remote);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
}
