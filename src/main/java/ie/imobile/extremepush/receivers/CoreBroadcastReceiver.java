/*
 * Handles two kinds of broadcast. A notification-cleared broadcast removes that message's carousel
 * entry. Any other broadcast has its String extras copied into a JSON object and parsed by
 * MessageParser.parsePush. A message that parses goes to the carousel handling, then to
 * PushManager when one exists. Input that does not parse is logged and dropped.
 */
package ie.imobile.extremepush.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.analytics.MessageParser;
import app.messaging.PushMessage;
import app.notification.NotificationHelper;
import app.notification.PushLog;
import push.PushManager;

/** Receives pushes (data as String extras) and the swipe-away of a notification. */
public class CoreBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "CoreBroadcastReceiver";
    private static final String EXTRA_MESSAGE = "ie.imobile.extremepush.GCMIntenService.extras_push_message";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cleared action returns early, so its extras are never parsed as a push.
        if ("ie.imobile.extremepush.NOTIFICATION_CLEARED".equals(intent.getAction())) {
            PushMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
            if (message != null) {
                NotificationHelper.removeCarouselEntry(context, message);
            }
            return;
        }
        JSONObject json = new JSONObject();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // getString returns null for extras that are not Strings, so those are skipped.
                String value = extras.getString(key);
                if (value == null) {
                    continue;
                }
                try {
                    // asJson lets nested JSON arrive as structure, not quoted text; e.g.
                    // "{\"a\":1}" becomes an object while "42" stays the string "42".
                    json.put(key, asJson(value));
                } catch (JSONException e) {
                    PushLog.error(TAG, e);
                }
            }
        }
        PushMessage message = MessageParser.parsePush(json.toString(), new WeakReference<>(context), false);
        if (message == null) {
            PushLog.debug(TAG, "Not a push of this SDK, dropped");
            return;
        }
        NotificationHelper.handleCarouselPush(message, intent, context.getApplicationContext());
        // Without a PushManager the message still reaches the carousel handling but is not
        // delivered.
        if (PushManager.instance != null) {
            PushManager.instance.deliverMessage(context, message);
        }
    }

    /** JSON array/object text as JSON, anything else as the string itself. */
    private static Object asJson(String value) {
        try {
            // nextValue reads only the first value, so text like "[1] extra" still yields the
            // array; invalid text throws and is kept as a string.
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                return parsed;
            }
        } catch (JSONException e) {
            // plain text
        }
        return value;
    }
}
