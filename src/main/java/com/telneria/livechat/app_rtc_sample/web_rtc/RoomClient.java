/*
 * A RoomClient is built for each call screen, and connect() then opens the socket. onOpen joins
 * the room, and the rest is message traffic. sendDescription and hangUp write to the socket.
 * onMessage reads on the socket's thread and hands each parsed message to Events through a
 * main-thread Handler. sendMessage is the one place that builds outgoing JSON.
 */
package com.telneria.livechat.app_rtc_sample.web_rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telneria.livechat.R;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SessionDescription;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Signalling with the room server over a secure WebSocket. Messages are JSON objects with a "type":
 * "join" (with the "room") is answered by "joined", whose "initiator" is true for the second user
 * in the room; "offer" and "answer" carry an "sdp" to the other user; "bye" ends the call.
 * Events reach the listener on the main thread.
 */
public class RoomClient extends WebSocketClient {

    public interface Events {
        void onJoined(boolean initiator);

        void onRemoteDescription(SessionDescription sdp);

        void onPeerLeft();
    }

    private static final String TAG = "RoomClient";
    private final String room;
    private final Events events;
    /**
     * Bound to the main looper so that listener calls can touch views.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public RoomClient(Context context, String room, Events events) throws GeneralSecurityException, IOException {
        super(URI.create(context.getString(R.string.room_server_url)));
        this.room = room;
        this.events = events;
        // The certificate must be installed before the next line reads SSLContext.getDefault(). In
        // the other order, the socket would use whatever context was the default before.
        Certification.setCertificates(context);
        setSocketFactory(SSLContext.getDefault().getSocketFactory());
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        // The room id goes out as soon as the socket is open. The server's joined reply then
        // decides who makes the offer.
        sendMessage("type", "join", "room", room);
    }

    public void sendDescription(SessionDescription sdp) {
        // The SDP type's canonical form, offer or answer, serves as the message type, and
        // onMessage turns it back with fromCanonicalForm.
        sendMessage("type", sdp.type.canonicalForm(), "sdp", sdp.description);
    }

    public void hangUp() {
        // bye is sent only over an open socket. close runs either way.
        if (isOpen()) {
            sendMessage("type", "bye");
        }
        close();
    }

    @Override
    public void onMessage(String text) {
        // Parsing also happens on the main thread, inside the posted task.
        main.post(() -> {
            try {
                JSONObject json = new JSONObject(text);
                String type = json.getString("type");
                if (type.equals("joined")) {
                    events.onJoined(json.getBoolean("initiator"));
                } else if (type.equals("bye")) {
                    events.onPeerLeft();
                } else {
                    events.onRemoteDescription(new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type), json.getString("sdp")));
                }
            } catch (JSONException e) {
                Log.e(TAG, "bad message " + text, e);
            }
        });
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Log.d(TAG, "closed: " + reason);
    }

    @Override
    public void onError(Exception e) {
        Log.e(TAG, "room server error", e);
    }

    /**
     * Arguments come as key, value pairs, e.g. ("type", "bye") gives {"type":"bye"}. An odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private void sendMessage(String... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            send(json.toString());
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
