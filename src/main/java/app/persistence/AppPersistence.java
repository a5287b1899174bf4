/*
 * A lazily created singleton holding the application context, used to cancel posted notifications
 * by id.
 */
package app.persistence;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Access to the notifications the SDK has posted.
 */
public class AppPersistence {
    private static AppPersistence instance;
    private final Context context;

    private AppPersistence(Context context) {
        this.context = context;
    }

    /**
     * The first call fixes the context; later calls ignore their argument and return the same
     * instance.
     */
    public static AppPersistence getInstance(Context context) {
        if (instance == null) {
            instance = new AppPersistence(context.getApplicationContext());
        }
        return instance;
    }

    /** Removes the notification posted with this id. */
    public void cancelPush(int id) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }
}
