/*
 * Lazily creates one shared receiver, so unregister targets the same object any registration used.
 * Calling unregister when nothing is registered is harmless: the failure is logged and ignored.
 */
package ie.imobile.extremepush.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notification.PushLog;

/** The one receiver of beacon results; this app scans for no beacons, so none reach it. */
public class BeaconLocationReceiver extends BroadcastReceiver {
    private static final String TAG = "BeaconLocationReceiver";
    private static BeaconLocationReceiver receiver;

    public static BeaconLocationReceiver getInstance() {
        if (receiver == null) {
            receiver = new BeaconLocationReceiver();
        }
        return receiver;
    }

    /** Beacons are off: stops receiving beacon results if it was registered for them. */
    public void unregister(Context context) {
        try {
            // Unregistering goes through the application context, so it matches a registration
            // made on that context. When none exists, the platform throws
            // IllegalArgumentException, which is caught and logged.
            context.getApplicationContext().unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            PushLog.log(TAG, "Beacon receiver not registered");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
