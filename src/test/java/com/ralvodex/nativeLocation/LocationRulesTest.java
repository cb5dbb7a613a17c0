/*
 * Checks, under Robolectric so that android.location.Location works, when MyLocationManager
 * replaces its kept fix and how the coordinate conversions in GpsUtils behave. fix builds a
 * Location from a provider, a time in milliseconds and an accuracy. metres scales
 * GpsUtils.getDistance by 1000, and the 1068 expected between the Beijing and Shanghai points
 * shows that distance is in kilometres.
 */
package com.ralvodex.nativeLocation;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationRulesTest {
    static Location fix(String provider, long time, float accuracy) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    static double metres(double[] a, double lat, double lon) {
        return GpsUtils.getDistance(a[0], a[1], lat, lon) * 1000;
    }

    @Test
    public void myLocationManagerKeepsTheBetterFix() {
        MyLocationManager manager = new MyLocationManager();
        Location first = fix("gps", 100_000, 50);
        manager.onLocationChanged(first);
        // A network fix 1 s newer but 30 m less accurate is refused. The next one, 1 s older but
        // 30 m more accurate, replaces the kept object.
        manager.onLocationChanged(fix("network", 101_000, 80));
        assertSame(first, manager.currentLocation);
        Location better = fix("network", 99_000, 20);
        manager.onLocationChanged(better);
        assertSame(better, manager.currentLocation);
    }

    @Test
    public void isBetterLocationBranches() {
        MyLocationManager m = new MyLocationManager();
        Location current = fix("gps", 100_000, 100);
        assertTrue(m.isBetterLocation(current, null));
        // The current fix is at 100 s with accuracy 100. A fix 31 s newer wins even at 900, one 31
        // s older loses even at 5, and an older but slightly more accurate fix wins.
        assertTrue(m.isBetterLocation(fix("network", 131_000, 900), current));
        assertFalse(m.isBetterLocation(fix("gps", 69_000, 5), current));
        assertTrue(m.isBetterLocation(fix("network", 90_000, 99), current));
        assertTrue(m.isBetterLocation(fix("network", 101_000, 100), current));
        assertFalse(m.isBetterLocation(fix("gps", 100_000, 100), current));
        // From the same provider, a fix one second newer and 150 m worse is accepted, while 250 m
        // worse is refused. A different provider at 150 m worse is refused, and two null providers
        // count as the same provider.
        assertTrue(m.isBetterLocation(fix("gps", 101_000, 250), current));
        assertFalse(m.isBetterLocation(fix("gps", 101_000, 350), current));
        assertFalse(m.isBetterLocation(fix("network", 101_000, 250), current));
        assertTrue(m.isBetterLocation(fix(null, 101_000, 250), fix(null, 100_000, 100)));
    }

    @Test
    public void gcj02ShiftsInsideChinaOnly() {
        // A Beijing point moves by 100 to 1000 m, while a Paris point comes back exactly unchanged
        // in both directions.
        double shift = metres(GpsUtils.wgs84_gcj02(39.9087, 116.3975), 39.9087, 116.3975);
        assertTrue(shift > 100 && shift < 1000);
        assertArrayEquals(new double[]{48.8566, 2.3522}, GpsUtils.wgs84_gcj02(48.8566, 2.3522), 0);
        assertArrayEquals(new double[]{48.8566, 2.3522}, GpsUtils.gcj02_wgs84(48.8566, 2.3522), 0);
    }

    @Test
    public void roundTripsLandWithinAMetre() {
        double[][] places = {{39.9087, 116.3975}, {22.5431, 114.0579}, {31.2304, 121.4737}, {45.8, 126.5}};
        for (double[] p : places) {
            double[] gcj = GpsUtils.wgs84_gcj02(p[0], p[1]);
            assertTrue(metres(GpsUtils.gcj02_wgs84(gcj[0], gcj[1]), p[0], p[1]) < 0.5);
            double[] bd = GpsUtils.gcj02_bd09(p[0], p[1]);
            assertTrue(metres(GpsUtils.bd09_gcj02(bd[0], bd[1]), p[0], p[1]) < 1);
            bd = GpsUtils.wgs84_bd09(p[0], p[1]);
            assertTrue(metres(GpsUtils.bd09_wgs84(bd[0], bd[1]), p[0], p[1]) < 1);
        }
        assertEquals(1068, GpsUtils.getDistance(39.9087, 116.3975, 31.2304, 121.4737), 5);
    }
}
