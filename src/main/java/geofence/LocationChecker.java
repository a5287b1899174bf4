/*
 * Registers periodic location requests with the fused location provider and reads the last known
 * location through the shared Google API client. startLocationCheck is the entry point: it
 * refreshes PushManager.contextRef, then, with location permission, registers a low-power check
 * request and, unless disabled, an update request. Without permission it retries later on Android
 * M and above. Both requests deliver to GeoLocationBroadcastReceiver from Oreo on and to
 * GeoLocationService below, told apart by the actions location_check and location_update, and are
 * only registered while the client is connected.
 */
package geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import com.google.android.gms.location.LocationRequest;

import google.GoogleApiManager;
import app.notification.AppSettings;
import notification.PermissionHelper;
import app.notification.PushLog;
import push.PushManager;

import ie.imobile.extremepush.location.GeoLocationBroadcastReceiver;
import ie.imobile.extremepush.location.GeoLocationService;

import java.lang.ref.WeakReference;

import com.google.android.gms.location.LocationServices;

public class LocationChecker {

	protected static final String TAG = "LocationChecker";

	/**
	 * Counts delayed permission retries and is shared by every startLocationCheck call.
	 */
	private static int retryCount = 0;
	private static LocationChecker instance = null;

	private LocationChecker() {
	}

	public static LocationChecker getInstance() {

		if (instance == null) {
			instance = new LocationChecker();
		}

		return instance;
	}

	// Interval is given in minutes
	private void requestLocationChecks(final Context context, final long interval, final float distance) {
		try {
			LocationRequest checkRequest = LocationRequest.create();
			checkRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			// Example: interval 15 gives 900000 ms, with a fastest interval of 450000 ms. Smallest
			// displacement is in metres, so moves shorter than distance deliver no update.
			checkRequest.setInterval(interval * 60000L);
			checkRequest.setFastestInterval((interval * 60000L) / 2L);
			checkRequest.setSmallestDisplacement(distance);
			PendingIntent checkPendingIntent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent checkIntent = new Intent(context, GeoLocationBroadcastReceiver.class);
				checkIntent.setAction("location_check");
				// The action keeps this PendingIntent apart from the location_update one, though
				// both use request code 0. FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
				// refreshes its extras.
				checkPendingIntent = PendingIntent.getBroadcast(context, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Intent checkIntent = new Intent(context, GeoLocationService.class);
				checkIntent.setAction("location_check");
				checkPendingIntent = PendingIntent.getService(context, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			// When the client is not connected the request is skipped and only logged, and nothing
			// here retries it.
			if (GoogleApiManager.getInstance().getGoogleApiClient().isConnected()) {
				PushLog.log(TAG, "Google API Connected - setLocationCheckUpdates");
				LocationServices.FusedLocationApi.requestLocationUpdates(GoogleApiManager.getInstance().getGoogleApiClient(), checkRequest, checkPendingIntent);
			} else {
				PushLog.log(TAG, "Google API NOT Connected - setLocationCheckUpdates");
			}
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PushLog.log(TAG, "Location runtime permission revoked?");
			}
			PushLog.error(TAG, e.getMessage());
		}
	}


	// Interval is given in seconds
	private void requestLocationUpdates(final Context context, final long interval) {
		try {
			LocationRequest locationRequest = LocationRequest.create();
			locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
			// Example: interval 60 gives updates about every 60000 ms.
			locationRequest.setInterval(interval * 1000L);
			PendingIntent pendingIntent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Intent intent = new Intent(context, GeoLocationBroadcastReceiver.class);
				intent.setAction("location_update");
				pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			} else {
				Intent intent = new Intent(context, GeoLocationService.class);
				intent.setAction("location_update");
				pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			}

			if (GoogleApiManager.getInstance().getGoogleApiClient().isConnected()) {
				PushLog.log(TAG, "Google API Connected - setLocationCheckRate");
				LocationServices.FusedLocationApi.requestLocationUpdates(GoogleApiManager.getInstance().getGoogleApiClient(), locationRequest, pendingIntent);
			} else {
				PushLog.log(TAG, "Google API NOT Connected - setLocationCheckRate");
			}
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PushLog.log(TAG, "Location runtime permission revoked?");
			}
			PushLog.error(TAG, e.getMessage());
		}
	}

	/**
	 * Returns null when the client is not initialised or not connected, when an exception is
	 * thrown, or when the provider has no fix.
	 */
	public Location getLastKnownLocation() {

		Location location = null;

		try {
			if (GoogleApiManager.isInitialised()) {
				if (GoogleApiManager.getInstance().getGoogleApiClient().isConnected()) {
					PushLog.log(TAG, "Google API Connected - getLastKnownLocation");
					location = LocationServices.FusedLocationApi.getLastLocation(GoogleApiManager.getInstance().getGoogleApiClient());
				} else {
					PushLog.log(TAG, "Google API NOT Connected - getLastKnownLocation");
				}
			}

			return location;
		} catch (Exception e) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				PushLog.log(TAG, "Location runtime permission revoked?");
			}
			PushLog.error(TAG, e.getMessage());
		}

		return null;
	}

	public void startLocationCheck(final Context context, final long interval, final float distance, final long updateRate) {
		if (context != null) {
			// Stores the application context, which the geofence code reads back through
			// PushManager.contextRef.
			PushManager.contextRef = new WeakReference<>(context.getApplicationContext());
		}

		if (!PermissionHelper.checkPermission(context)) {
			// Without permission, retry up to three times after a delay
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// new Handler() binds to the calling thread's Looper, so this must run on a thread
				// that has one, such as the main thread. Below M nothing is scheduled.
				final Handler handler = new Handler();
				// The delay treats interval as seconds, so interval 15 waits 15000 ms. Up to three
				// retries run, then the fourth delayed run resets retryCount to 0 and stops, and a
				// later call with permission also resets it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (retryCount < 3) {
							retryCount++;
							PushLog.log(TAG, "Retrying location check");
							startLocationCheck(context, interval, distance, updateRate);
						} else {
							retryCount = 0;
						}
					}
				}, interval * 1000L);
			}
		} else {
			retryCount = 0;
			requestLocationChecks(context, interval, distance);
			if (!AppSettings.isLocationUpdatesDisabled(context)) {
				// updateRate is in seconds, and 0 or less requests no updates.
				if (updateRate > 0) {
					requestLocationUpdates(context, updateRate);
				}
			}
		}
	}
}
