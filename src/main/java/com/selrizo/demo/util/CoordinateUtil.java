/*
 * Builds a deep-link URI for one of two map apps and opens it with ACTION_VIEW, once PackageUtil
 * shows the app is installed. When the address carries coordinates, a navigation link with
 * latitude, longitude and coordinate type is built; otherwise the link is a keyword search on the
 * address name. For the Gaode app, BD09 points are first converted by transformBD09ToGCJ02, while
 * the Baidu link passes the coordinate type along as a parameter. Each launch method returns false
 * when the app is missing or startActivity throws, and true once the request has been sent.
 */
package com.selrizo.demo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ucar.vehiclesdk.UCarCommon;

/**
 * 百度地图及高德地图坐标系转换工具
 */
public class CoordinateUtil {
    private static final String TAG = "CoordinateUtil";

    private static final String PACKAGE_NAME_BAIDU = "com.baidu.BaiduMap";
    private static final String PACKAGE_NAME_GAODE = "com.autonavi.minimap";

    // π * 3000 / 180
    private static final double x_PI = 52.35987755982988;

    /**
     * 百度地图坐标转为高德地图坐标
     *
     * @param bd_lon 百度坐标的经度
     * @param bd_lat 百度坐标的纬度
     */
    private static double[] transformBD09ToGCJ02(double bd_lon, double bd_lat) {
        // Subtracts fixed offsets from longitude and latitude, turns the point into polar form
        // (radius z, angle theta), nudges each with a small sin or cos term, and converts it back.
        // The result is {longitude, latitude} in that order.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_PI);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lng, gg_lat};
    }

    /**
     * 尝试跳转到高德地图
     *
     * @param context 调用者上下文
     * @param address 目标地址
     * @return 跳转结果. {@code true}: 成功发起跳转请求. {@code false}: 跳转请求失败
     */
    public static boolean tryLaunchGaodeMap(Context context, UCarCommon.POIAddress address) {
        if (!PackageUtil.isInstalled(context, PACKAGE_NAME_GAODE)) { //未安装高德地图
            return false;
        }
        StringBuilder mapMsg = new StringBuilder();
        UCarCommon.POIDetailInfo detailInfo = address.getDetailInfo();
        if (detailInfo != null) { //有poi的经纬度和CoordinateType, 可以精准匹配导航目标
            // This is read before the BD09 replacement below, so a converted BD09 point is sent
            // with dev=0.
            boolean isWGS84 = detailInfo.getType() == UCarCommon.CoordinateType.WGS84;
            if (detailInfo.getType() == UCarCommon.CoordinateType.BD09) {
                //若为百度坐标系, 则转换为火星坐标系进行跳转
                double[] gcj02 = transformBD09ToGCJ02(detailInfo.getLongitude(), detailInfo.getLatitude());
                // gcj02 holds {longitude, latitude}, so index 1 is passed before index 0 here.
                detailInfo = new UCarCommon.POIDetailInfo(UCarCommon.CoordinateType.GCJ02, gcj02[1], gcj02[0]);
            }
            mapMsg.append("androidamap://navi?sourceApplication=amap")//调用高德地图的包名
                    .append("&dev=").append(isWGS84 ? 1 : 0)//WGS84坐标为1, 其他为0
                    .append("&lat=").append(detailInfo.getLatitude())
                    .append("&lon=").append(detailInfo.getLongitude());
            // Uri.encode keeps spaces, '&' and non-ASCII characters in the name from breaking the
            // query string; an empty name adds no keywords parameter.
            if (!TextUtils.isEmpty(address.getName())) {
                mapMsg.append("&keywords=").append(Uri.encode(address.getName()));
            }
        } else { //只有地址名, 高德地图只能模糊匹配
            mapMsg.append("androidamap://poi?sourceApplication=amap")//调用高德地图的包名
                    .append("&keywords=").append(Uri.encode(address.getName()));//地址
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapMsg.toString()));
        intent.setPackage(PACKAGE_NAME_GAODE);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-Activity context such as an
        // application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any exception, such as ActivityNotFoundException when no activity in the package handles
        // the link, becomes a false result instead of propagating.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "start gaode map failed", e);
            return false;
        }
        return true;
    }


    /**
     * 尝试跳转到百度地图
     *
     * @param context 调用者上下文
     * @param address 目标地址
     * @return 跳转结果. {@code true}: 成功发起跳转请求. {@code false}: 跳转请求失败
     */
    public static boolean tryLaunchBaiduMap(Context context, UCarCommon.POIAddress address) {
        if (!PackageUtil.isInstalled(context, PACKAGE_NAME_BAIDU)) { //未安装百度地图
            return false;
        }
        UCarCommon.POIDetailInfo detailInfo = address.getDetailInfo();
        StringBuilder mapMsg = new StringBuilder();
        if (detailInfo == null) { //只有地址名, 百度只能模糊匹配
            mapMsg.append("baidumap://map/place/search?query=")
                    .append(Uri.encode(address.getName()));
        } else {
            // With a name the destination reads name:<encoded name>|latlng:<lat>,<lng>; without
            // one it is only <lat>,<lng>. For example, name "A" at latitude 1.5 and longitude 2.5
            // gives destination=name:A|latlng:1.5,2.5.
            mapMsg.append("baidumap://map/direction?destination=");
            if (!TextUtils.isEmpty(address.getName())) {
                mapMsg.append("name:").append(Uri.encode(address.getName()))
                        .append("|").append("latlng:");
            }
            mapMsg.append(detailInfo.getLatitude())
                    .append(",")
                    .append(detailInfo.getLongitude());
            //坐标
            if (detailInfo.getType() == UCarCommon.CoordinateType.WGS84) {
                mapMsg.append("&coord_type=wgs84");
            } else if (detailInfo.getType() == UCarCommon.CoordinateType.GCJ02) {
                mapMsg.append("&coord_type=gcj02");
            } else {
                mapMsg.append("&coord_type=bd09ll");
            }
        }
        // This is appended on both branches, after either the search query or the coord_type.
        mapMsg.append("&src=andr.baidu.openAPIdemo");//调用百度地图的包名
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapMsg.toString()));
        intent.setPackage(PACKAGE_NAME_BAIDU);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "start baidu map failed", e);
            return false;
        }
        return true;
    }

}
