package org.appspot.apprtc;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the call room server (not to be had here): a secure WebSocket server on this
 * machine, with the key of the certificate the app ships in res/raw/room_server.cer. It pairs the
 * two clients of a room: "join" with a "room" is answered by "joined", whose "initiator" is true
 * for the second client; every other message goes to the other client of the room, and a client
 * that leaves is followed by a "bye" to the other.
 */
public class RoomServer extends WebSocketServer {

    private static final char[] KEY_PASSWORD = "roomserver".toCharArray();
    public final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, List<WebSocket>> rooms = new HashMap<>();

    public RoomServer(int port) throws Exception {
        super(new InetSocketAddress("localhost", port));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/room_server.p12")) {
            keys.load(in, KEY_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket client, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket client, String message) {
        synchronized (rooms) {
            try {
                JSONObject json = new JSONObject(message);
                if (json.getString("type").equals("join")) {
                    List<WebSocket> room = rooms.computeIfAbsent(json.getString("room"), name -> new ArrayList<>());
                    room.add(client);
                    client.setAttachment(room);
                    client.send(new JSONObject().put("type", "joined").put("initiator", room.size() > 1).toString());
                } else {
                    sendToOthers(client, message);
                }
            } catch (JSONException e) {
                client.close(1003, "not a room message");
            }
        }
    }

    @Override
    public void onClose(WebSocket client, int code, String reason, boolean remote) {
        synchronized (rooms) {
            List<WebSocket> room = client.getAttachment();
            if (room != null && room.remove(client)) {
                sendToOthers(client, "{\"type\":\"bye\"}");
                rooms.values().removeIf(other -> other == room);
            }
        }
    }

    @Override
    public void onError(WebSocket client, Exception e) {
        e.printStackTrace();
    }

    private void sendToOthers(WebSocket client, String message) {
        List<WebSocket> room = client.getAttachment();
        if (room == null) {
            return;
        }
        for (WebSocket other : room) {
            if (other != client && other.isOpen()) {
                other.send(message);
            }
        }
    }
}
