/*
 * Reuses the whole VideoCallWaitActivity flow and changes only its answer to isVideoCall.
 */
package com.telneria.livechat.app_rtc_sample.call;

/**
 * The wait screen for audio-only calls: audio callers wait on their own list, and the call screen
 * opens with the camera and video off.
 */
public class AudioCallWaitActivity extends VideoCallWaitActivity {

    @Override
    protected boolean isVideoCall() {
        return false;
    }
}
