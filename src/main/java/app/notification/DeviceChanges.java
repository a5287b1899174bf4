/*
 * Gathers the device attributes whose current value differs from the value last recorded as sent,
 * so only changed fields go to the server; collect reads each value from AppSettings and put
 * compares it with the record.
 */
package app.notification;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The device attributes that changed since the server last took them (MapResponseHandler records
 * what it took with AppSettings.setSentValue).
 */
public class DeviceChanges {

    public static Map<String, String> collect(Context context) {
        Map<String, String> changes = new HashMap<>();
        put(changes, context, "token", AppSettings.getPushToken(context), "");
        put(changes, context, "user_id", AppSettings.getStoredRegistrationId(context), "");
        put(changes, context, "temp_user_id", AppSettings.getTempUserId(context), "");
        // A new device is subscribed, so "1" needs no update until it changes.
        put(changes, context, "subscription", AppSettings.isSubscribed(context) ? "1" : "0", "1");
        return changes;
    }

    private static void put(Map<String, String> changes, Context context, String name, String value, String initial) {
        // With no recorded value, the value is compared with initial, so an empty token counts as
        // unchanged and any non-empty one as changed; value must be non-null, since equals is
        // called on it.
        if (!value.equals(AppSettings.getSentValue(context, name, initial))) {
            changes.put(name, value);
        }
    }
}
