/*
 * Call-screen actions: hang up, switch camera, toggle the mic and change the capture format.
 */
package com.telneria.livechat.app_rtc_sample.call;

public interface OnCallEvents {
    void onCallHangUp();
    void onCameraSwitch();
    boolean onToggleMic();
    void onCaptureFormatChange(int width, int height, int framerate);
}
