package app.location;

import android.location.Location;

final class LocationCallbackAdapter implements com.google.android.gms.location.LocationListener {
    private com.google.android.gms.common.api.internal.ListenerHolder handler;

    LocationCallbackAdapter(com.google.android.gms.common.api.internal.ListenerHolder handler) {
        this.handler = handler;
    }

    @Override
    public final synchronized void onLocationChanged(Location location) {
        handler.notifyListener(new LocationResultNotifier(this, location));
    }
}
