package app.location;

import android.app.PendingIntent;

final class PendingIntentRequest extends LocationRequestOperation {
    final PendingIntent pendingIntent;

    PendingIntentRequest(LocationApiClient apiClient, j0.f_2 googleApiClient, PendingIntent pendingIntent) {
        super(googleApiClient);
        this.pendingIntent = pendingIntent;
    }

    @Override
    protected final void p(j0.a_2.b_2 client) {
        LocationServiceClient serviceClient = (LocationServiceClient) client;
        PendingIntentCallback callback = new PendingIntentCallback(this);
        serviceClient.submitPendingIntent(this.pendingIntent, callback);
    }
}
