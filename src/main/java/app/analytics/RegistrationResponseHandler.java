/*
 * Reads the device id from a successful deviceCreate answer and stores it. It then switches
 * sending back on and queues a registration update. Failures fall to the base handler.
 */
package app.analytics;

import android.content.Context;

import app.notification.AppSettings;
import cz.msebera.android.httpclient.Header;

/**
 * The deviceCreate answer: keeps the device id, lets the queued requests go and queues the
 * device's attributes for a deviceUpdate.
 */
class RegistrationResponseHandler extends BaseResponseHandler {
    private final Context context;

    public RegistrationResponseHandler(Context context) {
        super("RegistrationResponseHandler", "Device registration failed: ");
        this.context = context;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
        String deviceId = MessageParser.parseSuccessId(response);
        // Without an id the device is not registered and sending stays paused.
        if (deviceId == null) return;
        // The id is stored before sending is enabled, because PayloadBuilder reads the device id
        // from AppSettings each time it builds a body. Requests let out next therefore carry the
        // new id.
        AppSettings.setDeviceId(context, deviceId);
        ConnectionManager.getInstance().setSendingEnabled(true);
        ConnectionManager.getInstance().queueRegistrationUpdate(context);
    }
}
