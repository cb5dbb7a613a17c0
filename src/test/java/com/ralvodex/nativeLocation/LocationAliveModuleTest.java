/*
 * Robolectric tests of LocationAliveModule that play both user and device. answer replies to the
 * activity's last permission request through onRequestPermissionsResult, fix feeds a location to
 * the shadow location manager, and sleep lets real time pass before running the main looper.
 * Payloads handed to JS are collected in results and checked for codes, coordinates and counts.
 * setUp resets the static LocationUtils instance and the Constance interval, and tearDown ends
 * keep-alive, so no test sees another's static state.
 */
package com.ralvodex.nativeLocation;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationAliveModuleTest {
    Application app = RuntimeEnvironment.getApplication();
    Activity activity;
    LocationAliveModule module = new LocationAliveModule();
    /**
     * Copy-on-write, so it accepts adds from other threads while the test reads it.
     */
    List<JSONObject> results = new CopyOnWriteArrayList<>();
    UniJSCallback callback = collector(results);

    /** A JS callback that keeps every payload it is given. */
    static UniJSCallback collector(List<JSONObject> into) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                into.add((JSONObject) data);
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Before
    public void setUp() {
        LocationUtils.locationUtils = null;
        Constance.locationInterval = 5000;
        shadowOf(locationManager()).setProviderEnabled(NETWORK_PROVIDER, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniSDKInstance(activity);
    }

    @After
    public void tearDown() {
        module.nonKeepAlive();
    }

    LocationManager locationManager() {
        return app.getSystemService(LocationManager.class);
    }

    void fix(String provider, double lat, double lng) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(location);
        // Idling the main looper runs what the listeners posted, so results are current when fix
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the last permission request; uni-app routes the result to the module. */
    PermissionsRequest answer(boolean grant) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED; the one-element
        // array answers only the first permission asked.
        int result = grant ? 0 : -1;
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        return request;
    }

    Notification notification() {
        // Null until the module has posted its notification under id 2023.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(2023);
    }

    void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * 600 ms is longer than the 400 ms and 300 ms intervals these tests use, so a timer still
     * running would add at least one result.
     */
    void assertTicksStopped() throws InterruptedException {
        int ticks = results.size();
        sleep(600);
        assertEquals(ticks, results.size());
    }

    @Test
    public void initLocationConfigTakesSecondsAndTexts() {
        // locationInterval is given in seconds and stored in milliseconds (3 becomes 3000); the
        // empty second call leaves all three values unchanged.
        module.initLocationConfig(JSONObject.parseObject("{\"locationInterval\":3,\"notificationContentTitle\":\"T\",\"notificationContentText\":\"X\"}"));
        module.initLocationConfig(new JSONObject());
        assertEquals(3000, Constance.locationInterval);
        assertEquals("T", Constance.notificationContentTitle);
        assertEquals("X", Constance.notificationContentText);
    }

    @Test
    public void startOnceLocationAsksPermissionThenAnswersOnce() {
        assertFalse(module.isLocationPermissionGranted(null));
        module.startOnceLocation(callback);
        PermissionsRequest request = answer(true);
        assertEquals(22222, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, request.requestedPermissions);
        assertTrue(module.isLocationPermissionGranted(null));
        // Two fixes after one start give one result: the one-shot reports the first fix and
        // ignores the second.
        fix(GPS_PROVIDER, 39.9, 116.4);
        fix(GPS_PROVIDER, 39.8, 116.3);
        assertEquals(1, results.size());
        // The one-shot payload has code "-1" and a location holding altitude, latitude and
        // longitude.
        assertEquals("{\"code\":\"-1\",\"location\":{\"altitude\":0.0,\"latitude\":39.9,\"longitude\":116.4}}", results.get(0).toJSONString());
    }

    @Test
    public void deniedPermissionStartsNothing() {
        module.startOnceLocation(callback);
        answer(false);
        // Denial leaves no listener registered, and a later granted request for updates still goes
        // ahead.
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        module.startUpdatingLocation(false, callback);
        answer(true);
        assertNotNull(notification());
    }

    @Test
    public void oneShotWhileUpdatingGetsTheFirstFixAndDestroyStopsUpdates() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The permission is held beforehand, so no request opens, and a null callback is accepted
        // for updates.
        module.startUpdatingLocation(false, null);
        module.startOnceLocation(callback);
        fix(GPS_PROVIDER, 39.9, 116.4);
        assertEquals(39.9, results.get(0).getJSONObject("location").getDoubleValue("latitude"), 0);
        // destory, as it is named, removes the updates along with the one-shot listener.
        LocationUtils.init().destory();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void startUpdatingLocationPostsNotificationAndTicks() throws Exception {
        Constance.notificationContentTitle = "Trip";
        Constance.locationInterval = 400;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.startUpdatingLocation(false, callback);
        assertEquals("Trip", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        fix(NETWORK_PROVIDER, 39.9, 116.4);
        // With a 400 ms interval, 1300 ms leaves room for several ticks after the network fix.
        sleep(1300);
        assertFalse(results.isEmpty());
        JSONObject tick = results.get(0);
        assertEquals(-1, tick.get("code"));
        // No GPS fix came, so the gps entry carries code "111" and location falls back to the
        // network entry.
        assertEquals("111", tick.getJSONObject("gps").getString("code"));
        assertEquals(39.9, tick.getJSONObject("network").getDoubleValue("latitude"), 0);
        assertEquals(tick.getJSONObject("network"), tick.getJSONObject("location"));
        sleep(700);
        assertTrue(results.size() >= 2);

        // Stopping removes the listeners and the timer, so no tick arrives afterwards.
        module.stopUpdatingLocation();
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        assertTicksStopped();
    }

    @Test
    public void backgroundUpdatesAskForBackgroundPermission() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.startUpdatingLocation(true, callback);
        // Background updates wait for ACCESS_BACKGROUND_LOCATION, asked under code 33333; the
        // notification appears only once it is granted.
        assertNull(notification());
        PermissionsRequest request = answer(true);
        assertEquals(33333, request.requestCode);
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, request.requestedPermissions);
        assertNotNull(notification());
    }

    @Test
    public void keepAliveRunsThroughReceiverAndService() throws Exception {
        Constance.locationInterval = 300;
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.keepAlive(callback);
        assertFalse(module.isBackgroundPermissionGranted(null));
        answer(true);
        assertTrue(module.isBackgroundPermissionGranted(null));

        // A time-tick broadcast reaches KeepReceiver, which starts ForegroundService.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so the test creates and
        // starts it to restart location.
        Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1);
        fix(GPS_PROVIDER, 39.9, 116.4);
        sleep(1500);
        // The latest tick reports the GPS fix delivered after the restart.
        assertEquals(39.9, results.get(results.size() - 1).getJSONObject("gps").getDoubleValue("latitude"), 0);

        List<JSONObject> refused = new CopyOnWriteArrayList<>();
        UniJSCallback other = collector(refused);
        module.startOnceLocation(other);
        module.startUpdatingLocation(false, other);
        // While keep-alive runs, both other starts answer the other callback at once; the update
        // refusal has code "222".
        assertEquals(2, refused.size());
        assertEquals("222", refused.get(1).getString("code"));

        module.nonKeepAlive();
        // Ending keep-alive stops the service, unregisters the time-tick receiver and ends the
        // ticks.
        assertEquals(ForegroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
        assertTicksStopped();
    }

    @Test
    public void keepAliveIsRefusedWhileUpdating() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.startUpdatingLocation(false, null);
        module.keepAlive(callback);
        // Keep-alive during updates is refused with code "222" and registers no receiver.
        assertEquals("222", results.get(0).getString("code"));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_TICK)));
    }

    @Test
    public void conversionsAndDistance() {
        JSONObject gcj = module.wgs84ToGcj02(39.9087, 116.3975);
        JSONObject wgs = module.gcj02ToWgs84(gcj.getDouble("latitude"), gcj.getDouble("longitude"));
        // WGS84 to GCJ-02 and back returns to the start within 1e-6 degrees, since the inverse
        // iterates to 1e-10.
        assertEquals(39.9087, wgs.getDoubleValue("latitude"), 1e-6);
        assertEquals(116.3975, wgs.getDoubleValue("longitude"), 1e-6);
        JSONObject bd = module.gcj02ToBd09(gcj.getDouble("latitude"), gcj.getDouble("longitude"));
        // Direct WGS84 to BD-09 equals going through GCJ-02 step by step.
        assertEquals(bd, module.wgs84ToBd09(39.9087, 116.3975));
        JSONObject back = module.bd09ToGcj02(bd.getDouble("latitude"), bd.getDouble("longitude"));
        assertEquals(gcj.getDoubleValue("latitude"), back.getDoubleValue("latitude"), 1e-6);
        wgs = module.bd09ToWgs84(bd.getDouble("latitude"), bd.getDouble("longitude"));
        // BD-09 to WGS84 is held only to 1e-5, because the BD-09 inverse is not iterated.
        assertEquals(116.3975, wgs.getDoubleValue("longitude"), 1e-5);
        // One degree of latitude at the equator, expected near 111195 m within 300.
        assertEquals(111195, module.calculateLineDistance(0.0, 0.0, 1.0, 0.0), 300);
    }

    @Test
    public void proxyHooksRunAtAppStart() {
        LocationAliveProxy proxy = new LocationAliveProxy();
        proxy.onCreate(app);
        proxy.onSubProcessCreate(app);
        // The sub-process hook leaves at least one log line under its own tag.
        assertFalse(ShadowLog.getLogsForTag("onSubProcessCreate").isEmpty());
    }

    @Test
    public void latestLocationPrefersFreshGps() {
        LocationUtils utils = LocationUtils.init();
        utils.setAliveActivity(activity);
        Location network = new Location(NETWORK_PROVIDER);
        Location gps = new Location(GPS_PROVIDER);
        utils.networkLocation = network;
        assertSame(network, utils.getLatestLocation());
        utils.gpsLocation = gps;
        Constance.locationInterval = 1000;
        // At a 1000 ms interval, a GPS fix 4 s old still wins and one 6 s old gives way to
        // network; at 10000 ms the 6 s old fix wins again.
        gps.setTime(System.currentTimeMillis() - 4000);
        assertSame(gps, utils.getLatestLocation());
        gps.setTime(System.currentTimeMillis() - 6000);
        assertSame(network, utils.getLatestLocation());
        Constance.locationInterval = 10000;
        assertSame(gps, utils.getLatestLocation());
        Constance.locationInterval = 1000;
        // A stale GPS fix with no active network yields null.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertNull(utils.getLatestLocation());
    }

    @Test
    public void fixesWithin300msAreNotReported() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.startOnceLocation(callback);
        fix(GPS_PROVIDER, 1, 1);
        // A second fix within 300 ms of the first is not reported, even after a new start; after
        // 350 ms the next fix is reported.
        module.startOnceLocation(callback);
        fix(GPS_PROVIDER, 2, 2);
        assertEquals(1, results.size());
        sleep(350);
        fix(GPS_PROVIDER, 3, 3);
        assertEquals(2, results.size());
        assertEquals(3.0, results.get(1).getJSONObject("location").getDoubleValue("latitude"), 0);
    }

    @Test
    public void startsWithin2sAreIgnored() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        module.startUpdatingLocation(false, null);
        module.stopUpdatingLocation();
        // A start within 2 s of the previous start registers no listener, even after a stop; after
        // 2100 ms a start registers again.
        module.startUpdatingLocation(false, null);
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
        module.stopUpdatingLocation();
        sleep(2100);
        module.startUpdatingLocation(false, null);
        assertFalse(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }
}
