package com.ralvodex.nativeLocation;

/**
 * Settings that initLocationConfig changes and the timer, the notification and
 * LocationUtils.getLatestLocation read.
 */
public class Constance {
    /** Milliseconds between two results handed to JS, and how long a GPS fix stays fresh. */
    public static int locationInterval = 5000;
    /**
     * Title and body of the location notification; initLocationConfig can replace both.
     */
    public static String notificationContentTitle = "Location";
    public static String notificationContentText = "Locating in the background";
}
