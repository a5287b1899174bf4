/*
 * Checks each location delivery for an error code and drops it with a logged message when one is
 * set, then branches on the intent action. Both this receiver and GeoLocationService funnel into
 * the static handle.
 */
package ie.imobile.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.lang.ref.WeakReference;

import app.analytics.ConnectionManager;
import app.notification.AppSettings;
import app.notification.PushLog;
import geofence.GeofenceErrors;
import geofence.GeofenceManager;
import com.google.android.gms.location.DeviceLocation;

/** Takes the location deliveries from API 26 on; GeoLocationService hands its own here below 26. */
public class GeoLocationBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeoLocationReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        handle(context, intent);
    }

    /**
     * location_check (a fix of the check request, or an event of the fence around the last fix):
     * sends a location check and moves the fence; location_update: keeps the fix.
     */
    static void handle(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        int errorCode = DeviceLocation.errorCode(intent);
        // Any code other than -1 is treated as an error, and the delivery goes no further.
        if (errorCode != -1) {
            PushLog.log(TAG, GeofenceErrors.getErrorMessage(appContext, errorCode));
            return;
        }
        Location location = DeviceLocation.location(intent);
        // location_check sends the location even when it is null, then replaces the geofence.
        // location_update is ignored when the location is null.
        if ("location_check".equals(intent.getAction())) {
            ConnectionManager.getInstance().sendLocationCheck(appContext, location);
            GeofenceManager.getInstance().replaceGeofence(new WeakReference<>(appContext));
        } else if ("location_update".equals(intent.getAction()) && location != null) {
            AppSettings.saveLastLocation(location, appContext);
        }
    }
}
