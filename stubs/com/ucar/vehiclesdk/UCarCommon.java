/*
 * Plain value holders whose fields are final, each set once in its constructor and read back
 * through getters: a point with its coordinate system, a named place whose point may be null, a
 * call's app id, state, name, number and connected time, and an app's id, name and icon.
 */
package com.ucar.vehiclesdk;

import android.graphics.Bitmap;

/**
 * Stand-in for the vehicle SDK's shared types: the places and calls that the phone reports.
 */
public class UCarCommon {

    public enum CoordinateType {
        WGS84, GCJ02, BD09
    }

    public static class POIDetailInfo {
        private final CoordinateType mType;
        private final double mLatitude;
        private final double mLongitude;

        public POIDetailInfo(CoordinateType type, double latitude, double longitude) {
            mType = type;
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public CoordinateType getType() {
            return mType;
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }
    }

    public static class POIAddress {
        private final String mName;
        private final POIDetailInfo mDetailInfo;

        /**
         * detailInfo is null when only the name is known.
         */
        public POIAddress(String name, POIDetailInfo detailInfo) {
            mName = name;
            mDetailInfo = detailInfo;
        }

        public String getName() {
            return mName;
        }

        public POIDetailInfo getDetailInfo() {
            return mDetailInfo;
        }
    }

    public enum CallState {
        UNKNOWN_STATE, IDLE, INCOMING, DIALING, ALERTING, ACTIVE, HOLDING
    }

    public static class CallInfo {
        private final int mInCallAppId;
        private final CallState mCallState;
        private final String mName;
        private final String mNumber;
        private final int mConnectedTime;

        /**
         * connectedTime is in seconds.
         */
        public CallInfo(int inCallAppId, CallState callState, String name, String number, int connectedTime) {
            mInCallAppId = inCallAppId;
            mCallState = callState;
            mName = name;
            mNumber = number;
            mConnectedTime = connectedTime;
        }

        public int getInCallAppId() {
            return mInCallAppId;
        }

        public CallState getCallState() {
            return mCallState;
        }

        public String getName() {
            return mName;
        }

        public String getNumber() {
            return mNumber;
        }

        public int getConnectedTime() {
            return mConnectedTime;
        }
    }

    /**
     * One app of the phone; icon may be null.
     */
    public static class AppInfo {
        private final int mId;
        private final String mName;
        private final Bitmap mIcon;

        public AppInfo(int id, String name, Bitmap icon) {
            mId = id;
            mName = name;
            mIcon = icon;
        }

        public int getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public Bitmap getIcon() {
            return mIcon;
        }
    }
}
