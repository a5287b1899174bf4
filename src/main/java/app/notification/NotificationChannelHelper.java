/*
 * Attaches a notification channel id to a builder, creating the channel the first time that id is
 * seen. Below API 26 the builder comes back untouched.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

/** Puts notifications on a channel, creating the channel on first use (API 26+). */
public class NotificationChannelHelper {
    public static final String DEFAULT_CHANNEL_ID = "default";

    /** An empty channelId is the default channel; importance is the push priority, -2..2. */
    public static NotificationCompat.Builder applyChannel(Context context, NotificationCompat.Builder builder, String channelId, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return builder;
        }
        boolean isDefault = TextUtils.isEmpty(channelId);
        String id = isDefault ? DEFAULT_CHANNEL_ID : channelId;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is reused as is, so its name and importance stay as first created,
        // and a later push with another importance does not change it.
        if (manager.getNotificationChannel(id) == null) {
            // The default channel takes the app's label as its name; any other channel is named by
            // its id.
            CharSequence name = isDefault ? context.getApplicationInfo().loadLabel(context.getPackageManager()) : id;
            // Maps -2 or lower to MIN, -1 to LOW, 0 to DEFAULT and 1 or higher to HIGH; for
            // example a priority of 2 gives IMPORTANCE_HIGH.
            int level = importance < -1 ? NotificationManager.IMPORTANCE_MIN
                    : importance < 0 ? NotificationManager.IMPORTANCE_LOW
                    : importance == 0 ? NotificationManager.IMPORTANCE_DEFAULT
                    : NotificationManager.IMPORTANCE_HIGH;
            manager.createNotificationChannel(new NotificationChannel(id, name, level));
        }
        builder.setChannelId(id);
        return builder;
    }
}
