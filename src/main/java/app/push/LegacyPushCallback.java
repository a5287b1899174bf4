/*
 * Deprecated callback receiving a whole PushMessage with no context argument.
 */
package app.push;

import app.messaging.PushMessage;

/**
 * Push notification callback interface for PushMessage.
 */
@Deprecated
public interface LegacyPushCallback {
    @Deprecated
    void onLegacyPushMessage(PushMessage message);
}
