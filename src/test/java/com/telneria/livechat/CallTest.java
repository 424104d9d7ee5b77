/*
 * Runs the call screen end to end under Robolectric against a RoomServer started on the port from
 * room_server_url. Two screens in one room must connect, obey the camera, mic and format controls,
 * and both end with 112 when one hangs up. A screen left alone must end with -112. Private state
 * is read with ReflectionHelpers.
 */
package com.telneria.livechat;

import android.content.Intent;
import android.widget.Spinner;

import com.telneria.livechat.app_rtc_sample.call.VideoCallActivity;

import org.appspot.apprtc.RoomServer;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;

import java.net.URI;

import static com.telneria.livechat.Support.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private static RoomServer server;

    /**
     * The field is static, so the server starts only before the first test and stays up for the
     * rest. The await holds each test until the server signals it has started.
     */
    @Before
    public void startRoomServer() throws Exception {
        if (server != null) {
            return;
        }
        server = new RoomServer(URI.create(RuntimeEnvironment.getApplication().getString(R.string.room_server_url)).getPort());
        server.start();
        server.started.await();
    }

    @AfterClass
    public static void stopRoomServer() throws Exception {
        // Stops the one shared server after all tests of the class.
        server.stop();
    }

    /**
     * Takes the screen through create, start and resume with only ROOMID set, so it runs as a
     * video call.
     */
    private static VideoCallActivity call(String room) {
        return Robolectric.buildActivity(VideoCallActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VideoCallActivity.class).putExtra("org.appspot.apprtc.ROOMID", room)).setup().get();
    }

    private static boolean connected(VideoCallActivity call) {
        // Reads the private connected flag, which turns true when ICE reports CONNECTED.
        return ReflectionHelpers.getField(call, "connected");
    }

    @Test
    public void twoCallScreensInOneRoomConnectAndHangingUpEndsBothWith112() throws Exception {
        VideoCallActivity first = call("room-1");
        // The second screen in room-1 is the initiator and sends the offer.
        VideoCallActivity second = call("room-1");
        waitUntil(() -> connected(first) && connected(second));

        CameraVideoCapturer camera = ReflectionHelpers.getField(first, "capturer");
        first.findViewById(R.id.button_call_switch_camera).performClick();
        // One switch must change which way the capturer faces.
        assertFalse(camera.frontFacing);
        first.findViewById(R.id.button_call_toggle_mic).performClick();
        assertFalse(((AudioTrack) ReflectionHelpers.getField(first, "audioTrack")).enabled());
        ((Spinner) first.findViewById(R.id.capture_format)).setSelection(2);
        waitUntil(() -> camera.width == 320 && camera.height == 240 && camera.framerate == 15);

        // Hanging up the first screen sends bye. The second screen ends through onPeerLeft and,
        // since it connected too, also reports 112.
        first.findViewById(R.id.button_call_disconnect).performClick();
        assertEquals(112, shadowOf(first).getResultCode());
        waitUntil(second::isFinishing);
        assertEquals(112, shadowOf(second).getResultCode());
    }

    @Test
    public void aCallScreenWhoseRoomGetsNoPeerReturnsMinus112() throws Exception {
        VideoCallActivity alone = call("room-2");
        // Half a second with no second user means no offer is made, so the flag stays false.
        Thread.sleep(500);
        // Hanging up must still finish the screen and report -112.
        alone.findViewById(R.id.button_call_disconnect).performClick();
        assertFalse(connected(alone));
        assertTrue(alone.isFinishing());
        assertEquals(-112, shadowOf(alone).getResultCode());
    }
}
