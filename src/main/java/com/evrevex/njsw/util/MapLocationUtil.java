package com.evrevex.njsw.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.evrevex.njsw.model.LocationInfo;

import java.lang.ref.WeakReference;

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
     * The listener is held weakly, so the caller must keep its own reference for callbacks to
     * arrive.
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
        // Only a fix with error code 0 counts. The first one is delivered and location then stops,
        // so each start gives at most one result.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                this.aMapLocation = aMapLocation;

                locationInfo = new LocationInfo();
                // Values are turned into strings with + "", so a null city becomes the text
                // "null".
                locationInfo.setLatitude(aMapLocation.getLatitude() + "");
                locationInfo.setLongitude(aMapLocation.getLongitude() + "");
                locationInfo.setProvider(aMapLocation.getProvider() + "");
                locationInfo.setCity(aMapLocation.getCity() + "");

                if (locationListener != null) {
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
        // init() runs first through this(context), and the timeout is set afterwards.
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

        // new Handler() binds to the constructing thread's Looper, so the object must be built on
        // a thread that has one.
        handler = new Handler();
    }

    // 开始请求坐标
    public void startLocation(){
        mLocationClient.startLocation();
    }

    // 停止定位
    public void stopLocation(){
        if(mLocationClient != null){
            mLocationClient.stopLocation();
        }

        // Removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    public LocationInfo getLocationInfo() {
        return locationInfo;
    }
}
