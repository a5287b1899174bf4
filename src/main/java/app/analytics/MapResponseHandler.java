/*
 * Handles the answer to a device update. A success records each sent attribute as the value the
 * server now holds. Both success and failure then clear the manager's queue-running flag and ask
 * it to process its update queue.
 */
package app.analytics;

import android.content.Context;

import java.util.Map;

import app.notification.AppSettings;
import cz.msebera.android.httpclient.Header;

/**
 * The deviceUpdate answer: on success the sent attributes become the ones the server has
 * (DeviceChanges compares with them); either way the next queued update may go.
 */
class MapResponseHandler extends BaseResponseHandler {
    private final Context context;
    private final Map<String, String> sent;

    public MapResponseHandler(Context context, Map<String, String> sent) {
        super("MapResponseHandler", "Device update failed: ");
        this.context = context;
        this.sent = sent;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        // Only the attributes in this request are recorded, and every other sent value stays as it
        // was.
        for (Map.Entry<String, String> attribute : sent.entrySet()) {
            AppSettings.setSentValue(context, attribute.getKey(), attribute.getValue());
        }
        releaseQueue();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
        // The base handler deals with the failure first. The sent values are not recorded, so
        // these attributes keep their earlier sent values.
        super.onFailure(statusCode, headers, response, e);
        releaseQueue();
    }

    private void releaseQueue() {
        // The flag is cleared before processUpdateQueue is called, so the queue is processed with
        // the flag already false.
        ConnectionManager.getInstance().setQueueRunning(false);
        ConnectionManager.getInstance().processUpdateQueue();
    }
}
