/*
 * Bridges location updates to a ListenerHolder by wrapping each new location, with this adapter,
 * in a LocationResultNotifier passed to notifyListener. The method is synchronized, so updates are
 * handed over one at a time.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;

final class LocationCallbackAdapter implements LocationListener {
    private ListenerHolder handler;

    LocationCallbackAdapter(ListenerHolder handler) {
        this.handler = handler;
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        handler.notifyListener(new LocationResultNotifier(this, location));
    }
}
