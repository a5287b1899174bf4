package app.location;

import android.app.PendingIntent;

final class PendingIntentRequest extends LocationRequestOperation {
    final PendingIntent pendingIntent;

    PendingIntentRequest(LocationApiClient apiClient, com.google.android.gms.common.api.GoogleApiClient googleApiClient, PendingIntent pendingIntent) {
        super(googleApiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.Client client) {
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        PendingIntentCallback callback = new PendingIntentCallback(this);
        serviceClient.submitPendingIntent(this.pendingIntent, callback);
    }
}
