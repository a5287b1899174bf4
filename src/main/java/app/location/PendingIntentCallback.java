/*
 * Passes the status it receives to the request's setResult, where the request's run picks it up.
 */
package app.location;

import com.google.android.gms.common.api.Status;

/** Receives the status of a PendingIntentRequest and hands it to the request. */
final class PendingIntentCallback {
    private final PendingIntentRequest request;

    PendingIntentCallback(PendingIntentRequest request) {
        this.request = request;
    }

    void onResult(Status status) {
        request.setResult(status);
    }
}
