package org.webrtc;

/**
 * Stand-in for the WebRTC camera capturer (not served here): the camera device is not rebuilt; it
 * keeps which camera is in use, the capture format and whether it is capturing.
 */
public class CameraVideoCapturer {

    public boolean frontFacing = true;
    public boolean capturing;
    public int width;
    public int height;
    public int framerate;

    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
    }

    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    public void stopCapture() {
        capturing = false;
    }

    /**
     * This takes no switch handler and flips at once, while the real switchCamera reports back
     * through one.
     */
    public void switchCamera() {
        frontFacing = !frontFacing;
    }
}
