/*
 * Checks the URIs that CoordinateUtil sends to the two map apps for each kind of address, using
 * Robolectric's package manager and its record of started activities. Each launcher returns false
 * and starts nothing until its package is installed. install adds the package, and nextMapIntent
 * pops the recorded intent and checks the parts every launch shares.
 */
package com.selrizo.demo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.ucar.vehiclesdk.UCarCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoordinateUtilTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the package visible to the package manager, so the launcher's installed check
        // finds it.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private Intent nextMapIntent(String packageName) {
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(packageName, intent.getPackage());
        // Every launch must carry FLAG_ACTIVITY_NEW_TASK; here activities are started from the
        // Application rather than from an Activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return intent;
    }

    @Test
    public void gaodeGetsNaviWithBd09ConvertedOrPoiSearch() {
        UCarCommon.POIAddress bd09 = new UCarCommon.POIAddress("Tiananmen",
                new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.BD09, 39.915, 116.404));
        assertFalse(CoordinateUtil.tryLaunchGaodeMap(mApp, bd09));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        install("com.autonavi.minimap");
        assertTrue(CoordinateUtil.tryLaunchGaodeMap(mApp, bd09));
        Uri navi = nextMapIntent("com.autonavi.minimap").getData();
        assertEquals("androidamap", navi.getScheme());
        assertEquals("navi", navi.getHost());
        assertEquals("0", navi.getQueryParameter("dev"));
        // BD09 input is converted before it reaches Gaode: 39.915, 116.404 must come out as these
        // values within 1e-9, with dev set to 0.
        assertEquals(39.90865673957631, Double.parseDouble(navi.getQueryParameter("lat")), 1e-9);
        assertEquals(116.39762729119315, Double.parseDouble(navi.getQueryParameter("lon")), 1e-9);
        assertEquals("Tiananmen", navi.getQueryParameter("keywords"));

        assertTrue(CoordinateUtil.tryLaunchGaodeMap(mApp, new UCarCommon.POIAddress(null,
                new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.WGS84, 31.2, 121.5))));
        Uri wgs84 = nextMapIntent("com.autonavi.minimap").getData();
        // WGS84 input passes through unchanged with dev 1, and a null name leaves keywords out.
        assertEquals("1", wgs84.getQueryParameter("dev"));
        assertEquals("31.2", wgs84.getQueryParameter("lat"));
        assertEquals("121.5", wgs84.getQueryParameter("lon"));
        assertNull(wgs84.getQueryParameter("keywords"));

        // With no detail info, the launch is a POI keyword search instead of navi.
        assertTrue(CoordinateUtil.tryLaunchGaodeMap(mApp, new UCarCommon.POIAddress("Bund", null)));
        assertEquals("androidamap://poi?sourceApplication=amap&keywords=Bund",
                nextMapIntent("com.autonavi.minimap").getDataString());
    }

    @Test
    public void baiduGetsDirectionWithCoordTypeOrPlaceSearch() {
        UCarCommon.POIAddress gcj02 = new UCarCommon.POIAddress("Bund",
                new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.GCJ02, 31.2, 121.5));
        assertFalse(CoordinateUtil.tryLaunchBaiduMap(mApp, gcj02));
        assertNull(shadowOf(mApp).getNextStartedActivity());

        install("com.baidu.BaiduMap");
        assertTrue(CoordinateUtil.tryLaunchBaiduMap(mApp, gcj02));
        // A name puts name and latlng together in destination, split by a bar, and GCJ02 becomes
        // coord_type gcj02.
        assertEquals("baidumap://map/direction?destination=name:Bund|latlng:31.2,121.5"
                        + "&coord_type=gcj02&src=andr.baidu.openAPIdemo",
                nextMapIntent("com.baidu.BaiduMap").getDataString());

        assertTrue(CoordinateUtil.tryLaunchBaiduMap(mApp, new UCarCommon.POIAddress(null,
                new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.BD09, 39.915, 116.404))));
        // Without a name, destination is just lat,lon. BD09 is sent unconverted, labelled bd09ll.
        assertEquals("baidumap://map/direction?destination=39.915,116.404"
                        + "&coord_type=bd09ll&src=andr.baidu.openAPIdemo",
                nextMapIntent("com.baidu.BaiduMap").getDataString());

        assertTrue(CoordinateUtil.tryLaunchBaiduMap(mApp, new UCarCommon.POIAddress("Bund", null)));
        // With only a name, the launch is a place search using the name as the query.
        assertEquals("baidumap://map/place/search?query=Bund&src=andr.baidu.openAPIdemo",
                nextMapIntent("com.baidu.BaiduMap").getDataString());
    }
}
