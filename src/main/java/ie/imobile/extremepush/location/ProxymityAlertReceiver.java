/*
 * Turns each geofence delivery into one hit or exit request per triggered geofence id, all
 * carrying the same triggering location. An error code is logged and the delivery dropped.
 */
package ie.imobile.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.analytics.ConnectionManager;
import app.notification.PushLog;
import geofence.GeofenceErrors;
import com.google.android.gms.location.DeviceLocation;
import com.google.android.gms.location.Geofence;

/** Geofence events on the server's locations: a hit on entering, an exit on leaving, per location id. */
public class ProxymityAlertReceiver extends BroadcastReceiver {
    private static final String TAG = "ProxymityAlertReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        int errorCode = DeviceLocation.errorCode(intent);
        if (errorCode != -1) {
            PushLog.log(TAG, GeofenceErrors.getErrorMessage(appContext, errorCode));
            return;
        }
        // Transition and location are read once because a single delivery can trigger several
        // geofences.
        int transition = DeviceLocation.transition(intent);
        Location location = DeviceLocation.location(intent);
        for (String id : DeviceLocation.geofenceIds(intent)) {
            // Transitions other than enter and exit, such as dwell, send nothing.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                ConnectionManager.getInstance().sendLocationHit(appContext, id, location);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                ConnectionManager.getInstance().sendLocationExit(appContext, id, location);
            }
        }
    }
}
