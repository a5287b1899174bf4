/*
 * Turns a geofencing error code into a readable message, and for code 1000 it also rebuilds
 * geofences from the stored locations before returning.
 */
package geofence;

import android.content.Context;
import android.text.TextUtils;

import app.analytics.LocationsResponseHandler;
import app.analytics.MessageParser;

import app.notification.AppSettings;
import app.notification.PushLog;

public class GeofenceErrors {

	public static String getErrorMessage(Context context, int errorCode) {
		String errorMessage = "";
		switch (errorCode) {
			case 1000:
				errorMessage = "Geofence not available";
				// Fall back to the stored locations when geofencing is unavailable
				try {
					// The fallback runs only once a push token is stored. It clears the saved last
					// location and re-registers geofences parsed from the cached locations JSON.
					if (!TextUtils.isEmpty(AppSettings.getPushToken(context))) {
						AppSettings.setPushToken(AppSettings.getPushToken(context), context);
						AppSettings.setLastLocation(context, null);
						LocationsResponseHandler locationsManager = new LocationsResponseHandler(context.getApplicationContext());
						locationsManager.updateGeofences(MessageParser.parseLocations(AppSettings.getLocationsJson(context), context));
					}
				} catch(Exception e) {
					PushLog.log("Geofence", "Did not initialise fallback procedure");
				}

				break;
			case 1001:
				errorMessage = "Too many geofences";
				break;
			case 1002:
				errorMessage = "Too many pending intents";
				break;
			default:
				errorMessage = "Unknown geofence error. Code = " + errorCode;
		}
		return errorMessage;
	}
}
