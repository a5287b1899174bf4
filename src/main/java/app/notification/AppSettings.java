/*
 * Reads and writes every saved SDK value as a key in one private SharedPreferences file. Each
 * static getter and setter opens the file again from the application context. A getter falls back
 * to the default written in it when the key is unset, so "" or null usually means nothing was
 * stored. Writes use apply, so they reach memory at once and disk later. Argument order differs
 * between setters: some take the value first, others the context first.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import java.util.Collections;
import java.util.Set;

import app.analytics.HitSink;
import app.push.R;

/**
 * The SDK's settings and state, kept in the app's SharedPreferences file "push_settings". The API
 * address (key "api_url") and the redirect address (key "redirect_url") default to the string
 * resources of the same names.
 */
public class AppSettings {

    public static final String PREFS = "push_settings";

    public static SharedPreferences prefs(Context context) {
        // Using the application context makes this the same file whichever activity, service or
        // receiver asks.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    private static void putString(Context context, String key, String value) {
        // apply reports no failure. A read right after a write sees the new value, because the
        // in-memory copy is updated first.
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static String getApiUrl(Context context) {
        // The string resource is read on every call, and a value stored under the key overrides
        // it.
        return getString(context, "api_url", context.getString(R.string.api_url));
    }

    public static String getRedirectUrl(Context context) {
        return getString(context, "redirect_url", context.getString(R.string.redirect_url));
    }

    public static String getAppKey(Context context) {
        return getString(context, "app_key", "");
    }

    public static void setAppKey(String appKey, Context context) {
        putString(context, "app_key", appKey);
    }

    public static String getSenderId(Context context) {
        return getString(context, "sender_id", "");
    }

    public static void setSenderId(String senderId, Context context) {
        putString(context, "sender_id", senderId);
    }

    /** The id the server gave this device on deviceCreate; "" until then. */
    public static String getDeviceId(Context context) {
        return getString(context, "device_id", "");
    }

    public static void setDeviceId(Context context, String deviceId) {
        putString(context, "device_id", deviceId);
    }

    /** The push token (the "deviceToken" of the server); "" until one is fetched. */
    public static String getPushToken(Context context) {
        return getString(context, "push_token", "");
    }

    public static void setPushToken(String token, Context context) {
        putString(context, "push_token", token);
    }

    public static int getAppVersion(Context context) {
        // Integer.MIN_VALUE means no version has been stored yet.
        return prefs(context).getInt("app_version", Integer.MIN_VALUE);
    }

    public static void setAppVersion(Context context, int version) {
        prefs(context).edit().putInt("app_version", version).apply();
    }

    /** The current user: the one set with setUser or, after it, setTempUser; "" for none. */
    public static String getRegistrationId(Context context) {
        return getString(context, "registration_id", "");
    }

    public static void setRegistrationId(Context context, String registrationId) {
        putString(context, "registration_id", registrationId);
    }

    /** The permanent user, set with setUser; "" for none. */
    public static String getStoredRegistrationId(Context context) {
        return getString(context, "stored_registration_id", "");
    }

    public static void setStoredRegistrationId(Context context, String registrationId) {
        putString(context, "stored_registration_id", registrationId);
    }

    public static Set<String> getTrustedCertificates(Context context) {
        // The returned set must not be modified. When the key is unset, the empty default is
        // returned.
        return prefs(context).getStringSet("trusted_certificates", Collections.<String>emptySet());
    }

    public static boolean isPushEnabled(Context context) {
        // Unset means enabled, and only a stored false turns it off. isLocationServiceAllowed and
        // isSubscribed follow the same rule.
        return getBoolean(context, "push_enabled", true);
    }

    public static boolean isNotificationBadgeEnabled(Context context) {
        return getBoolean(context, "notification_badge", true);
    }

    public static boolean isForegroundHandlingEnabled(Context context) {
        return getBoolean(context, "foreground_handling", false);
    }

    public static boolean shouldShowNotificationsInForeground(Context context) {
        return getBoolean(context, "foreground_notifications", false);
    }

    public static boolean isImmediateProcessingEnabled(Context context) {
        return getBoolean(context, "immediate_processing", false);
    }

    public static String getNotificationIcon(Context context) {
        // These getters use a null default, so null means the key was never set.
        return getString(context, "notification_icon", null);
    }

    public static String getWearBackgroundImage(Context context) {
        return getString(context, "wear_background", null);
    }

    public static String getSoundChannels(Context context) {
        return getString(context, "sound_channels", null);
    }

    public static boolean useConfiguredChannels(Context context) {
        return getBoolean(context, "configured_channels", false);
    }

    public static String getDefaultChannelId(Context context) {
        return getString(context, "default_channel_id", "");
    }

    public static String getPriorityChannelId(Context context) {
        return getString(context, "priority_channel_id", "");
    }

    /** The activity a notification opens: the setting, else the app's launcher activity. */
    public static String getNotificationActivity(Context context) {
        String activity = getString(context, "notification_activity", null);
        if (activity == null) {
            // getLaunchIntentForPackage gives null when the package has no launcher activity, and
            // this method then returns null.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null && launch.getComponent() != null) {
                activity = launch.getComponent().getClassName();
            }
        }
        return activity;
    }

    public static Set<String> getWhitelistedActivities(Context context) {
        // The null default lets callers tell an unset list from an empty one.
        return prefs(context).getStringSet("allowed_activities", null);
    }

    public static String getPushClickDefaultIntent(Context context) {
        return getString(context, "push_click_default_intent", null);
    }

    /** Lets the intent be started from any context, not only from an activity. */
    public static void prepareIntent(Intent intent) {
        // addFlags keeps the intent's existing flags and adds this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static String getInboxBadge(Context context) {
        return getString(context, "inbox_badge", "");
    }

    public static void setInboxBadge(String badge, Context context) {
        putString(context, "inbox_badge", badge);
    }

    public static String getInAppBaseUrl(Context context) {
        return getString(context, "inapp_base_url", null);
    }

    public static void setInAppBaseUrl(String baseUrl, Context context) {
        putString(context, "inapp_base_url", baseUrl);
    }

    public static void setInAppMaxAge(long maxAge, Context context) {
        // The value is stored with putLong, so this key must be read with getLong.
        prefs(context).edit().putLong("inapp_max_age", maxAge).apply();
    }

    public static void setCountryUuid(String countryUuid, Context context) {
        putString(context, "country_uuid", countryUuid);
    }

    public static boolean isLocationServiceAllowed(Context context) {
        return getBoolean(context, "location_service", true);
    }

    public static boolean isLocationUpdatesDisabled(Context context) {
        return getBoolean(context, "location_updates_disabled", false);
    }

    public static boolean isBeaconEnabled(Context context) {
        return getBoolean(context, "beacons", false);
    }

    public static boolean useTrackerForLocations(Context context) {
        return getBoolean(context, "tracker_locations", false);
    }

    public static boolean useTrackerForBeacons(Context context) {
        return getBoolean(context, "tracker_beacons", false);
    }

    /** Minutes between location checks. */
    public static long getLocationCheckInterval(Context context) {
        return prefs(context).getLong("location_interval", 15L);
    }

    /** Metres moved before a location check. */
    public static float getLocationDistance(Context context) {
        return prefs(context).getFloat("location_distance", 500f);
    }

    /** Seconds between location updates; 0 turns them off. */
    public static long getLocationUpdateRate(Context context) {
        return prefs(context).getLong("location_update_rate", 60L);
    }

    /** Radius in metres of the geofence around the last fix. */
    public static float getGeofenceRadius(Context context) {
        return prefs(context).getFloat("geofence_radius", 100f);
    }

    public static String getGeofencesJson(Context context) {
        return getString(context, "geofences_json", null);
    }

    public static void setGeofencesJson(Context context, String json) {
        putString(context, "geofences_json", json);
    }

    public static String getPendingLocations(Context context) {
        return getString(context, "pending_locations", null);
    }

    public static void setPendingLocations(String json, Context context) {
        putString(context, "pending_locations", json);
    }

    public static String getLocationsJson(Context context) {
        return getString(context, "locations_json", null);
    }

    public static void setLocationsJson(String json, Context context) {
        putString(context, "locations_json", json);
    }

    public static void saveLastLocation(Location location, Context context) {
        // Does the same as setLastLocation, with the arguments in the other order.
        setLastLocation(context, location);
    }

    /** Keeps the fix; null forgets it. */
    public static void setLastLocation(Context context, Location location) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (location == null) {
            editor.remove("last_latitude").remove("last_longitude");
        } else {
            // Values are stored as String.valueOf text, so readers must parse them with
            // Double.parseDouble. The text keeps the full double value.
            editor.putString("last_latitude", String.valueOf(location.getLatitude()))
                    .putString("last_longitude", String.valueOf(location.getLongitude()));
        }
        editor.apply();
    }

    /** How tags go out: a HitSink.SendMode name (VISIBILITY, MANUAL, INSTANT). */
    public static HitSink.SendMode getTagsMode(Context context) {
        // valueOf is case-sensitive and throws IllegalArgumentException when the stored text names
        // no constant.
        return HitSink.SendMode.valueOf(getString(context, "tags_mode", "VISIBILITY"));
    }

    public static HitSink.SendMode getImpressionsMode(Context context) {
        return HitSink.SendMode.valueOf(getString(context, "impressions_mode", "VISIBILITY"));
    }

    /** Most tags in one tagsHit request. */
    public static int getTagsLimit(Context context) {
        return prefs(context).getInt("tags_limit", 50);
    }

    public static int getImpressionsLimit(Context context) {
        return prefs(context).getInt("impressions_limit", 50);
    }

    /** The temporary user, set with setTempUser; "" for none. */
    public static String getTempUserId(Context context) {
        return getString(context, "temp_user_id", "");
    }

    public static void setTempUserId(String userId, Context context) {
        putString(context, "temp_user_id", userId);
    }

    public static boolean isSubscribed(Context context) {
        return getBoolean(context, "subscription", true);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        prefs(context).edit().putBoolean("subscription", subscribed).apply();
    }

    /** The value of a device attribute the server last took (DeviceChanges); key "sent_" + name. */
    public static String getSentValue(Context context, String name, String defaultValue) {
        // The name "model" reads the key "sent_model". The default is returned while no value for
        // that name has been recorded.
        return getString(context, "sent_" + name, defaultValue);
    }

    public static void setSentValue(Context context, String name, String value) {
        putString(context, "sent_" + name, value);
    }

    /** Tracker events kept while offline, as a JSON array text. */
    public static String getOfflineEvents(Context context) {
        // The default is the text of an empty JSON array, so parsing it always gives a valid
        // array.
        return getString(context, "offline_events", "[]");
    }

    public static void setOfflineEvents(String json, Context context) {
        // The whole stored array is replaced by the given text.
        putString(context, "offline_events", json);
    }
}
