/*
 * Stateless coordinate maths. WGS84 to GCJ-02 adds a polynomial-and-sine offset computed around
 * (35, 105) and scales it to degrees using the ellipsoid radii at that latitude. GCJ-02 and BD-09
 * convert through a small perturbed polar transform plus a fixed shift, and the composite
 * conversions chain the two. Reverse GCJ-02 is solved by iteration, reverse BD-09 by direct
 * subtraction, and getDistance stands apart from the rest.
 */
package com.ralvodex.nativeLocation;

/**
 * Conversions between WGS84, GCJ-02 (Krasovsky ellipsoid, applied inside China only) and BD-09.
 * Each takes (lat, lon) and returns {lat, lon}.
 */
public class GpsUtils {
    private static final double PI = Math.PI;
    private static final double X_PI = PI * 3000.0 / 180.0;
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double EARTH_RADIUS_KM = 6378.137;

    /**
     * Points outside the latitude and longitude box come back unchanged, so the offset applies
     * only inside it.
     */
    public static double[] wgs84_gcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        // Both offsets are computed from the position relative to longitude 105, latitude 35.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // magic is 1 - EE·sin²φ. The latitude offset is divided by the meridian radius
        // A(1-EE)/magic^1.5 and the longitude offset by the parallel's radius A·cosφ/√magic, which
        // turns both into degrees.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{lat + dLat, lon + dLon};
    }

    /** The inverse of wgs84_gcj02, found by iterating until the round trip matches. */
    public static double[] gcj02_wgs84(double lat, double lon) {
        // The GCJ-02 point itself is the first guess, and each pass subtracts the round-trip
        // error. It stops once both errors are below 1e-10 degrees or after 30 passes; outside the
        // box the first error is already zero and the input comes back.
        double wgsLat = lat;
        double wgsLon = lon;
        for (int i = 0; i < 30; i++) {
            double[] gcj = wgs84_gcj02(wgsLat, wgsLon);
            double dLat = gcj[0] - lat;
            double dLon = gcj[1] - lon;
            wgsLat -= dLat;
            wgsLon -= dLon;
            if (Math.abs(dLat) < 1e-10 && Math.abs(dLon) < 1e-10) {
                break;
            }
        }
        return new double[]{wgsLat, wgsLon};
    }

    public static double[] gcj02_bd09(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        // z·sinθ is the latitude and z·cosθ the longitude, because atan2 took (lat, lon); the
        // 0.006 and 0.0065 shifts are added last.
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }

    public static double[] bd09_gcj02(double lat, double lon) {
        // Undoes the shift first, then subtracts the perturbations evaluated at the shifted point
        // instead of solving for them, so the round trip is close but not exact.
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }

    public static double[] wgs84_bd09(double lat, double lon) {
        double[] gcj = wgs84_gcj02(lat, lon);
        return gcj02_bd09(gcj[0], gcj[1]);
    }

    public static double[] bd09_wgs84(double lat, double lon) {
        double[] gcj = bd09_gcj02(lat, lon);
        return gcj02_wgs84(gcj[0], gcj[1]);
    }

    /** Great-circle distance in kilometres. */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double radLat1 = Math.toRadians(lat1);
        double radLat2 = Math.toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = Math.toRadians(lng1) - Math.toRadians(lng2);
        // Haversine form: (0,0) to (1,0) is one degree of arc, about 111.32 km with this radius.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        return s * EARTH_RADIUS_KM;
    }

    private static boolean outOfChina(double lat, double lon) {
        // Longitude in [72.004, 137.8347] and latitude in [0.8293, 55.8271] count as inside, and
        // every point in that box is shifted.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320.0 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
