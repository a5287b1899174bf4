/* Stand-in for AndroidX NotificationManagerCompat: posts through the framework NotificationManager. */
package g;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class h_2 {
    private final NotificationManager manager;

    private h_2(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static h_2 c(Context context) {
        return new h_2(context);
    }

    public void e(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
