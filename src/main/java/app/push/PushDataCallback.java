/*
 * Callback receiving a PushMessage, a string-to-string data map and a weakly held application
 * context that may be cleared.
 */
package app.push;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import app.messaging.PushMessage;

/**
 * Push notification callback interface for PushMessage and a map of data.
 *
 * The context is passed as a WeakReference.
 */
public interface PushDataCallback {
    void onPushMessageWithData(PushMessage message, HashMap<String, String> data, WeakReference<Context> appContext);
}
