/*
 * Stand-in for the device side of Play services location: the last fix, the PendingIntents of the
 * location requests and the monitored geofences with their PendingIntents. The host sets fixes and
 * fires geofence events; the receivers read a delivery with transition/geofenceIds/location/errorCode.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceLocation {
    /** The fused location extra that carries a fix (also the fix of a geofence event). */
    public static final String EXTRA_LOCATION = "com.google.android.location.LOCATION";
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR = "gms_error_code";

    private static Context context;
    private static Location last;
    private static final Set<PendingIntent> requests = new LinkedHashSet<>();
    private static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    private static final Map<String, PendingIntent> geofenceIntents = new LinkedHashMap<>();

    private DeviceLocation() {
    }

    /** Refuses callers without the fine location permission, as the real service does; keeps the context for deliveries. */
    private static void checkPermission(Context caller) {
        if (caller.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION permission");
        }
        context = caller.getApplicationContext();
    }

    /** A location request: every later fix goes to pendingIntent. */
    public static synchronized void requestUpdates(Context caller, PendingIntent pendingIntent) {
        checkPermission(caller);
        requests.add(pendingIntent);
    }

    public static synchronized Location lastLocation(Context caller) {
        checkPermission(caller);
        return last;
    }

    static synchronized void addGeofences(Context caller, List<Geofence> list, PendingIntent pendingIntent) {
        checkPermission(caller);
        for (Geofence geofence : list) {
            geofences.put(geofence.getRequestId(), geofence);
            geofenceIntents.put(geofence.getRequestId(), pendingIntent);
        }
    }

    static synchronized void removeGeofences(List<String> ids) {
        geofences.keySet().removeAll(ids);
        geofenceIntents.keySet().removeAll(ids);
    }

    // ---- the host's side ----

    /** A new fix: it becomes the last location and goes to every location request. */
    public static synchronized void setFix(Location fix) {
        last = fix;
        for (PendingIntent pendingIntent : new ArrayList<>(requests)) {
            send(pendingIntent, new Intent().putExtra(EXTRA_LOCATION, fix));
        }
    }

    /** Enters the geofence; false when no geofence of that id watches entering. */
    public static boolean enter(String geofenceId) {
        return fire(geofenceId, Geofence.GEOFENCE_TRANSITION_ENTER);
    }

    /** Leaves the geofence; false when no geofence of that id watches leaving. */
    public static boolean exit(String geofenceId) {
        return fire(geofenceId, Geofence.GEOFENCE_TRANSITION_EXIT);
    }

    private static synchronized boolean fire(String geofenceId, int transition) {
        Geofence geofence = geofences.get(geofenceId);
        if (geofence == null || (geofence.getTransitionTypes() & transition) == 0) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(geofenceId);
        send(geofenceIntents.get(geofenceId), new Intent().putExtra(EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(EXTRA_IDS, ids).putExtra(EXTRA_LOCATION, last));
        return true;
    }

    /** A geofencing error: its code goes to each geofence PendingIntent. */
    public static synchronized void error(int code) {
        for (PendingIntent pendingIntent : new LinkedHashSet<>(geofenceIntents.values())) {
            send(pendingIntent, new Intent().putExtra(EXTRA_ERROR, code));
        }
    }

    public static synchronized List<String> geofenceIds() {
        return new ArrayList<>(geofences.keySet());
    }

    public static synchronized Geofence geofence(String id) {
        return geofences.get(id);
    }

    public static synchronized List<PendingIntent> requests() {
        return new ArrayList<>(requests);
    }

    public static synchronized void reset() {
        last = null;
        requests.clear();
        geofences.clear();
        geofenceIntents.clear();
    }

    private static void send(PendingIntent pendingIntent, Intent data) {
        try {
            pendingIntent.send(context, 0, data);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- reading a delivery ----

    /** 1 enter, 2 exit, -1 when the delivery is no geofence event. */
    public static int transition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<String> geofenceIds(Intent intent) {
        return intent.getStringArrayListExtra(EXTRA_IDS);
    }

    public static Location location(Intent intent) {
        return intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /** The geofencing error code, -1 when there is none. */
    public static int errorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR, -1);
    }
}
