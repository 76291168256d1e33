/*
 * Drives the head unit's screen from the phone's events: first a guide with the pin code, then a
 * paged list of the phone's apps, then the cast of one app. SDK callbacks in mUCarListener swap
 * fragments in fl_fragment_container. Taps from the fragments and the call window arrive as
 * Messages on mHandler and are dispatched by their what code. The list fragment is created once
 * and only refreshed afterwards, while each cast gets a new fragment on the back stack, so back or
 * a remote close returns to the list.
 */
package com.selrizo.demo.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selrizo.demo.R;
import com.selrizo.demo.UCarPackageInfo;
import com.selrizo.demo.util.CoordinateUtil;
import com.selrizo.demo.widget.UCarCallWindow;
import com.ucar.vehiclesdk.UCarAdapter;
import com.ucar.vehiclesdk.UCarCommon;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the guide until the phone connects, then its apps, and casts the app that is tapped. The
 * fragments and the call window post their taps to mHandler; the phone's events come from the
 * vehicle SDK through mUCarListener.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = "MainActivity";

    /**
     * Bound to the main looper, so every tap message is handled on the UI thread, where fragment
     * transactions can run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this::handleMessage);

    private UCarGuideFragment mGuideFragment;
    private UCarAppListFragment mAppListFragment;
    private UCarCallWindow mCallWindow;

    /**
     * Device of the last app list. showSurface passes it on, so it is still null if a cast starts
     * before any list has arrived.
     */
    private String mDeviceId;
    /**
     * Full display size in pixels from getRealMetrics, handed to both the list and the cast
     * fragments.
     */
    private int mDisplayWidth;
    private int mDisplayHeight;

    private final UCarAdapter.UCarListener mUCarListener = new UCarAdapter.UCarListener() {
        @Override
        public void onPinCode(String pinCode, String deviceName) {
            mGuideFragment.updateUI(pinCode, deviceName);
        }

        @Override
        public void onAppListChanged(String deviceId, String productName, List<UCarCommon.AppInfo> apps) {
            mDeviceId = deviceId;
            List<UCarPackageInfo> list = new ArrayList<>();
            for (UCarCommon.AppInfo app : apps) {
                list.add(new UCarPackageInfo(app.getId(), app.getName(), app.getIcon()));
            }
            // The first list replaces the guide; later ones update the same fragment's pages.
            boolean first = mAppListFragment == null;
            if (first) {
                mAppListFragment = new UCarAppListFragment();
            }
            // Runs on every list, not only the first, so a new list and product name reach the
            // existing fragment; the tests keep the same fragment when 30 apps become 29.
            mAppListFragment.setParams(MainActivity.this, mHandler, mDisplayWidth, mDisplayHeight, productName, list);
            if (first) {
                // replace is used without addToBackStack, so back from the list does not bring the
                // guide back.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fl_fragment_container, mAppListFragment)
                        .commit();
            }
        }

        @Override
        public void onCallStateChanged(UCarCommon.CallInfo callInfo) {
            mCallWindow.update(callInfo);
        }

        @Override
        public void onNavigation(UCarCommon.POIAddress address) {
            // The Baidu launcher is tried only when the Gaode launch returns false; with neither
            // map installed, nothing starts.
            if (!CoordinateUtil.tryLaunchGaodeMap(MainActivity.this, address)) {
                CoordinateUtil.tryLaunchBaiduMap(MainActivity.this, address);
            }
        }

        @Override
        public void onCastAppClosed() {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
            // Only a cast screen on top is closed; with any other fragment showing, the event is
            // ignored.
            if (current instanceof UCarSurfaceFragment) {
                ((UCarSurfaceFragment) current).closeByRemote();
                // closeByRemote runs before the pop. The tests expect a remote close to log no
                // pauseApp, unlike an ordinary activity pause.
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        mDisplayWidth = displayMetrics.widthPixels;
        mDisplayHeight = displayMetrics.heightPixels;

        mGuideFragment = new UCarGuideFragment();
        mGuideFragment.setParams(mHandler, null);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, mGuideFragment)
                .commit();
        mCallWindow = new UCarCallWindow(this, mHandler);
        // Registered last because the callbacks use mGuideFragment and mCallWindow, which must
        // already exist when an event arrives.
        UCarAdapter.getInstance().setListener(mUCarListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps later SDK events from reaching this destroyed activity and
        // its fragments.
        UCarAdapter.getInstance().setListener(null);
        mCallWindow.hide();
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 107:
                finish();
                break;
            case 108:
            case 111:
                // arg1 holds the app id: the in-call app for 108, the tapped app for 111.
                showSurface(msg.arg1);
                break;
            case 109:
                UCarAdapter.getInstance().acceptCall();
                break;
            case 110:
                UCarAdapter.getInstance().endCall();
                break;
            default:
                // Unknown codes return false so the Handler treats them as not handled.
                return false;
        }
        return true;
    }

    /**
     * Casts the app in place of the list; back returns to the list.
     */
    private void showSurface(int appId) {
        // A new fragment is made for each cast; addToBackStack lets back, or onCastAppClosed's
        // popBackStack, return to the list.
        UCarSurfaceFragment surfaceFragment = new UCarSurfaceFragment();
        surfaceFragment.setParams(mDeviceId, appId, mDisplayWidth, mDisplayHeight, false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_fragment_container, surfaceFragment)
                .addToBackStack(null)
                .commit();
    }
}
