/*
 * Keeps one shared location session that registers a single listener with both the network and GPS
 * providers and answers uni-app JavaScript callbacks with JSON fixes. startOnceLocation stores a
 * callback for the next handled fix, or answers at once from cached fixes when continuous or
 * keep-alive mode is on. startUpdatingLocation turns continuous mode on, so each handled fix
 * re-registers both providers. The listener caches the latest fix per provider and ignores fixes
 * within 300 ms of the last one it handled. stopLocation tears the session down unless keep-alive
 * is set, while destory tears it down regardless.
 */
package com.ralvodex.nativeLocation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/** ClassName: LocationUtils
 **/
public class LocationUtils {
    private static final String TAG="LocationUtils";
    //管理员 单例
    static LocationUtils locationUtils;
    /**
     * When true, stopLocation does nothing and startOnceLocation may answer from cached fixes;
     * only keepAliveLocation changes it.
     */
    private Boolean isAliveLocation = false ;//是否持续定位
    /**
     * Set by startUpdatingLocation and cleared only by stopLocation. While true, each fix also
     * re-registers updates after answering any waiting one-shot callback.
     */
    private Boolean isUpdateLocation = false ;//当前是否处于持续定位中

    /**
     * Only setAliveActivity sets this. startLocation falls back to it when given a null activity,
     * and isNetworkAvailable reads its ConnectivityManager from it.
     */
    private Activity mActivity;
    private LocationManager locationManager;
    LocationListener mLocationListener ;
    private Criteria criteria;
    /**
     * Pending one-shot callback; dealWithLocation invokes it at most once and then clears it.
     */
    private UniJSCallback onceCallback;
    int minTime = 0;
    /**
     * Wall-clock time of the last fix the listener acted on; fixes within 300 ms of it are only
     * logged.
     */
    private long lastTime = 0;  //上一次更新时间

    private NotificationManager notificationManager = null;//通知栏管理
    /**
     * Wall-clock time of the last startLocation that passed the 2 s throttle; its starting value
     * of 0 lets the first call through.
     */
    private long startLastTime=0;
    /**
     * Built during construction, so it binds to the Looper of the thread that first calls init;
     * that thread must have one.
     */
    WaitHandler handler = new WaitHandler();
    Notification mNotification;
    /**
     * 获取单例
     *
     */
    public static LocationUtils init() {
        if (null == locationUtils) {
            synchronized (LocationUtils.class) {
                if (null == locationUtils) {
                    locationUtils = new LocationUtils();
                }
            }
        }

        return  locationUtils;
    }
    Location gpsLocation;
    Location networkLocation;

    /**
     * 设置是否保持定位
     * @param isAliveLocation
     */
    public void keepAliveLocation( Boolean isAliveLocation){
        this.isAliveLocation=isAliveLocation;
        if(!isAliveLocation){
            stopLocation();
        }
    }

    public void setAliveActivity(Activity activity){
        this.mActivity=activity;
    }

    public void startOnceLocation(Activity activity,UniJSCallback uniJSCallback ){
        this.onceCallback=uniJSCallback;
        if(isUpdateLocation||isAliveLocation){//如果已经是实时定位中或者属于保活则直接从内存中获取，不应该单独在启动一个实时定位,只有当前为null时才启动
            // This may be null, for example when the GPS fix is stale and no network is up; the
            // code then falls through to a fresh start.
            Location location = getLatestLocation();
            if(location!=null){
                dealWithLocation(location);
                return;
            }
        }
        // Passing null means no notification is posted. If this comes within 2 s of the last
        // start, nothing new is requested, and the callback waits for a fix from updates already
        // running.
        startLocation(activity,null);
    }
    public void startUpdatingLocation(Activity activity,  Notification notification){
        mNotification=notification;
        isUpdateLocation=true;
        startLocation(activity,notification);
    }
    /**
     * 关闭当前的实时定位 只有当前正在实时定位时才能停止掉
     */
    public void stopLocation(){
        // Keep-alive blocks every stop; keepAliveLocation clears the flag before calling here so
        // its own stop goes through.
        if(isAliveLocation)return;
        if (locationManager!=null){
            if (mLocationListener != null){
                locationManager.removeUpdates(mLocationListener);
            }
            locationManager = null;
            criteria = null;
            onceCallback=null;
            isUpdateLocation=false;
            // Only the GPS fix is dropped; networkLocation survives, so getLatestLocation can
            // still return it later.
            gpsLocation=null;
        }
    }
    /**
     * 获取最新的位置信息 GPS定位未过期时返回GPS定位，否则在网络可用时返回网络定位
     */
    public Location getLatestLocation(){
        if(gpsLocation==null){
            //首次定位
            return  networkLocation;
        }
        // Age of the GPS fix in ms. The fix stays in use until it is at least 5000 ms old and also
        // at least Constance.locationInterval old, so at an age of 3000 ms it is returned whatever
        // the interval is.
        long l = System.currentTimeMillis() - gpsLocation.getTime();

        //超过保鲜时间，也超过5秒
        if(Constance.locationInterval<=l&&5000L<=l){
            //如果网络可用，返回网络定位
            if(isNetworkAvailable()){
                return  networkLocation;
            }
            // With a stale GPS fix and no Wi-Fi or mobile network, null is returned even if a
            // network fix is cached.
            return null;
        }
        else {
            return  gpsLocation;
        }
    }
    public Location getNetworkLocation(){
        return  networkLocation;
    }
    public Location getGpsLocation(){
        return  gpsLocation;
    }
    ConnectivityManager connectivityManager;
    /**
     * mActivity must be set before the first call, since the ConnectivityManager is fetched from
     * it once and then cached.
     */
    public  Boolean isNetworkAvailable() {
        if(connectivityManager==null)
            connectivityManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null)return  false;
        if (ConnectivityManager.TYPE_WIFI == activeNetworkInfo.getType())//当前使用WiFi网络
        {
            return  true;

        }
        if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)//当前使用2G/3G/4G网络
        {
            return  true;
        }
        return  false;
    }
    /* **
     * 判断GPS或网络位置服务是否可用
     *
     * @param activity
     * @return true 表示开启
     */
    public boolean isLocServiceEnable(Activity activity) {
        if (locationManager==null)
            initLocationManager(activity);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return  gps || network  ;
    }
    public void initLocationManager(Activity activity) {
        if (locationManager==null) {
            // 1、创建LocationManager对象
            locationManager = (LocationManager)activity.getSystemService(Activity.LOCATION_SERVICE);
            // 2、新建一个Criteria对象,设置一些参数
            criteria = new Criteria();
            criteria.setAltitudeRequired(true);
        }
    }
    public void initLocationListener( ) {
        mLocationListener = new LocationListener() {
            // 3、当定位信息发生改变时，更新位置
            public void onLocationChanged(Location location) {
                if(location==null){
                    return;
                }
                if(LocationManager.NETWORK_PROVIDER.equals(location.getProvider())){
                    networkLocation=location;
                }
                else {
                    gpsLocation=location;
                }
                // Fixes are still cached after stopLocation or destory, but nothing is answered or
                // re-registered while no manager exists.
                if(locationManager==null){
                    return;
                }
                Log.d("tag", location.getProvider()+ "定位成功了经度: "+ location.getLongitude() + "纬度: " + location.getLatitude() + "时间: " + location.getTime());

                //更新时间间隔不超过300毫秒，忽略此次
                long l = System.currentTimeMillis() - lastTime;
                // Example: a fix 250 ms after the last handled one is only logged, and lastTime
                // stays unchanged, so the next fix is measured from the same point.
                if(300<l) {
                    lastTime = System.currentTimeMillis();
                    //非持续定位则将该位置信息传给前端
                    if(isAliveLocation||isUpdateLocation) {//持续定位，则继续定位
                        // A one-shot request made while updates run still gets this fix.
                        dealWithLocation(location);
                        scheduleUpdates();
                    }else {
                        // The registrations stay in place here; because the callback is now
                        // cleared, later fixes answer nothing.
                        dealWithLocation(location);
                    }
                }else{
                    Log.d("onLocationChanged","时间间隔过短,忽略此次更新");
                }
            }

            // 4、当GPS的运行状态发生变化时调用
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d("onStatusChanged","");
            }

            // 5、当用户打开GPS选项时，获取GPS信息
            public void onProviderEnabled(String provider) {
                Log.d("onProviderEnabled","Provider可用");
            }

            // 6、当关闭GPS选项时，获取GPS状态信息
            public void onProviderDisabled(String provider) {
                Log.d("onProviderDisabled","Provider不可用");
            }
        };
    }
    @SuppressLint("MissingPermission")
    public  void startLocation(Activity activity, Notification notification) {
        this.mNotification=notification;
        if (activity==null)//非主动调用的情况 比如当前定位关闭后触发
            activity=mActivity;
        // The missing pieces are built before the throttle check, so even a throttled call leaves
        // a manager and a listener in place.
        if(locationManager==null)
            initLocationManager(activity);
        if(mLocationListener==null)
            initLocationListener();
        try {
            // Example: starts at 10000 ms and 11500 ms are 1500 ms apart, so the second one
            // returns early; a start at 12100 ms passes and becomes the new reference.
            long l = System.currentTimeMillis() - startLastTime;
            /**两次开启定位的间隔需超过2秒
             */
            if (2000<l){
                startLastTime=System.currentTimeMillis();
            } else {//频繁调用忽略
                return;
            }
            locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
            // 2、新建一个Criteria对象,设置一些参数
            criteria = new Criteria();
            criteria.setAltitudeRequired(true);
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // With both providers off this returns without answering a pending callback; the
            // callback stays set until a later fix or stopLocation.
            if (!isGPSEnabled && !isNetworkEnabled) {
                return;
            } else {
                String bestProvider = locationManager.getBestProvider(criteria, true);
                Log.e(TAG, "最佳的定位方式: " + bestProvider);

                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, mLocationListener);
                    Log.d("Network", "Network");

                }
                if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, mLocationListener);
                    Log.d("GPS Enabled", "GPS Enabled");

                }
                if(notificationManager==null)
                    notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notification != null)
                    notificationManager.notify(2023, notification);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    @SuppressLint("MissingPermission")
    private void scheduleUpdates() {
            // Posts a delayed empty message and returns at once; nothing waits, so both
            // registrations below run immediately.
            handler.sleep(1000);
            try {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0, mLocationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, mLocationListener);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
    }
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    /**
     * 获取到定位后将定位信息回调给前端
     * @param location
     */
    public void dealWithLocation(Location location){
        if(onceCallback!=null){
            JSONObject jsonObject = locationToJsonObject(location);
            onceCallback.invoke(jsonObject);
            onceCallback=null;
        }
    }
    /**
     * 将定位数据转为json对象，返回给前端
     * @param location
     * @return
     */
    public JSONObject locationToJsonObject(Location location) {
        JSONObject location2js = new JSONObject();
        // Code "-1" marks a fix with latitude, longitude and altitude; a null location yields code
        // "111" plus an error message. Both codes are strings.
        if(location!=null){
            JSONObject value = new JSONObject();
            value.put("latitude", location.getLatitude());
            value.put("longitude", location.getLongitude());
            value.put("altitude", location.getAltitude());
            location2js.put("location", value);
            location2js.put("code", "-1");

        } else {
            location2js.put("code","111");
            location2js.put("errMsg","定位失败");
        }

        return location2js;
    }
    /**
     * 取消定位 释放资源
     */
    public void destory() {
        // Unlike stopLocation, this ignores keep-alive and leaves the flags, cached fixes and
        // pending callback untouched; a later startLocation builds a new manager.
        if (locationManager != null) {
            if (mLocationListener != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            locationManager = null;
            criteria = null;
        }
    }
    class WaitHandler extends Handler { @Override
    public void handleMessage(@NonNull Message msg) {
        super.handleMessage(msg); }
        public void sleep(long delayMillis) {
            // Removing any pending message first keeps at most one message queued however often
            // this is called; handleMessage does nothing beyond the base class.
            removeMessages(0);//0代表该消息的what值
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
}
