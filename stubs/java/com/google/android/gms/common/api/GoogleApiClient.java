/*
 * Stand-in for Play services' GoogleApiClient: connect() connects asynchronously (posted to the main
 * Looper) and then tells its ConnectionCallbacks; getClient() is the API client that calls run on.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected();
    }

    private final Api.Client client;
    private final ConnectionCallbacks callbacks;
    private volatile boolean connected;
    private volatile boolean connecting;

    public GoogleApiClient(Api.Client client, ConnectionCallbacks callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

    /**
     * Connecting always succeeds here, on the next main-Looper turn; Play services can fail and
     * then tell an OnConnectionFailedListener.
     */
    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                connecting = false;
                callbacks.onConnected();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public Api.Client getClient() {
        return client;
    }
}
