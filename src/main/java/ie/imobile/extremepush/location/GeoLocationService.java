/*
 * Handles each start command once and then stops. A start with no action starts location and
 * geofencing; any other action is a delivery passed to GeoLocationBroadcastReceiver.handle.
 */
package ie.imobile.extremepush.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import geofence.GeofenceManager;

/** Below API 26: a plain start starts location and geofencing; deliveries go to the receiver's handling. */
public class GeoLocationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getAction() == null) {
            GeofenceManager.getInstance().startLocation(this);
        } else {
            GeoLocationBroadcastReceiver.handle(this, intent);
        }
        // stopSelf(startId) stops only if no newer start has arrived, and START_NOT_STICKY keeps
        // the system from restarting the service after it is killed.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
