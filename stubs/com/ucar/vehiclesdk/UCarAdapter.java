package com.ucar.vehiclesdk;

import android.util.Log;
import android.view.Surface;

import java.util.List;

/**
 * Stand-in for the vehicle SDK that links the head unit to a phone. The real SDK is served by no
 * registry and drives a device link, which is not rebuilt here: with no phone, each request is
 * only logged under TAG, and startCast runs its callback as if the first frame had shown. The
 * phone's events reach the one listener that is set; the stand-in makes up none of them.
 */
public class UCarAdapter {
    private static final String TAG = "UCarAdapter";

    private static final UCarAdapter INSTANCE = new UCarAdapter();

    private UCarListener mListener;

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

    public void acceptCall() {
        Log.i(TAG, "acceptCall");
    }

    public void endCall() {
        Log.i(TAG, "endCall");
    }

    /**
     * The listener that gets the phone's events; null removes it.
     */
    public void setListener(UCarListener listener) {
        mListener = listener;
    }

    public UCarListener getListener() {
        return mListener;
    }

    /**
     * The phone's events.
     */
    public interface UCarListener {
        /**
         * The pin code to enter on the phone, and the head unit's name.
         */
        void onPinCode(String pinCode, String deviceName);

        /**
         * The phone connected, or its app list changed.
         */
        void onAppListChanged(String deviceId, String productName, List<UCarCommon.AppInfo> apps);

        void onCallStateChanged(UCarCommon.CallInfo callInfo);

        void onNavigation(UCarCommon.POIAddress address);

        /**
         * The phone closed the app that is cast.
         */
        void onCastAppClosed();
    }
}
