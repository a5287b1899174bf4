package app.location;

import android.location.Location;
import android.location.LocationListener;

import com.google.android.gms.common.api.internal.d_2;

/** Tells a location listener of a fix that reached a LocationCallbackAdapter. */
final class LocationResultNotifier implements d_2.Notifier<LocationListener> {
    private final Location location;

    LocationResultNotifier(LocationCallbackAdapter adapter, Location location) {
        this.location = location;
    }

    @Override
    public void a(LocationListener listener) {
        listener.onLocationChanged(location);
    }
}
