/* Stand-in for AndroidX NotificationCompat: builder, styles and wearable extender handing on to android.app.Notification. */
package g;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class e_2 {

    /** NotificationCompat.Builder. */
    public static class e_3 {
        private final Notification.Builder builder;

        public e_3(Context context) {
            builder = new Notification.Builder(context);
        }

        public e_3 w(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public e_3 l(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e_3 k(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_3 g(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e_3 i(int color) {
            builder.setColor(color);
            return this;
        }

        public e_3 j(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        /** Adds an action button. */
        public e_3 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Priority -2 (min) to 2 (max). */
        public e_3 u(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public e_3 y(Style style) {
            builder.setStyle(style.style);
            return this;
        }

        public e_3 c(h_2 extender) {
            builder.extend(extender.extender);
            return this;
        }

        /** Badge icon type, 0 = none (API 26+). */
        public e_3 s(int badgeIconType) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setBadgeIconType(badgeIconType);
            }
            return this;
        }

        public e_3 t(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public e_3 setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** The notification channel (API 26+). */
        public e_3 setChannelId(String channelId) {
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId(channelId);
            }
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }

    /** Base of the compat styles: wraps the framework style they fill. */
    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    /** BigTextStyle. */
    public static class c_2 extends Style {
        public c_2() {
            super(new Notification.BigTextStyle());
        }

        public c_2 h(CharSequence bigText) {
            ((Notification.BigTextStyle) style).bigText(bigText);
            return this;
        }
    }

    /** BigPictureStyle. */
    public static class d_2 extends Style {
        public d_2() {
            super(new Notification.BigPictureStyle());
        }

        public d_2 bigPicture(Bitmap picture) {
            ((Notification.BigPictureStyle) style).bigPicture(picture);
            return this;
        }
    }

    /** WearableExtender. */
    public static class h_2 {
        final Notification.WearableExtender extender = new Notification.WearableExtender();

        public h_2 d(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }
}
