/*
 * Stand-in for Play services' LocationRequest: priority g, interval f and fastest interval e (ms),
 * smallest displacement (m), with the real defaults.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    private int priority = 102;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest g(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest f(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest e(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        smallestDisplacement = metres;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
