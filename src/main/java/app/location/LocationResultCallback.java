/*
 * LocationServiceClient calls it once, on the caller's thread, with Status.SUCCESS and the device
 * location.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.Status;

/** Receives the answer of a location lookup. */
abstract class LocationResultCallback {
    public abstract void onLocationResult(Status status, Location location);
}
