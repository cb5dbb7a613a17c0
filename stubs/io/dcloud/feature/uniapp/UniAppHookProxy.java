// Stand-in for the uni-app runtime: the app hook that the runtime calls when the app starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
