/*
 * onCreate builds the peer connection with its local tracks, then connects a RoomClient. From
 * there callbacks drive the call: RoomClient events trigger the offer, the answer and the hang-up,
 * and SdpObserver callbacks send each new local description to the room. PeerConnection.Observer
 * callbacks render the remote video and record whether the peers connected. The OnCallEvents
 * methods serve the buttons. Every way out (the hang-up button, the back key or the peer leaving)
 * goes through onCallHangUp, which sets the result before finishing.
 */
package com.telneria.livechat.app_rtc_sample.call;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.telneria.livechat.R;
import com.telneria.livechat.app_rtc_sample.web_rtc.RoomClient;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The call room named by the ROOMID extra. The first user in the room waits; the second one's
 * arrival starts the offer and the answer. The result tells the wait screen whether the call
 * connected: CONNECTED_FLAG once the peers had connected, else ERROR_FLAG.
 */
public class VideoCallActivity extends AppCompatActivity implements OnCallEvents, RoomClient.Events,
        SdpObserver, PeerConnection.Observer {

    /**
     * Extra keys read by this screen. A caller opens it with the room id and, for an audio-only
     * call, with VIDEO_CALL set to false.
     */
    public static final String EXTRA_ROOMID = "org.appspot.apprtc.ROOMID";
    public static final String EXTRA_VIDEO_CALL = "org.appspot.apprtc.VIDEO_CALL";
    private static final int CONNECTED_FLAG = 112;
    private static final int ERROR_FLAG = -112;
    private static final String TAG = "VideoCallActivity";

    private RoomClient roomClient;
    private PeerConnection peerConnection;
    private CameraVideoCapturer capturer;
    private AudioTrack audioTrack;
    private SurfaceViewRenderer remoteRenderer;
    private View micButton;
    /**
     * Starts true, so the first toggle mutes.
     */
    private boolean micEnabled = true;
    /**
     * Set once ICE reports CONNECTED and never cleared, so a call that connected and then dropped
     * still ends with CONNECTED_FLAG.
     */
    private boolean connected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        remoteRenderer = findViewById(R.id.remote_video);
        micButton = findViewById(R.id.button_call_toggle_mic);
        findViewById(R.id.button_call_disconnect).setOnClickListener(v -> onCallHangUp());
        findViewById(R.id.button_call_switch_camera).setOnClickListener(v -> onCameraSwitch());
        // The button is fully opaque while the mic is on and at 0.3 while it is muted.
        micButton.setOnClickListener(v -> micButton.setAlpha(onToggleMic() ? 1.0f : 0.3f));
        Spinner formats = findViewById(R.id.capture_format);
        formats.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each entry reads width x height @ frame rate, such as 1280x720@30.
                String[] format = parent.getItemAtPosition(position).toString().split("[x@]");
                onCaptureFormatChange(Integer.parseInt(format[0]), Integer.parseInt(format[1]),
                        Integer.parseInt(format[2]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        PeerConnectionFactory factory = new PeerConnectionFactory();
        peerConnection = factory.createPeerConnection(this);
        audioTrack = factory.createAudioTrack("ARDAMSa0");
        // The audio track is added for every call. Video is added only for video calls.
        peerConnection.addTrack(audioTrack);
        // Without the extra, the screen is a video call.
        if (getIntent().getBooleanExtra(EXTRA_VIDEO_CALL, true)) {
            capturer = new CameraVideoCapturer();
            // Capture starts at 1280x720 and 30 frames a second until a format is picked.
            capturer.startCapture(1280, 720, 30);
            VideoTrack localVideo = factory.createVideoTrack("ARDAMSv0");
            localVideo.addSink(findViewById(R.id.local_video));
            peerConnection.addTrack(localVideo);
        } else {
            // Audio-only calls have no capturer, which the later capturer null checks rely on, and
            // they hide the controls that would need one.
            formats.setVisibility(View.GONE);
            findViewById(R.id.button_call_switch_camera).setVisibility(View.GONE);
        }

        // A failure to build the client, such as the certificate setup throwing, is only logged.
        // The screen stays open with roomClient null, no call starts, and a hang-up then just
        // closes the local side.
        try {
            roomClient = new RoomClient(this, getIntent().getStringExtra(EXTRA_ROOMID), this);
            roomClient.connect();
        } catch (Exception e) {
            Log.e(TAG, "cannot reach the room server", e);
        }
    }

    @Override
    public void onJoined(boolean initiator) {
        // Only the initiator, the later arrival, makes the offer. The other side waits for that
        // offer in onRemoteDescription.
        if (initiator) {
            peerConnection.createOffer(this);
        }
    }

    @Override
    public void onRemoteDescription(SessionDescription sdp) {
        peerConnection.setRemoteDescription(this, sdp);
        // An incoming offer is answered. An incoming answer only completes the exchange.
        if (sdp.type == SessionDescription.Type.OFFER) {
            peerConnection.createAnswer(this);
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        // Both the offer and the answer arrive here. roomClient cannot be null at this point,
        // because offers and answers are only created from its events.
        peerConnection.setLocalDescription(this, sdp);
        roomClient.sendDescription(sdp);
    }

    @Override
    public void onSetSuccess() {
    }

    @Override
    public void onCreateFailure(String error) {
        Log.e(TAG, "session description: " + error);
    }

    @Override
    public void onAddStream(MediaStream stream) {
        // Only the first video track is rendered. An audio-only stream renders nothing.
        if (!stream.videoTracks.isEmpty()) {
            stream.videoTracks.get(0).addSink(remoteRenderer);
        }
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        Log.d(TAG, "connection " + state);
        if (state == PeerConnection.IceConnectionState.CONNECTED) {
            connected = true;
        }
    }

    @Override
    public void onPeerLeft() {
        onCallHangUp();
    }

    @Override
    public void onBackPressed() {
        onCallHangUp();
    }

    @Override
    public void onCallHangUp() {
        // Makes repeat calls harmless: the button, the back key and the peer's bye can each arrive
        // after the screen is already ending.
        if (isFinishing()) {
            return;
        }
        if (roomClient != null) {
            // Runs first, so bye goes out while the socket is still open and the peer ends its own
            // screen through onPeerLeft.
            roomClient.hangUp();
        }
        peerConnection.close();
        if (capturer != null) {
            capturer.stopCapture();
        }
        // The result is set before finish so that the wait screen receives it.
        setResult(connected ? CONNECTED_FLAG : ERROR_FLAG);
        finish();
    }

    @Override
    public void onCameraSwitch() {
        if (capturer != null) {
            capturer.switchCamera();
        }
    }

    @Override
    public boolean onToggleMic() {
        // Flips the state, applies it to the local audio track and returns the new state, where
        // true means the mic is on.
        micEnabled = !micEnabled;
        audioTrack.setEnabled(micEnabled);
        return micEnabled;
    }

    @Override
    public void onCaptureFormatChange(int width, int height, int framerate) {
        if (capturer != null) {
            capturer.changeCaptureFormat(width, height, framerate);
        }
    }
}
