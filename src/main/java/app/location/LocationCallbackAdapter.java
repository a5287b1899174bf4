package app.location;

import android.location.Location;

final class LocationCallbackAdapter extends z0.x_2 {
    private com.google.android.gms.common.api.internal.d_2 handler;

    LocationCallbackAdapter(com.google.android.gms.common.api.internal.d_2 handler) {
        this.handler = handler;
    }

    @Override
    public final synchronized void t(Location location) {
        handler.b(new LocationResultNotifier(this, location));
    }
}
