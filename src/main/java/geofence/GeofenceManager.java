/*
 * Keeps one exit geofence centred on the device's last known location and re-centres it when the
 * device leaves. startMonitoring and startLocation set things up: they replay cached location
 * data, connect the Google API client when needed and add the geofence once a location is known.
 * addGeofence replaces the tracked static list with that single geofence, and replaceGeofence
 * removes the tracked one and adds a fresh one at the current location. The tracked list, the
 * needsRetry flag and PushManager.contextRef are shared static state, and most work sits in try
 * blocks that only log failures.
 */
package geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import app.analytics.ConnectionManager;
import app.analytics.LocationsResponseHandler;
import app.analytics.MessageParser;

import google.GoogleApiManager;

import app.notification.AppSettings;
import notification.PermissionHelper;
import app.notification.PushLog;

import push.PushManager;

import ie.imobile.extremepush.beacons.BeaconLocationReceiver;
import ie.imobile.extremepush.location.GeoLocationBroadcastReceiver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GeofenceManager {
	private static GeofenceManager instance = null;
	private GeofenceManager() {
	}
	public static GeofenceManager getInstance() {
		if (instance == null) {
			instance = new GeofenceManager();
		}
		return instance;
	}

	/**
	 * Tracked geofences, null until first counted or added. After addGeofence it holds exactly one
	 * entry.
	 */
	private static ArrayList<Geofence> geofences = null;

	/**
	 * Set by startMonitoring when location permission is missing; nothing in this class clears it.
	 */
	public static boolean needsRetry = false;

	public void startMonitoring() {
		try {

			// With a stored push token, the cached locations JSON is fed to the response handler
			// as if it were a fresh 200 response, restoring the location geofences without a
			// network call.
			if (AppSettings.getPushToken(PushManager.contextRef.get()) != null && !AppSettings.getPushToken(PushManager.contextRef.get()).equals("")) {
				LocationsResponseHandler locationsResponseHandler = new LocationsResponseHandler(PushManager.contextRef.get());
				locationsResponseHandler.onSuccess(200, null, AppSettings.getLocationsJson(PushManager.contextRef.get()));
			}

			// getGeofenceCount may start connecting the Google API client and return 1 instead of
			// 0, which skips this step until the client is ready.
			if (getInstance().getGeofenceCount(PushManager.contextRef.get()) == 0 && LocationChecker.getInstance().getLastKnownLocation() != null) {
				addGeofence(LocationChecker.getInstance().getLastKnownLocation());
				// Also reports the same location the new geofence is centred on.
				ConnectionManager.getInstance().sendLocationCheck(PushManager.contextRef.get().getApplicationContext(), LocationChecker.getInstance().getLastKnownLocation());
			}

			if (!PermissionHelper.checkPermission(PushManager.contextRef.get())) {
				needsRetry = true;
			}
		} catch (Exception e) {
			PushLog.log("LocationsCheckGeofence", "Failed to begin location monitioring");
		}
	}

	public void addGeofence(Location location) {
		try {
			if (PushManager.contextRef.get() != null) {
				if (location != null) {

					// Stored location geofences are re-registered before the exit geofence is
					// added.
					if (!TextUtils.isEmpty(AppSettings.getLocationsJson(PushManager.contextRef.get()))) {
						LocationsResponseHandler locationsManager = new LocationsResponseHandler(PushManager.contextRef.get());
						locationsManager.updateGeofences(MessageParser.parseLocations(AppSettings.getLocationsJson(PushManager.contextRef.get()), PushManager.contextRef.get()));
					}

					AppSettings.saveLastLocation(location, PushManager.contextRef.get());

					// A new list replaces any old one, so only this geofence is tracked, and
					// replaceGeofence finds it at index 0.
					geofences = new ArrayList<Geofence>();
					// The fixed request id lets replaceGeofence remove this geofence later. The
					// radius comes from settings, and it never expires.
					Geofence geofence = new Geofence.Builder()
							.setRequestId("XP_Location_GEO")
							.setCircularRegion(location.getLatitude(), location.getLongitude(), AppSettings.getGeofenceRadius(PushManager.contextRef.get()))
							.setExpirationDuration(Geofence.NEVER_EXPIRE)
							.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
							.build();
					geofences.add(geofence);

					// With INITIAL_TRIGGER_EXIT, a device already outside the circle when the
					// request is added gets an exit event right away.
					GeofencingRequest geofencingRequest = new GeofencingRequest.Builder()
							.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)
							.addGeofences(geofences)
							.build();

					PendingIntent pendingIntent = null;
					Intent intent = new Intent(PushManager.contextRef.get(), GeoLocationBroadcastReceiver.class);
					intent.setAction("location_check");
					// Uses the same action as LocationChecker, so geofence events arrive as
					// location_check. FLAG_MUTABLE lets the geofence event fill in its extras.
					pendingIntent = PendingIntent.getBroadcast(PushManager.contextRef.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

					// Completion is only logged; the tracked list was already replaced whether or
					// not the add succeeds.
					LocationServices.getGeofencingClient(PushManager.contextRef.get()).addGeofences(geofencingRequest, pendingIntent)
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									try {
										if (task.isSuccessful()) {
											PushLog.log("LocationsCheckGeofence", "New LocationsCheck geo added");
										} else {
											PushLog.log("LocationsCheckGeofence", "New LocationsCheck geo not added");
										}
									} catch (Exception e) {
										PushLog.logException("LocationsCheckGeofence", e);
									}
								}
							});
				}
			}
		} catch (Exception e) {
			PushLog.log("LocationsCheckGeofence", "failed to add geofences");
		}
	}

	/**
	 * The count has a side effect on first use. Example: with geofences null and the client ready,
	 * an empty list is created and 0 returned, so callers add a geofence; if the client is not
	 * ready, startLocation begins connecting and 1 is returned, so callers hold off.
	 */
	public int getGeofenceCount(Context context) {

		if (geofences == null) {
			if (GoogleApiManager.isInitialised() && GoogleApiManager.getInstance().isReady()) {
				geofences = new ArrayList<Geofence>();
				return 0;
			} else {
				startLocation(context);
				return 1;
			}
		}

		return geofences.size();
	}

	public void replaceGeofence(WeakReference<Context> contextRef) {
		try {
			// Removes only the first tracked geofence, by its request id.
			if (geofences != null && geofences.size() > 0) {
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(geofences.get(0).getRequestId());


				// Without a usable context, the removal falls back to the older GeofencingApi
				// through the shared GoogleApiClient.
				if (contextRef == null || contextRef.get() == null) {
					LocationServices.GeofencingApi.removeGeofences(GoogleApiManager.getInstance().getGoogleApiClient(), ids);
				} else {
					LocationServices.getGeofencingClient(contextRef.get()).removeGeofences(ids)
							.addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(Task<Void> task) {
									try {
										if (task.isSuccessful()) {
											PushLog.log("LocationsCheckGeofence", "Old locationsCheck geo removed");
										} else {
											PushLog.log("LocationsCheckGeofence", "Old locationsCheck geo not removed");
										}
									} catch (Exception e) {
										PushLog.logException("LocationsCheckGeofence", e);
									}
								}
							});
				}
				// The entry is dropped at once, without waiting for the removal to finish.
				geofences.remove(0);
			}
			// If no location is known, the list is left empty, so the next getGeofenceCount
			// returns 0.
			if (LocationChecker.getInstance().getLastKnownLocation() != null) {
				addGeofence(LocationChecker.getInstance().getLastKnownLocation());
			}
		} catch (Exception e) {
			PushLog.log("LocationsCheckGeofence", "Failed to begin replace geofences");
		}

	}

	public void startLocation(Context context) {
		try {

			// Nothing is connected or added when location service is not allowed in settings.
			if (AppSettings.isLocationServiceAllowed(context)) {
				if (!GoogleApiManager.isInitialised()) {
					GoogleApiManager.init(context);
				}

				// If the client is already connecting or connected, the geofence is added right
				// away. While it is still connecting, getLastKnownLocation returns null and
				// addGeofence does nothing. Otherwise a connection is started.
				if (GoogleApiManager.getInstance().getGoogleApiClient().isConnecting() || GoogleApiManager.getInstance().getGoogleApiClient().isConnected()) {
					addGeofence(LocationChecker.getInstance().getLastKnownLocation());
				} else {
					GoogleApiManager.getInstance().connect();
				}
			}

			// Runs whether or not location is allowed: from Oreo on, the beacon receiver is
			// unregistered when beacons are disabled.
			if ((!AppSettings.isBeaconEnabled(context)) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
				BeaconLocationReceiver.getInstance().unregister(context);
			}
		} catch (Exception e) {
			PushLog.log("LocationsCheckGeofence", "failed to start location");
		}
	}
}
