/*
 * Callback receiving a whole PushMessage with no context or extra data.
 */
package app.push;

import app.messaging.PushMessage;

/**
 * Push notification callback interface for PushMessage.
 */
public interface PushMessageCallback {
    void onPushMessage(PushMessage message);
}
