/*
 * Exposes location features to a uni-app JavaScript layer: one-shot location, continuous updates
 * with an optional background mode, and a keep-alive mode, with the actual tracking handed to the
 * LocationUtils singleton. Each entry point records the requested mode in flags and callback
 * fields, checks fine and background location permission, and then either starts tracking or asks
 * for the missing permission. onRequestPermissionsResult reads those same fields to resume the
 * waiting request. Keep-alive excludes the other modes in both directions. Continuous and
 * keep-alive modes share one Timer that pushes the latest, network and GPS fixes to a callback;
 * GpsUtils coordinate conversions and distance are wrapped as synchronous calls.
 */
package com.ralvodex.nativeLocation;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.common.util.ReflectUtils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Timer;
import java.util.TimerTask;

public class LocationAliveModule extends UniModule {
    /**
     * Request codes passed to PermissionControler and matched in onRequestPermissionsResult to
     * tell a fine-location answer from a background-location answer.
     */
    final int REQUEST_CODE = 22222;
    final int BACKGROUND_REQUEST_CODE = 33333;

    // 用户选择开启定位后台服务权限
    Boolean enableBackgroundLocation = false;

    // 用户主动调用的定位(一次性定位)
    Boolean isOnceLocation = false;
    // 用户主动调用的定位(持续定位)
    Boolean isUpdateLocation = false;

    /**
     * Non-null means keep-alive mode is active: startOnceLocation and startUpdatingLocation answer
     * with the conflict result, and stopUpdatingLocation returns without stopping anything. Only
     * nonKeepAlive clears it.
     */
    UniJSCallback aliveCallback;
    UniJSCallback onceCallback;
    UniJSCallback updateCallback;
    /**
     * Sent back as the string code whenever a request clashes with the mode already running.
     */
    final String conflictCode = "222";

    /**
     * Null means no periodic report is running; callers test it before startTimer so that at most
     * one Timer exists, and stopTimer sets it back to null.
     */
    Timer timer;
    TimerTask timerTask;
    @UniJSMethod(uiThread = true)
    public void initLocationConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        try {
            if (config.containsKey("locationInterval")) {
                // The interval arrives in seconds and is stored in milliseconds, so 5 becomes
                // 5000. Only timers started afterwards use it, because startTimer reads it when
                // scheduling.
                Constance.locationInterval = config.getIntValue("locationInterval") * 1000;
            }

            if (config.containsKey("notificationContentTitle")) {
                Constance.notificationContentTitle = config.getString("notificationContentTitle");
            }

            if (config.containsKey("notificationContentText")) {
                Constance.notificationContentText = config.getString("notificationContentText");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void startOnceLocation(UniJSCallback callback) {
        // While keep-alive is active the caller receives the conflict result instead of a
        // location, and no flags change.
        if (aliveCallback != null) {
            if(callback != null) {
                callback.invoke(logicalConflictParamAfterAlive());
            }
            return;
        }

        // The flag and callback are stored before the permission check so that
        // onRequestPermissionsResult can finish this one-shot request once fine location is
        // granted.
        isOnceLocation = true;
        onceCallback = callback;

        Activity activity = (Activity)mUniSDKInstance.getContext();
        LocationUtils.init().setAliveActivity(activity);

        Boolean isLocationAccess = isLocationPermissionGranted(activity);
        if (isLocationAccess) {
            LocationUtils.init().startOnceLocation(activity, callback);
        } else {
            // Without fine location the request is deferred, and the callback gets nothing until
            // the permission result arrives.
            openLocationPermission(activity);
        }
    }

    @UniJSMethod(uiThread = true)
    public void startUpdatingLocation(Boolean isBackground,UniJSCallback callback) {
        if (aliveCallback != null) {
            if(callback != null) {
                callback.invoke(logicalConflictParamAfterAlive());
            }
            return;
        }
        // Stored so that the permission result handler knows whether background permission must
        // also be requested before updates start.
        enableBackgroundLocation = isBackground;

        isUpdateLocation = true;
        updateCallback = callback;

        Activity activity = (Activity) mUniSDKInstance.getContext();
        LocationUtils.init().setAliveActivity(activity);

        boolean isLocationAccess = isLocationPermissionGranted(activity);
        if (isLocationAccess) {
            // Background mode also needs ACCESS_BACKGROUND_LOCATION. When it is missing, tracking
            // waits for the BACKGROUND_REQUEST_CODE result, which starts updates if the permission
            // is granted.
            if (isBackground && !isBackgroundPermissionGranted(activity)) {
                openBackgroundPermission(activity);
            } else {
                LocationUtils.init().startUpdatingLocation(activity, buildNotification());

                // The null check stops repeated calls from scheduling a second report task, so a
                // running timer keeps the callback it was started with.
                if (timer == null) {
                    startTimer(callback);
                }
            }

        } else {
            openLocationPermission(activity);
        }
    }

    @UniJSMethod(uiThread = true)
    public void stopUpdatingLocation() {
        // nonKeepAlive clears aliveCallback before calling this method, so its own call gets past
        // this guard.
        if (aliveCallback != null) {
            return;
        }
        // Every mode flag and callback is reset so that a later permission result is not routed to
        // a stopped request; the report timer is then cancelled.
        LocationUtils.init().stopLocation();
        enableBackgroundLocation = false;
        isOnceLocation = false;
        isUpdateLocation = false;
        onceCallback = null;
        updateCallback = null;
        stopTimer();
    }

    @UniJSMethod(uiThread = true)
    public void keepAlive(UniJSCallback callback) {
        // Keep-alive is refused with conflictCode while continuous updates run, so the caller has
        // to stop updates first.
        if (isUpdateLocation) {
            JSONObject param = new JSONObject();
            param.put("code", conflictCode);
            param.put("errMsg", "\u6301\u7eed\u5b9a\u4f4d\u4e0b, \u4e0d\u80fd\u518d\u4fdd\u6d3b\u5b9a\u4f4d");
            if(callback != null) {
                callback.invoke(param);
            }
            return;
        }

        // With no SDK instance nothing happens and the callback is never invoked.
        if (mUniSDKInstance != null) {
            aliveCallback = callback;
            Activity activity = (Activity)mUniSDKInstance.getContext();
            // The keep-alive flag is set before the permission check. When the permission result
            // arrives with neither flag set, the request goes on to keep-alive, asking for
            // background permission first when it is missing.
            LocationUtils.init().keepAliveLocation(true);
            LocationUtils.init().setAliveActivity(activity);
            boolean isLocationAccess = isLocationPermissionGranted(activity);
            if (isLocationAccess) {
                boolean isBackgroundLocationAccess = isBackgroundPermissionGranted(activity);
                if (isBackgroundLocationAccess) {
                    // When both permissions are already granted, keep-alive goes straight to
                    // registering the receiver and starting the timer.
                    addAliveReceiver(callback);
                } else {
                    openBackgroundPermission(activity);
                }
            } else {
                openLocationPermission(activity);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void nonKeepAlive() {
        if (mUniSDKInstance != null) {
            aliveCallback = null;
            LocationUtils.init().keepAliveLocation(false);
            stopUpdatingLocation();
            Activity activity = (Activity)mUniSDKInstance.getContext();
            Intent foregroundIntent = new Intent(activity, ForegroundService.class);
            activity.stopService(foregroundIntent);
            if (keepReceiver != null) {
                activity.unregisterReceiver(keepReceiver);
            }
            keepReceiver = null;
        }
        // stopTimer does nothing when the timer is already null, for example after
        // stopUpdatingLocation has cancelled it.
        stopTimer();
    }

    /**
     * Holds the receiver registered by addAliveReceiver, or null when none is registered.
     */
    private KeepReceiver keepReceiver;
    /**
     * Registers KeepReceiver for frequent system broadcasts such as the minute tick, connectivity
     * changes and screen unlock, then starts the report timer with the given callback if no timer
     * is running.
     */
    public void addAliveReceiver(UniJSCallback callback) {
        Activity activity = (Activity) mUniSDKInstance.getContext();
        if (keepReceiver != null) {
            activity.unregisterReceiver(keepReceiver);
        }
        keepReceiver = new KeepReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each call replaces keepReceiver with a new instance, once the previous one is
        // unregistered.
        activity.registerReceiver(keepReceiver, filter);
        if (timer == null) {
            startTimer(callback);
        }
    }

    // 定位权限
    @UniJSMethod(uiThread = false)
    public Boolean isLocationPermissionGranted(Activity activity) {
        // A null activity falls back to the SDK instance context, which is cast to Activity.
        if (activity == null) {
            activity = (Activity) mUniSDKInstance.getContext();
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    // 后台定位权限
    @UniJSMethod(uiThread = false)
    public Boolean isBackgroundPermissionGranted(Activity activity) {
        if (activity == null) {
            activity = (Activity)mUniSDKInstance.getContext();
        }
        // Below Android 10 there is no separate background permission, because foreground location
        // already covers background use, so the method reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * The answer comes back through onRequestPermissionsResult with REQUEST_CODE.
     */
    public void openLocationPermission(Activity activity) {
        PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
    }
    /**
     * The answer comes back through onRequestPermissionsResult with BACKGROUND_REQUEST_CODE.
     */
    public void openBackgroundPermission(Activity activity) {
        PermissionControler.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND_REQUEST_CODE);
    }

    // 定时回传最近的定位结果
    private void startTimer(UniJSCallback callback) {
        // The first report fires one second after scheduling and then every
        // Constance.locationInterval milliseconds. The task runs on the Timer's own thread, not on
        // the UI thread.
        if (timer == null) {
            timer = new Timer();
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The three fixes are read independently. A missing one only marks its own key
                    // as failed; the outer code stays -1.
                    Location basicLocation = LocationUtils.init().getLatestLocation();
                    Location networkLocation = LocationUtils.init().getNetworkLocation();
                    Location gpsLocation = LocationUtils.init().gpsLocation;

                    JSONObject param = new JSONObject();

                    JSONObject basicParam = paramWithLocation(basicLocation);
                    JSONObject networkParam = paramWithLocation(networkLocation);
                    JSONObject gpsParam = paramWithLocation(gpsLocation);

                    param.put("location", basicParam);
                    param.put("network", networkParam);
                    param.put("gps", gpsParam);

                    param.put("code", -1);
                    if(callback != null) {
                        // invokeAndKeepAlive lets the same JS callback be called on every tick
                        // rather than only once.
                        callback.invokeAndKeepAlive(param);
                    }
                }
            };
            timer.schedule(timerTask, 1000, Constance.locationInterval);
        }
    }

    // 停止定时回传
    private void stopTimer() {
        // Both the Timer and its task are cancelled and dropped so that the next startTimer builds
        // new ones, because a cancelled java.util.Timer cannot schedule again.
        if (timer != null) {
            timer.cancel();
            timer = null;

            timerTask.cancel();
            timerTask = null;

        }
    }

    /**
     * A non-null fix gives code "-1" with latitude, longitude and altitude. A null fix gives code
     * "111" and an error message with no coordinates.
     */
    private JSONObject paramWithLocation(Location location) {
        JSONObject param = new JSONObject();
        if (location != null) {
            param.put("code", "-1");
            param.put("latitude", location.getLatitude());
            param.put("longitude", location.getLongitude());
            param.put("altitude", location.getAltitude());
        } else {
            param.put("code", "111");
            param.put("errMsg", "\u5b9a\u4f4d\u5931\u8d25");
        }
        return param;
    }

    /**
     * Result returned to once or update requests made while keep-alive is active.
     */
    private JSONObject logicalConflictParamAfterAlive() {
        JSONObject param = new JSONObject();
        param.put("code", conflictCode);
        param.put("errMsg", "\u8fdb\u7a0b\u5df2\u542f\u52a8\u4fdd\u6d3b\u5b9a\u4f4d, \u65e0\u9700\u518d\u6b21\u5b9a\u4f4d");
        return param;
    }

/**
 * 1、wgs（World Geodetic System）：
 * 也叫GPS坐标、国际标准。
 * 2、gcj02：
 * 叫“国测局坐标”
 * 又或者称火星坐标！
 * 3、bd09：
 * 百度地图坐标系，在火星坐标系基础上进行加密处理！
 */

    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToGcj02(Double lat, Double lon) {

        // Like the other converters below, this method only repackages the two-element array from
        // GpsUtils as latitude and longitude keys. With uiThread false, uni-app runs it as a
        // synchronous call that returns the object to JS.
        double[] result = GpsUtils.wgs84_gcj02(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);


        return param;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToGcj02(Double lat, Double lon) {

        double[] result = GpsUtils.bd09_gcj02(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);

        return param;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToBd09(Double lat, Double lon) {

        double[] result = GpsUtils.gcj02_bd09(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);

        return param;
    }


    @UniJSMethod(uiThread = false)
    public JSONObject wgs84ToBd09(Double lat, Double lon) {

        double[] result = GpsUtils.wgs84_bd09(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);


        return param;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject bd09ToWgs84(Double lat, Double lon) {

        double[] result = GpsUtils.bd09_wgs84(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);

        return param;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject gcj02ToWgs84(Double lat, Double lon) {

        double[] result = GpsUtils.gcj02_wgs84(lat, lon);

        JSONObject param = new JSONObject();
        param.put("latitude", result[0]);
        param.put("longitude", result[1]);


        return param;
    }

    /**
     * 两点间直线距离，单位 米
     */
    @UniJSMethod(uiThread = false)
    public double calculateLineDistance(Double lat1, Double lng1, Double lat2, Double lng2) {
        double distance = GpsUtils.getDistance(lat1, lng1, lat2, lng2);
        // getDistance returns kilometres, so the value is multiplied by 1000 to give metres, as
        // the doc comment states. For example, 1.5 becomes 1500.
        return distance*1000;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Resumes whichever request was waiting, checking the mode flags in priority order:
        // one-shot first, then updates, then keep-alive as the fallback when neither flag is set.
        // A refused permission leads to no action, so the waiting callback is not invoked.
        if (requestCode == REQUEST_CODE) {
            // permissions and grantResults are parallel arrays, so index i pairs each name with
            // its result.
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                int grantResult = grantResults[i];

                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissionName) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    Activity activity = (Activity)mUniSDKInstance.getContext();
                    if (isOnceLocation) {
                        LocationUtils.init().startOnceLocation(activity, onceCallback);
                    } else if (isUpdateLocation) {
                        // Background updates that still lack background permission chain a second
                        // request. Its answer is handled in the BACKGROUND_REQUEST_CODE branch
                        // below.
                        if (enableBackgroundLocation && !isBackgroundPermissionGranted(activity)) {
                            openBackgroundPermission(activity);
                        } else {
                            LocationUtils.init().startUpdatingLocation(activity, buildNotification());
                            if (timer == null) {
                                this.startTimer(updateCallback);
                            }
                        }
                    } else if (isBackgroundPermissionGranted(activity)) {
                        addAliveReceiver(aliveCallback);
                    } else {
                        openBackgroundPermission(activity);
                    }
                }
            }
            // The one-shot request is answered or refused with this result, so a later request
            // for updates or keep-alive is not routed to it.
            isOnceLocation = false;
        } else if (BACKGROUND_REQUEST_CODE == requestCode) {
            for (int i = 0; i < permissions.length; i++) {
                String permissionName = permissions[i];
                int grantResult = grantResults[i];

                if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissionName) && grantResult == PackageManager.PERMISSION_GRANTED) {
                    // Only isUpdateLocation picks the mode here. When it is false the grant is
                    // treated as keep-alive, and addAliveReceiver receives whatever aliveCallback
                    // holds, which may be null.
                    if (isUpdateLocation) {
                        // 强制定位 + 持续定位后台权限
                        Activity activity = (Activity)mUniSDKInstance.getContext();
                        LocationUtils.init().startUpdatingLocation(activity, buildNotification());
                        if (timer == null) {
                            this.startTimer(updateCallback);
                        }
                    } else {
                        // 保活定位后台权限
                        addAliveReceiver(aliveCallback);
                    }
                }
            }
        }

        // The super call runs after the module's own handling, for every request code.
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }


    /**
     * Fetched lazily on Android 8 and later, then reused for every later notification.
     */
    private NotificationManager notificationManager = null;
    /**
     * The channel is created at most once per module instance. On Android 8 and later the builder
     * needs a channel id, and the app's package name serves as that id.
     */
    boolean isCreateChannel = false;
    private Notification buildNotification() {
        Notification.Builder builder;
        Activity activity = (Activity)mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (null == notificationManager) {
                notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            String channelId = activity.getPackageName();
            if(!isCreateChannel) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.BLUE);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
                isCreateChannel = true;
            }
            builder = new Notification.Builder(ReflectUtils.getApplicationContext(), channelId);
        } else {
            builder = new Notification.Builder(ReflectUtils.getApplicationContext());
        }

        // setOngoing keeps the notification from being swiped away, and the title and text come
        // from Constance as set by initLocationConfig. setPriority only takes effect below Android
        // 8; from then on the channel importance applies.
        builder.setAutoCancel(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(Constance.notificationContentTitle)
                .setContentText(Constance.notificationContentText)
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW);

        return builder.build();
    }

    /**
     * Channel name shown in the system notification settings.
     */
    private static final String NOTIFICATION_CHANNEL_NAME = "BackgroundLocation";

}
