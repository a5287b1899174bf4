/*
 * Deprecated callback that receives only a count of new messages.
 */
package app.push;

/**
 * Push notification callback interface for int value.
 */
@Deprecated
public interface LegacyIntCallback {
    @Deprecated
    void onLegacyIntEvent(int numberOfNewMessages);
}
