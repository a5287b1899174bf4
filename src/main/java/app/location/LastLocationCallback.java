/*
 * Receives a one-shot location result and hands it to a waiting thread. A successful status stores
 * the location in the shared AtomicReference. The latch is counted down on every call, so a waiter
 * is released even on failure and then finds the reference unchanged.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

final class LastLocationCallback extends LocationResultCallback {
    final AtomicReference resultRef;
    final CountDownLatch latch;

    LastLocationCallback(LocationApiClient apiClient, AtomicReference atomicReference, CountDownLatch countDownLatch) {
        super();
        resultRef = atomicReference;
        latch = countDownLatch;
    }

    @Override
    public final void onLocationResult(Status status, Location location) {
        if (status.isSuccess()) {
            resultRef.set(location);
        }
        latch.countDown();
    }
}
