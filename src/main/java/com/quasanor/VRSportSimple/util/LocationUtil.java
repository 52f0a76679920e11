/*
 * Wraps the location SDK's LocationClient for one-shot lookups. The constructor configures the
 * options and registers a single listener, and startLocation stores the callback and starts the
 * client. On the first result the listener stops the client and turns the location into a
 * LocationResult. The callback field is shared between startLocation and the listener, so a later
 * startLocation replaces the callback that any pending result is delivered to.
 */
package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.Poi;

import java.util.List;

/**
 * 基于百度地图的定位工具类
 */
public class LocationUtil {

    private final String tag = "LocationUtil";

    private LocationClient client;
    /**
     * Set by startLocation and read by the listener; it stays null until the first start.
     */
    private LocationCallback callback;
    private LocationClientOption clientOption;

    public LocationUtil(Context context) {
        this.clientOption = new LocationClientOption();
        this.clientOption.setCoorType("bd09ll");
        this.clientOption.setIsNeedAddress(true);
        this.clientOption.setIsNeedLocationPoiList(true);
        // 传感器模式
        this.clientOption.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);

        // The options object is passed at construction, so the address and POI settings apply to
        // every result this client delivers.
        this.client = new LocationClient(context, this.clientOption);
        this.client.registerLocationListener(new LocationListener());
    }

    public void startLocation(LocationCallback callback) {
        this.callback = callback;
        // 切换定位取值
        this.clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        this.client.start();
    }

    /**
     * 接收定位结果与诊断信息的监听
     */
    private class LocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Stopping before anything else means each start delivers one result, even when no
            // callback is set.
            client.stop();
            if (callback == null) {
                Log.w(tag, "The get location callback is null!");
                return;
            }
            // A result counts as failed only when both the address and the POI list are missing;
            // coordinates alone are not enough.
            if (location.getAddrStr() == null && location.getPoiList() == null) {
                callback.onLocationFailed();
            }
            else {
                LocationResult result = new LocationResult();
                result.address = location.getAddrStr();
                // Coordinates become strings through String.valueOf, for example 116.404 becomes
                // "116.404".
                result.longitude = String.valueOf(location.getLongitude());
                result.latitude = String.valueOf(location.getLatitude());
                result.province = location.getProvince();
                result.city = location.getCity();
                result.district = location.getDistrict();
                result.pois = location.getPoiList();
                // 执行onLocationReceived()函数
                callback.onLocationReceived(result);
            }
            // Runs for failures too; String.valueOf turns a null address into "null" instead of
            // throwing.
            Log.i(tag, String.valueOf(location.getAddrStr()));
        }

        @Override
        public void onLocDiagnosticMessage(int type,
                                           int diagnosticCode,
                                           String diagnosticMsg) {
            // Only diagnosticCode picks the log line, and codes outside 1 to 9 are ignored. No
            // diagnostic reaches the callback.
            switch (diagnosticCode) {
                case 1:
                    Log.i(tag, "建议开启GPS");
                    break;
                case 2:
                    Log.i(tag, "建议开启WIFI");
                    break;
                case 3:
                    Log.w(tag, "网络异常！");
                    break;
                case 4:
                    Log.w(tag, "未获得定位权限！");
                    break;
                case 5:
                    Log.w(tag, "无法获取任何定位依据，建议开启GPS");
                    break;
                case 6:
                    Log.w(tag, "无法获取任何定位依据，建议开启WIFI或插入SIM卡");
                    break;
                case 7:
                    Log.w(tag, "飞行模式开启导致定位失败");
                    break;
                case 8:
                    Log.w(tag, "定位服务定位失败，百度的锅");
                    break;
                case 9:
                    Log.w(tag, "搞什么鬼，发生什么了？");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 百度地图定位返回数据
     */
    public static class LocationResult {
        /**
         * Filled directly by the enclosing class's listener, which can reach these private fields
         * because it is nested in the same outer class.
         */
        private String address; // 完整的地址
        private String longitude; // 经度
        private String latitude; // 纬度
        private String province; // 省
        private String city; // 市/直辖市
        private String district; // 县/区
        private List<Poi> pois; // poi列表

        public String getAddress() {
            return address;
        }

        public String getLongitude() {
            return longitude;
        }

        public String getLatitude() {
            return latitude;
        }

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }
    }

    /**
     * Exactly one method is called per location result, on the thread the location client uses for
     * its listener.
     */
    public interface LocationCallback {
        void onLocationReceived(LocationResult locationData);
        void onLocationFailed();
    }
}
