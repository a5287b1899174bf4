/*
 * Holds one GoogleApiClient built over a LocationServiceClient, with this object as its connection
 * callback. init must run before getInstance, which otherwise returns null, and calling init again
 * replaces the instance. connect starts the connection, and onConnected starts location checks
 * with the interval, distance and update rate from AppSettings, then geofence monitoring.
 */
package google;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;

import app.location.LocationServiceClient;
import app.notification.AppSettings;
import geofence.GeofenceManager;
import geofence.LocationChecker;

/** Holds the Play services API client; once it connects, the location checks and geofencing start. */
public class GoogleApiManager implements GoogleApiClient.ConnectionCallbacks {
    private static GoogleApiManager instance;

    private final Context context;
    private final GoogleApiClient googleApiClient;

    private GoogleApiManager(Context context) {
        // Keeping the application context means the long-lived singleton never holds an activity.
        this.context = context.getApplicationContext();
        googleApiClient = new GoogleApiClient(new LocationServiceClient(this.context), this);
    }

    public static void init(Context context) {
        instance = new GoogleApiManager(context);
    }

    public static boolean isInitialised() {
        return instance != null;
    }

    public static GoogleApiManager getInstance() {
        return instance;
    }

    public boolean isReady() {
        return googleApiClient.isConnected();
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public void connect() {
        googleApiClient.connect();
    }

    @Override
    public void onConnected() {
        LocationChecker.getInstance().startLocationCheck(context, AppSettings.getLocationCheckInterval(context),
                AppSettings.getLocationDistance(context), AppSettings.getLocationUpdateRate(context));
        GeofenceManager.getInstance().startMonitoring();
    }
}
