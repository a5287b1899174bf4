/*
 * Location request operation that delivers updates to a PendingIntent. When doExecute runs with
 * the connected client, it casts the client to LocationServiceClient. It then submits the stored
 * intent together with a PendingIntentCallback bound to this operation.
 */
package app.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

final class PendingIntentRequest extends LocationRequestOperation {
    final PendingIntent pendingIntent;

    PendingIntentRequest(LocationApiClient apiClient, GoogleApiClient googleApiClient, PendingIntent pendingIntent) {
        super(googleApiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(Api.Client client) {
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        PendingIntentCallback callback = new PendingIntentCallback(this);
        serviceClient.submitPendingIntent(this.pendingIntent, callback);
    }
}
