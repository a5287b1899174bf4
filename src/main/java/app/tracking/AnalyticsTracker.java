/*
 * Offline events live in AppSettings as one JSON array string. saveEvent appends to it; track
 * sends every saved event, clears the store, then sends the new one.
 */
package app.tracking;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.ConnectionManager;
import app.notification.AppSettings;

/**
 * Sends location and beacon events as eventHit (category "tracker", the event's JSON as the
 * event). Events that could not be sent are kept and go out before the next tracked one.
 */
public class AnalyticsTracker {

    public void track(Context context, JSONObject event) throws JSONException {
        JSONArray saved = new JSONArray(AppSettings.getOfflineEvents(context));
        for (int i = 0; i < saved.length(); i++) {
            send(saved.getJSONObject(i));
        }
        // If a saved entry is not a JSON object, getJSONObject throws before this clear, so the
        // events already sent stay stored and go out again next time.
        AppSettings.setOfflineEvents("[]", context);
        send(event);
    }

    public void saveEvent(Context context, JSONObject event) throws JSONException {
        AppSettings.setOfflineEvents(new JSONArray(AppSettings.getOfflineEvents(context)).put(event).toString(), context);
    }

    private void send(JSONObject event) {
        // The event's "type" field, or null when it has none, is passed as the third argument.
        ConnectionManager.getInstance().sendEventHit("tracker", event.toString(), event.optString("type", null));
    }
}
