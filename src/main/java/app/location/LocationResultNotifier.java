/*
 * Holds one fix. When a ListenerHolder runs it with a listener, the fix goes to that listener's
 * onLocationChanged.
 */
package app.location;

import android.location.Location;
import android.location.LocationListener;

import com.google.android.gms.common.api.internal.ListenerHolder;

/** Tells a location listener of a fix that reached a LocationCallbackAdapter. */
final class LocationResultNotifier implements ListenerHolder.Notifier<LocationListener> {
    private final Location location;

    LocationResultNotifier(LocationCallbackAdapter adapter, Location location) {
        this.location = location;
    }

    @Override
    public void notifyListener(LocationListener listener) {
        // Every listener this notifier runs with gets the same Location object.
        listener.onLocationChanged(location);
    }
}
