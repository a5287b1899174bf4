package app.push;

import app.message.PushMessage;

/**
 * Push notification callback interface for PushMessage.
 */
@Deprecated
public interface LegacyPushCallback {
    @Deprecated
    void onLegacyPushMessage(PushMessage message);
}
