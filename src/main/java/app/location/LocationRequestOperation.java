package app.location;

import com.google.android.gms.common.api.Status;

/** A call of the location API: p(client) runs it on the API client's location client. */
abstract class LocationRequestOperation {
    private final j0.f_2 googleApiClient;
    private Status status;

    LocationRequestOperation(j0.f_2 googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    protected abstract void p(j0.a_2.b_2 client);

    /** Runs the call and gives the status it was answered with. */
    final Status run() {
        p(googleApiClient.getClient());
        return status;
    }

    final void setResult(Status status) {
        this.status = status;
    }
}
