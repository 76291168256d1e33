/*
 * Drives MainActivity end to end under Robolectric, calling the registered SDK listener as if it
 * were the phone and checking screens, the call window and the SDK's log. setUp builds the
 * activity through resume and takes the listener that onCreate registered. Helpers flush the main
 * looper so posted tap messages and fragment commits run before any assertion. SDK requests are
 * checked with sdkLogged, which scans log lines under the adapter's tag for an exact message, so
 * tests clear the log first to see only new requests.
 */
package com.selrizo.demo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.selrizo.demo.R;
import com.ucar.vehiclesdk.UCarAdapter;
import com.ucar.vehiclesdk.UCarCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private UCarAdapter.UCarListener mPhone;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Not null only because onCreate registers the listener; calling mPhone is how each test
        // plays the phone.
        mPhone = UCarAdapter.getInstance().getListener();
    }

    private static void idle() {
        // Runs everything queued on the main looper, including handler messages from taps and
        // committed fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container);
    }

    private void connect(int count) {
        List<UCarCommon.AppInfo> apps = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Ids equal list positions, so tapping position n casts app n; every icon is null.
            apps.add(new UCarCommon.AppInfo(i, "App " + i, null));
        }
        mPhone.onAppListChanged("device-1", "Phone", apps);
        idle();
    }

    private static boolean sdkLogged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UCarAdapter")) {
            // The match is exact, so expected strings must copy the adapter's format, separators
            // included.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private List<RecyclerView> pages() {
        List<RecyclerView> pages = new ArrayList<>();
        for (Fragment page : current().getChildFragmentManager().getFragments()) {
            pages.add(page.requireView().findViewById(R.id.rv_app_list_page));
        }
        return pages;
    }

    private static String cellName(RecyclerView page, int position) {
        // findViewHolderForAdapterPosition gives null for a cell that is not laid out, so only
        // laid-out positions can be read.
        View cell = page.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) cell.findViewById(R.id.tv_app_name)).getText().toString();
    }

    private View callWindow() {
        // The call window is added to the window manager rather than the activity's tree, so it is
        // looked up among the shadow's views by its container id. A null result means the window
        // is not shown.
        ShadowWindowManagerImpl windowManager = Shadow.extract(mActivity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windowManager.getViews()) {
            if (view.getId() == R.id.cv_call_container) {
                return view;
            }
        }
        return null;
    }

    private UCarSurfaceFragment openApp(int position) {
        RecyclerView page = pages().get(0);
        // Taps a cell on the first page, so the position must be below 24; the cast fragment
        // becomes current once the looper runs the tap message.
        page.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
        return (UCarSurfaceFragment) current();
    }

    @Test
    public void startShowsGuideAndExitFinishes() {
        TextView version = mActivity.findViewById(R.id.tv_sdk_version);
        assertTrue(version.getText().toString().startsWith("v1.5.1"));

        mActivity.findViewById(R.id.tv_exit).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pinEventShowsPinCodeAndDeviceName() {
        mPhone.onPinCode("4821", "Head unit");
        assertEquals("4821", ((TextView) mActivity.findViewById(R.id.upc_pin_code)).getText().toString());
        assertEquals("Head unit", ((TextView) mActivity.findViewById(R.id.tv_device_name)).getText().toString());
    }

    @Test
    public void appListShowsPagesUpdatesAndOpensApp() {
        // 30 apps at 24 per page give 2 pages holding 24 and 6 apps. App 29 sits at index 5 on the
        // second page, since 29 − 24 = 5.
        connect(30);
        Fragment list = current();
        assertTrue(list instanceof UCarAppListFragment);
        assertEquals("Phone", ((TextView) mActivity.findViewById(R.id.tv_remote_apps)).getText().toString());
        ViewPager2 pager = mActivity.findViewById(R.id.vp_app_list);
        assertEquals(2, pager.getAdapter().getItemCount());
        List<RecyclerView> pages = pages();
        assertEquals(24, pages.get(0).getAdapter().getItemCount());
        assertEquals(6, pages.get(1).getAdapter().getItemCount());
        assertEquals("App 0", cellName(pages.get(0), 0));
        assertEquals("App 29", cellName(pages.get(1), 5));

        // With 29 apps the same fragment stays, and 5 apps remain on the second page.
        connect(29);
        assertSame(list, current());
        assertEquals(5, pages().get(1).getAdapter().getItemCount());

        ShadowLog.clear();
        assertTrue(openApp(3) instanceof UCarSurfaceFragment);
        // Position 3 carries app id 3, and the request includes the device id from the list.
        assertTrue(sdkLogged("resumeApp, deviceId:device-1,appId:3"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h720dp-land-mdpi")
    public void landscapeCellsFillThePageHeight() {
        connect(24);
        RecyclerView page = pages().get(0);
        View lastCell = page.findViewHolderForAdapterPosition(23).itemView;
        // On this 720 dp high mdpi landscape screen the page is 672 px tall. Six rows of 112 px
        // fill it, and the last of the 24 cells ends at the page bottom.
        assertEquals(672, page.getHeight());
        assertEquals(page.getHeight(), lastCell.getHeight() * 6);
        assertEquals(page.getHeight(), lastCell.getBottom());
    }

    @Test
    public void castStartsOnValidSurfaceAndPausesUnlessPhoneClosedIt() {
        connect(3);
        UCarSurfaceFragment fragment = openApp(1);
        SurfaceView surfaceView = mActivity.findViewById(R.id.surface_view);
        SurfaceHolder.Callback callback = shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks().iterator().next();
        Surface surface = new Surface(new SurfaceTexture(0));
        // Only getSurface answers. Every other method gets null, which would throw
        // NullPointerException for any method with a primitive result.
        SurfaceHolder validHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);

        ShadowLog.clear();
        // A holder with a real surface starts the cast at the given size. The first-frame callback
        // then hides the splash within the 500 ms the looper is run.
        callback.surfaceChanged(validHolder, 0, 320, 470);
        assertTrue(sdkLogged("startCast, width:320,height:470"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.GONE, mActivity.findViewById(R.id.fl_splash_container).getVisibility());

        // A new size after the view exists resizes the container and the cast.
        fragment.setParams("device-1", 1, 640, 360, false);
        // The view already exists, so the new width reaches the surface view's layout params at
        // once.
        assertEquals(640, surfaceView.getLayoutParams().width);
        callback.surfaceChanged(validHolder, 0, 640, 360);
        assertTrue(sdkLogged("startCast, width:640,height:360"));

        // With the view's own fake holder instead of one that yields a Surface, the fragment
        // pauses the cast rather than starting it.
        callback.surfaceChanged(shadowOf(surfaceView).getFakeSurfaceHolder(), 0, 320, 470);
        assertTrue(sdkLogged("pauseCast"));

        mController.pause();
        // Pausing the activity pauses the phone app, using the cast's device and app id.
        assertTrue(sdkLogged("pauseApp, deviceId:device-1,appId:1"));
        mController.resume();

        ShadowLog.clear();
        mPhone.onCastAppClosed();
        idle();
        // After a remote close, the leaving fragment sends no pauseApp, and the pop shows the list
        // again.
        assertFalse(sdkLogged("pauseApp, deviceId:device-1,appId:1"));
        assertTrue(current() instanceof UCarAppListFragment);
    }

    @Test
    public void callWindowFollowsCallStateAndSendsTaps() {
        connect(3);
        // An incoming call for in-call app 2: the window joins name and number with a space and
        // shows the accept button.
        mPhone.onCallStateChanged(new UCarCommon.CallInfo(2, UCarCommon.CallState.INCOMING, "Alice", "5550100", 0));
        View window = callWindow();
        assertEquals("Alice 5550100", ((TextView) window.findViewById(R.id.tv_call_user_info)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.ib_call_accept).getVisibility());

        ShadowLog.clear();
        window.findViewById(R.id.ib_call_accept).performClick();
        window.findViewById(R.id.ib_call_end).performClick();
        // Both taps are posted as messages, so nothing reaches the SDK until the looper runs.
        idle();
        assertTrue(sdkLogged("acceptCall"));
        assertTrue(sdkLogged("endCall"));

        mPhone.onCallStateChanged(new UCarCommon.CallInfo(2, UCarCommon.CallState.ACTIVE, "Alice", "5550100", 65));
        // 65 seconds connected shows as 01:05, with minutes and seconds two digits each; an active
        // call hides the accept button.
        assertEquals("01:05", ((TextView) window.findViewById(R.id.tv_call_state_desc)).getText().toString());
        assertEquals(View.GONE, window.findViewById(R.id.ib_call_accept).getVisibility());

        window.performClick();
        idle();
        // Tapping the window casts the in-call app, id 2 from CallInfo, not an app chosen by list
        // position.
        assertTrue(current() instanceof UCarSurfaceFragment);
        assertTrue(sdkLogged("resumeApp, deviceId:device-1,appId:2"));

        mPhone.onCallStateChanged(new UCarCommon.CallInfo(2, UCarCommon.CallState.IDLE, null, null, 0));
        // An IDLE call removes the window from the window manager.
        assertNull(callWindow());
    }

    @Test
    public void navigationGoesToAnInstalledMapApp() {
        UCarCommon.POIAddress address = new UCarCommon.POIAddress("Tiananmen",
                new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.BD09, 39.915, 116.404));
        mPhone.onNavigation(address);
        // No map app is installed, so neither launcher starts anything.
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        shadowOf(mActivity.getPackageManager()).installPackage(gaode);
        // Only Gaode's package is installed, so its navi intent is the one started.
        mPhone.onNavigation(address);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", intent.getPackage());
        assertEquals("navi", intent.getData().getHost());
    }
}
