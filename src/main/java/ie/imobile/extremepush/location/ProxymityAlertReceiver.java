package ie.imobile.extremepush.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import app.analytics.ConnectionManager;
import app.notification.PushLog;
import geofence.GeofenceErrors;
import location.DeviceLocation;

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
        int transition = DeviceLocation.transition(intent);
        Location location = DeviceLocation.location(intent);
        for (String id : DeviceLocation.geofenceIds(intent)) {
            if (transition == 1) {
                ConnectionManager.getInstance().sendLocationHit(appContext, id, location);
            } else if (transition == 2) {
                ConnectionManager.getInstance().sendLocationExit(appContext, id, location);
            }
        }
    }
}
