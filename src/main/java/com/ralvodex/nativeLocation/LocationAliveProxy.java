/*
 * Hooks uni-app application startup for this plugin: main-process creation does nothing, and
 * sub-process creation only writes a debug log.
 */
package com.ralvodex.nativeLocation;

import android.app.Application;
import android.util.Log;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class LocationAliveProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {

    }

    @Override
    public void onSubProcessCreate(Application application) {
        Log.d("onSubProcessCreate", "\u6267\u884c\u4e86");
    }
}
