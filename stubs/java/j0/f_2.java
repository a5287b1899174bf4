/*
 * Stand-in for Play services' GoogleApiClient: connect() connects asynchronously (posted to the main
 * Looper) and then tells its ConnectionCallbacks; j() connected, k() connecting; getClient() is the
 * API client that calls run on.
 */
package j0;

import android.os.Handler;
import android.os.Looper;

public class f_2 {
    public interface ConnectionCallbacks {
        void onConnected();
    }

    private final a_2.b_2 client;
    private final ConnectionCallbacks callbacks;
    private volatile boolean connected;
    private volatile boolean connecting;

    public f_2(a_2.b_2 client, ConnectionCallbacks callbacks) {
        this.client = client;
        this.callbacks = callbacks;
    }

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

    public boolean j() {
        return connected;
    }

    public boolean k() {
        return connecting;
    }

    public a_2.b_2 getClient() {
        return client;
    }
}
