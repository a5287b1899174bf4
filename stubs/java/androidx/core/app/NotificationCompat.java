/* Stand-in for AndroidX NotificationCompat: builder, styles and wearable extender handing on to android.app.Notification. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class NotificationCompat {
    public static final int BADGE_ICON_NONE = Notification.BADGE_ICON_NONE;

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setColor(int color) {
            builder.setColor(color);
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Priority -2 (min) to 2 (max). */
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setStyle(Style style) {
            // A null style throws NullPointerException here, while AndroidX accepts null and
            // clears the style.
            builder.setStyle(style.style);
            return this;
        }

        public Builder extend(WearableExtender extender) {
            builder.extend(extender.extender);
            return this;
        }

        /** Badge icon type (API 26+). */
        public Builder setBadgeIconType(int badgeIconType) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setBadgeIconType(badgeIconType);
            }
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** The notification channel (API 26+). */
        public Builder setChannelId(String channelId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(channelId);
            }
            return this;
        }

        public Notification build() {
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

    public static class BigTextStyle extends Style {
        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle bigText(CharSequence bigText) {
            ((Notification.BigTextStyle) style).bigText(bigText);
            return this;
        }
    }

    public static class BigPictureStyle extends Style {
        public BigPictureStyle() {
            super(new Notification.BigPictureStyle());
        }

        public BigPictureStyle bigPicture(Bitmap picture) {
            ((Notification.BigPictureStyle) style).bigPicture(picture);
            return this;
        }
    }

    public static class WearableExtender {
        final Notification.WearableExtender extender = new Notification.WearableExtender();

        public WearableExtender setBackground(Bitmap background) {
            extender.setBackground(background);
            return this;
        }
    }
}
