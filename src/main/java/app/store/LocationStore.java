/*
 * Stores the raw locations response text in AppSettings, unparsed.
 */
package app.store;

import android.content.Context;

import app.notification.AppSettings;

public class LocationStore {

    /** Keeps the locations answer; AppSettings.getLocationsJson gives it back. */
    public static void save(String response, Context context) {
        AppSettings.setLocationsJson(response, context);
    }
}
