/*
 * Turns SDK events into request bodies. base starts every object with the app key and device id
 * from AppSettings, each builder adds its own fields, and body wraps the result as a UTF-8
 * application/json StringEntity. The location and beacon builders return bare JSONObjects, which
 * the iBeacon request builders and the offline variants reuse, so a tracker event and a request
 * share one layout. Tag and impression batches are serialized with Gson and then get the two keys
 * put on top. The device id is read when each body is built, so a body built before registration
 * carries "".
 */
package app.analytics;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.beacon.IbeaconRegion;
import app.messaging.Impression;
import app.messaging.ImpressionBatch;
import app.messaging.UserEventBatch;
import app.messaging.UserTag;
import app.notification.AppSettings;
import cz.msebera.android.httpclient.entity.StringEntity;

/**
 * Builds the JSON bodies of the API requests. Every body carries "appkey" and "device_id".
 */
final class PayloadBuilder {

    /** UserTag's user fields go out under the names its toString shows. */
    private static final Gson gson = new GsonBuilder().setFieldNamingStrategy(f -> f.getName().equals("userId") ? "user_id"
            : f.getName().equals("userTemp") ? "user_tmp" : f.getName()).create();

    /**
     * Both keys are read from SharedPreferences on each call, so a body always has the values
     * current at the moment it is built.
     */
    private static JSONObject base(Context context) throws JSONException {
        return new JSONObject().put("appkey", AppSettings.getAppKey(context)).put("device_id", AppSettings.getDeviceId(context));
    }

    /** A UTF-8 JSON request body. */
    static StringEntity body(JSONObject json) throws UnsupportedEncodingException {
        return new StringEntity(json.toString(), "application/json", "UTF-8");
    }

    /**
     * Gives whole seconds, with the milliseconds dropped: 12,999 ms gives 12.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    static StringEntity buildActionDelivered(Context context, String messageId, JSONObject attributes) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("id", messageId).put("data", attributes));
    }

    static StringEntity buildActionRedirect(Context context, String messageId, String groupRid) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("id", messageId).put("rid", groupRid));
    }

    static StringEntity buildInbox(Context context) throws JSONException, UnsupportedEncodingException {
        return body(base(context));
    }

    static StringEntity buildInboxBadge(Context context) throws JSONException, UnsupportedEncodingException {
        return body(base(context));
    }

    static StringEntity buildActionHit(Context context, String messageId, String label, Integer slideId, Integer type, JSONObject payload) throws JSONException, UnsupportedEncodingException {
        // JSONObject.put with a null value removes the key, so a null label, slideId, type or
        // payload is left out of the body rather than sent as null.
        return body(base(context).put("id", messageId).put("label", label).put("slide", slideId).put("type", type).put("payload", payload));
    }

    /** Null when no session lasted more than 0 s; those sessions are left out. */
    static StringEntity buildDeviceStatistics(Context context, Map<Long, String> sessions) throws JSONException, UnsupportedEncodingException {
        JSONObject durations = new JSONObject();
        for (Map.Entry<Long, String> session : sessions.entrySet()) {
            // The map {1: "0", 2: "35"} keeps only "2": "35", and if no value is above 0 the
            // method returns null. A value that is not a decimal number makes parseLong throw
            // NumberFormatException.
            if (Long.parseLong(session.getValue()) > 0) {
                durations.put(String.valueOf(session.getKey()), session.getValue());
            }
        }
        return durations.length() == 0 ? null : body(base(context).put("sessions", durations));
    }

    /** Only the changed attributes; null when there are none. */
    static StringEntity buildDeviceUpdate(Context context, Map<String, String> attributes) throws JSONException, UnsupportedEncodingException {
        // An empty map returns null before any setting is read, so callers must check for null
        // before sending.
        if (attributes.isEmpty()) return null;
        JSONObject json = base(context);
        // Attribute names go in at the top level, beside appkey and device_id.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            json.put(attribute.getKey(), attribute.getValue());
        }
        return body(json);
    }

    static StringEntity buildDeviceCreate(Context context) throws JSONException, UnsupportedEncodingException {
        JSONObject json = base(context).put("platform", "android").put("os_version", Build.VERSION.RELEASE)
                .put("model", Build.MODEL).put("package", context.getPackageName());
        String token = AppSettings.getPushToken(context);
        // getPushToken gives "" until a token is stored, so the token key is left out until then.
        if (!token.isEmpty()) json.put("token", token);
        return body(json);
    }

    static StringEntity buildEventHit(Context context, String category, String event, String label) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("category", category).put("event", event).put("label", label));
    }

    static StringEntity buildImpressionsHit(Context context, List<Impression> impressions) throws JSONException, UnsupportedEncodingException {
        return batch(context, new ImpressionBatch(AppSettings.getDeviceId(context), AppSettings.getAppKey(context), AppSettings.getPushToken(context), impressions));
    }

    static StringEntity buildTagsHit(Context context, List<UserTag> tags) throws JSONException, UnsupportedEncodingException {
        return batch(context, new UserEventBatch(AppSettings.getDeviceId(context), AppSettings.getAppKey(context), AppSettings.getPushToken(context), tags));
    }

    private static StringEntity batch(Context context, Object batch) throws JSONException, UnsupportedEncodingException {
        // Gson applies the field naming set above, and org.json then parses its text. appkey and
        // device_id are put afterwards, so they replace any values the batch wrote under those
        // names.
        JSONObject json = new JSONObject(gson.toJson(batch));
        return body(json.put("appkey", AppSettings.getAppKey(context)).put("device_id", AppSettings.getDeviceId(context)));
    }

    static StringEntity buildLocationsCheck(Context context, Location location) throws JSONException, UnsupportedEncodingException {
        return body(base(context).put("latitude", location.getLatitude()).put("longitude", location.getLongitude()));
    }

    /** The event JSON, for the tracker or (wrapped with body) for the locationHit request. */
    static JSONObject buildLocationHit(Context context, String locationId, Location location) throws JSONException {
        return location(context, "locationHit", locationId, location);
    }

    static JSONObject buildLocationExit(Context context, String locationId, Location location) throws JSONException {
        return location(context, "locationExit", locationId, location);
    }

    private static JSONObject location(Context context, String type, String locationId, Location location) throws JSONException {
        // The timestamp comes from now(), in seconds, at the moment this object is built.
        return base(context).put("type", type).put("location_id", locationId).put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude()).put("timestamp", now());
    }

    static StringEntity buildIbeaconHit(Context context, IbeaconRegion beacon, long visitDuration) throws JSONException, UnsupportedEncodingException {
        // visit_duration is added to the tracker event object, so the request body also carries
        // type, uuid, major, minor and timestamp.
        return body(buildBeaconHit(context, beacon).put("visit_duration", visitDuration));
    }

    static StringEntity buildIbeaconExit(Context context, IbeaconRegion beacon, long visitDuration) throws JSONException, UnsupportedEncodingException {
        return body(buildBeaconExit(context, beacon).put("visit_duration", visitDuration));
    }

    /** The event JSON for the tracker. */
    static JSONObject buildBeaconHit(Context context, IbeaconRegion beacon) throws JSONException {
        return beacon(context, "iBeaconHit", beacon);
    }

    static JSONObject buildBeaconExit(Context context, IbeaconRegion beacon) throws JSONException {
        return beacon(context, "iBeaconExit", beacon);
    }

    private static JSONObject beacon(Context context, String type, IbeaconRegion beacon) throws JSONException {
        return base(context).put("type", type).put("uuid", beacon.getUuid()).put("major", beacon.getMajor())
                .put("minor", beacon.getMinor()).put("timestamp", now());
    }

    /** Offline events are the tracker events; their timestamp keeps the time they happened. */
    static JSONObject buildOfflineLocationHit(Context context, String locationId, Location location) throws JSONException, UnsupportedEncodingException {
        // Gives the same object as buildLocationHit, with a timestamp taken when this method runs.
        return buildLocationHit(context, locationId, location);
    }

    static JSONObject buildOfflineLocationExit(Context context, String locationId, Location location) throws JSONException, UnsupportedEncodingException {
        return buildLocationExit(context, locationId, location);
    }

    static JSONObject buildOfflineIbeaconHit(Context context, IbeaconRegion beacon) throws JSONException, UnsupportedEncodingException {
        return buildBeaconHit(context, beacon);
    }

    static JSONObject buildOfflineIbeaconExit(Context context, IbeaconRegion beacon) throws JSONException, UnsupportedEncodingException {
        return buildBeaconExit(context, beacon);
    }
}
