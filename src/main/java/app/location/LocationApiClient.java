/*
 * Gives callers two location calls. An update request runs a PendingIntentRequest, whose run
 * returns the status its callback set. The last-location lookup waits on a latch for its callback
 * to deliver a fix.
 */
package app.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The fused location API (LocationServices.FusedLocationApi): location requests and the last
 * location, run on the location client of a connected API client.
 */
public final class LocationApiClient {

    /** Registers pendingIntent for the device's fixes; gives the status the request ended with. */
    public Status requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent pendingIntent) {
        return new PendingIntentRequest(this, client, pendingIntent).run();
    }

    /** The last location, null when there is none or it does not come within 5 seconds. */
    public Location getLastLocation(GoogleApiClient client) throws InterruptedException {
        AtomicReference<Location> result = new AtomicReference<>();
        CountDownLatch latch = new CountDownLatch(1);
        ((LocationServiceClient) client.getClient()).getLastLocation(new LastLocationCallback(this, result, latch));
        // await's boolean result is ignored. After a timeout, whatever the holder has is returned,
        // which is null if nothing was set. An interrupt comes out as InterruptedException.
        latch.await(5, TimeUnit.SECONDS);
        return result.get();
    }
}
