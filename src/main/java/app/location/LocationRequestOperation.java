/*
 * Base for one location call. run hands the API client's client to doExecute and returns whatever
 * status setResult stored in the meantime. The status starts as null, so run returns null unless
 * setResult is called before doExecute returns.
 */
package app.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/** A call of the location API: doExecute(client) runs it on the API client's location client. */
abstract class LocationRequestOperation {
    private final GoogleApiClient googleApiClient;
    private Status status;

    LocationRequestOperation(GoogleApiClient googleApiClient) {
        this.googleApiClient = googleApiClient;
    }

    protected abstract void doExecute(Api.Client client);

    /** Runs the call and gives the status it was answered with. */
    final Status run() {
        doExecute(googleApiClient.getClient());
        return status;
    }

    final void setResult(Status status) {
        this.status = status;
    }
}
