package com.ucar.vehiclesdk;

import android.util.Log;
import android.view.Surface;

/**
 * Stand-in for the vehicle SDK that links the head unit to a phone. The real SDK is served by no
 * registry and drives a device link, which is not rebuilt here: with no phone, each request is
 * only logged under TAG, and startCast runs its callback as if the first frame had shown.
 */
public class UCarAdapter {
    private static final String TAG = "UCarAdapter";

    private static final UCarAdapter INSTANCE = new UCarAdapter();

    public static UCarAdapter getInstance() {
        return INSTANCE;
    }

    public void allowGainAudioFocus() {
        Log.i(TAG, "allowGainAudioFocus");
    }

    public void resumeApp(String deviceId, int appId) {
        Log.i(TAG, "resumeApp, deviceId:" + deviceId + ",appId:" + appId);
    }

    public void pauseApp(String deviceId, int appId) {
        Log.i(TAG, "pauseApp, deviceId:" + deviceId + ",appId:" + appId);
    }

    /**
     * onFirstFrame runs when the cast shows its first frame.
     */
    public void startCast(Surface surface, int width, int height, Runnable onFirstFrame) {
        Log.i(TAG, "startCast, width:" + width + ",height:" + height);
        onFirstFrame.run();
    }

    public void pauseCast() {
        Log.i(TAG, "pauseCast");
    }
}
