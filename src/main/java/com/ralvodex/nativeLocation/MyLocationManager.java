package com.ralvodex.nativeLocation;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

 //自定义定位管理器
public class MyLocationManager implements LocationListener {
    // 当前最佳的定位
    Location currentLocation;
    /**
     * Fixes differing in time by more than this are judged on age alone, before accuracy is
     * compared.
     */
    private static final int CHECK_INTERVAL = 30000;//两次定位的时间差阈值（毫秒）



    @Override
    public void onLocationChanged(Location location) {
        Log.v("GPSTEST", "Got New Location of provider:" + location.getProvider());


        // 判断是否是  更精确的定位
        if (currentLocation != null) {
            if (isBetterLocation(location, currentLocation)) {
                Log.v("GPSTEST", "It's a better location");
                currentLocation = location;
                // 获得定位
                showLocation(location);
            } else {
                Log.v("GPSTEST", "Not very good!");
            }
        } else {
            Log.v("GPSTEST", "It's first location");
            currentLocation = location;
            // 获得定位
            showLocation(location);
        }


    }

    @Override
    public void onLocationChanged(List<Location> locations) {
        LocationListener.super.onLocationChanged(locations);
    }

    @Override
    public void onFlushComplete(int requestCode) {
        LocationListener.super.onFlushComplete(requestCode);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        LocationListener.super.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        LocationListener.super.onProviderEnabled(provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationListener.super.onProviderDisabled(provider);
    }

    private void showLocation(Location location) {
        Log.v("GPSTEST", "Latitude:" + location.getLatitude());
        Log.v("GPSTEST", "Longitude:" + location.getLongitude());
        Log.v("GPSTEST", "Accuracy:" + location.getAccuracy());//精度
    }

    /**
     * Order matters. A fix more than 30 s newer wins, and one more than 30 s older loses. Then a
     * smaller accuracy radius wins. Otherwise a newer fix wins if it is no less accurate, or if it
     * comes from the same provider and is at most 200 m worse. For example, a newer fix at 250 m
     * against 100 m from the same provider is accepted, because the delta of 150 is not above 200;
     * at 350 m it is rejected.
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        long timeDelta = location.getTime() - currentBestLocation.getTime();//进入该方法  时间差
        boolean isSignificantlyNewer = timeDelta > CHECK_INTERVAL;//比当前定位新30秒以上
        boolean isSignificantlyOlder = timeDelta < -CHECK_INTERVAL;//比当前定位旧30秒以上
        boolean isNewer = timeDelta > 0;

        // 时间差超过 超过最大的差值，返回true
        if (isSignificantlyNewer) {
            return true;
            // 时间差已经超过 最小的差值 认定 新的定位 过旧
        } else if (isSignificantlyOlder) {//此次定位返回 false
            return false;
        }

        // 精度误差 差值
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

        // 新定位的误差更大
        boolean isLessAccurate = accuracyDelta > 0;
        // 新定位的误差更小
        boolean isMoreAccurate = accuracyDelta < 0;
        // 定位 差大于 200
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // 判断两次定位是否来自相同的provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
                currentBestLocation.getProvider());

        // 判断  只要准了点 就是的
        if (isMoreAccurate) {
            return true;
            // 更新 且不比原来差
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
    /**
     * 判断两次  定位的方式是否是匹配的
     */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers are treated as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
