/*
 * Answers location calls on the caller's thread. Both methods hand the work to DeviceLocation and
 * call the callback before returning, always with Status.SUCCESS, so a caller waiting on the
 * callback has its answer at once.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.DeviceLocation;

/** The location API's client: it talks to the device's location service. */
public final class LocationServiceClient implements Api.Client {
    private final Context context;

    public LocationServiceClient(Context context) {
        this.context = context;
    }

    void submitPendingIntent(PendingIntent pendingIntent, PendingIntentCallback callback) {
        // If requestUpdates throws, the callback is never called, and the request's status stays
        // unset.
        DeviceLocation.requestUpdates(context, pendingIntent);
        callback.onResult(Status.SUCCESS);
    }

    void getLastLocation(LocationResultCallback callback) {
        callback.onLocationResult(Status.SUCCESS, DeviceLocation.lastLocation(context));
    }
}
