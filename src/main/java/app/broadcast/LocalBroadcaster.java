/*
 * A singleton, made on first use, that keeps the application context and limits each broadcast to
 * this app's package.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

/**
 * Sends broadcasts that only this app's receivers get.
 */
public class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the activity
            // or service that first asked for it.
            instance = new LocalBroadcaster(context.getApplicationContext());
        }
        return instance;
    }

    public void sendBroadcast(Intent intent) {
        // The caller's intent is changed in place.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
