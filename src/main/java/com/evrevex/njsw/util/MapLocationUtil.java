/*
 * Obtains one device position and reports it as a LocationInfo to a weakly held listener.
 * startLocation runs the AMap client in high-accuracy mode and the Android LocationManager in
 * parallel. A usable fix from either source fills locationInfo, notifies the listener and calls
 * stopLocation, which shuts down both sources. The system path drops any result once locationInfo
 * is set, and getLocationInfo returns null until a fix arrives.
 */
package com.evrevex.njsw.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evrevex.njsw.model.LocationInfo;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 *  @description
 *     地图获取位置Utils
 */

public class MapLocationUtil implements AMapLocationListener{

    private static final int DEFAULT_TIME_OUT = 60;
    private AMapLocationClient mLocationClient;

    private Context context;

    private AMapLocationClientOption mLocationOption;
    private int timeout = DEFAULT_TIME_OUT; // 获取定位超时时间
    private AMapLocation aMapLocation;

    private Handler handler;

    private LocationInfo locationInfo;  // 定位结果
    /**
     * Held weakly, so the caller must keep its own reference to the listener; otherwise the
     * callback is silently skipped.
     */
    private WeakReference<OnLocationListener> locationListener;

    /**
     * 设置定位成功回调接口
     * @param locationListener
     * @return
     */
    public MapLocationUtil setLocationListener(OnLocationListener locationListener) {
        this.locationListener = new WeakReference<OnLocationListener>(locationListener);
        return this;
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Only fixes with error code 0 are used. A failed AMap fix leaves the request running, so
        // the system source can still answer.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                this.aMapLocation = aMapLocation;

                locationInfo = new LocationInfo();
                locationInfo.setLatitude(aMapLocation.getLatitude() + "");
                locationInfo.setLongitude(aMapLocation.getLongitude() + "");
                // The province name goes into the provider field. Numbers become text, so latitude
                // 31.23 turns into "31.23".
                locationInfo.setProvider(aMapLocation.getProvince() + "");
                locationInfo.setCity(aMapLocation.getCity() + "");

                if (locationListener != null && locationListener.get() != null) {
                    locationListener.get().onSuccess(locationInfo);
                }

                Log.e("获得坐标", "坐标");
                // 获得坐标后停止定位
                stopLocation();
            }
        }
    }

    public interface OnLocationListener {
        void onSuccess(LocationInfo location);
        void onError();
    }

    public MapLocationUtil(int timeout, Context context){
        // Chains to the one-argument constructor, so init runs before the timeout is stored.
        this(context);
        this.timeout = timeout;
    }

    public MapLocationUtil(Context context) {
        this.context = context;
        init();
    }

    // 初始化地图定位
    private void init(){
        mLocationClient = new AMapLocationClient(context);
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式，Battery_Saving为低功耗模式
        // 设置定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位监听
        mLocationClient.setLocationListener(this);
        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);

        // Created on the constructing thread, which therefore needs a Looper.
        handler = new Handler();
    }

    // 开始请求坐标；高德定位不能用时（无服务、无网络）由系统定位 android.location 给出坐标
    public void startLocation(){
        mLocationClient.startLocation();
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Enabled providers are tried in order. The first one with a last known location
            // answers at once and the loop returns, while earlier providers without one stay
            // registered until stopLocation.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    deviceListener.onLocationChanged(last);
                    return;
                }
                // Updates arrive on the main looper with no minimum time or distance, and the
                // first reading that is taken triggers stopLocation.
                manager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            Log.e("MapLocationUtil", "no location permission");
        }
    }

    /** 系统定位的结果，与高德定位结果一样只取第一个 */
    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // A fix already taken from either source wins, and later system readings are ignored.
            if (locationInfo != null) {
                return;
            }
            LocationInfo info = new LocationInfo();
            info.setLatitude(location.getLatitude() + "");
            info.setLongitude(location.getLongitude() + "");
            info.setProvider("");
            info.setCity("");
            try {
                // Geocoding one address fills province and city. If it fails or returns nothing,
                // both stay empty strings while the coordinates are still reported.
                List<Address> list = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    info.setProvider(list.get(0).getAdminArea() + "");
                    info.setCity(list.get(0).getLocality() + "");
                }
            } catch (Exception e) {
                Log.e("MapLocationUtil", "no geocoder");
            }
            locationInfo = info;
            if (locationListener != null && locationListener.get() != null) {
                locationListener.get().onSuccess(locationInfo);
            }
            stopLocation();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    // 停止定位
    public void stopLocation(){
        if(mLocationClient != null){
            mLocationClient.stopLocation();
        }
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(deviceListener);

        // Also clears any pending handler messages, so nothing queued runs after stopping.
        handler.removeCallbacksAndMessages(null);
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }
}
