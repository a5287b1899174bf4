/*
 * Stand-in for Play services' LocationServices: the geofencing client, the fused location API and
 * the geofencing API; they hand on to the DeviceLocation stand-in.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;

import java.util.List;

import app.location.LocationApiClient;

public final class LocationServices {
    public static final LocationApiClient FusedLocationApi = new LocationApiClient();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static final class GeofencingClient {
        private final Context context;

        private GeofencingClient(Context context) {
            this.context = context;
        }

        /** Fails with a SecurityException without the fine location permission. */
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            Task<Void> task = new Task<>();
            try {
                DeviceLocation.addGeofences(context, request.geofences, pendingIntent);
                task.setResult(null);
            } catch (SecurityException e) {
                task.setException(e);
            }
            return task;
        }

        public Task<Void> removeGeofences(List<String> ids) {
            DeviceLocation.removeGeofences(ids);
            Task<Void> task = new Task<>();
            task.setResult(null);
            return task;
        }
    }

    public static final class GeofencingApi {
        private GeofencingApi() {
        }

        public void removeGeofences(GoogleApiClient client, List<String> ids) {
            DeviceLocation.removeGeofences(ids);
        }
    }
}
