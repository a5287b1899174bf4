/*
 * Starts location tracking in a way that depends on the Android version. From Oreo on it hands off
 * to GeofenceManager.startLocation, and below that it starts GeoLocationService with an explicit
 * intent, logging a SecurityException instead of throwing.
 */
package geofence;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.notification.PushLog;

import ie.imobile.extremepush.location.GeoLocationService;

public class GeoServiceStarter {
	private static String TAG = "GeoServiceStarter";

	public static void startGeoService(Context context) {
		final Intent geoLocationIntent = new Intent(context, GeoLocationService.class);
		geoLocationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				GeofenceManager.getInstance().startLocation(context);
			} else {
				context.startService(geoLocationIntent);
			}
		} catch (SecurityException e) {
			PushLog.log(TAG, "Problem starting service");
		}
	}
}
