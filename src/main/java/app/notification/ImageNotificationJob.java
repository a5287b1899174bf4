/*
 * Holds a notification builder with its message, intent and silent flag until the message's icon
 * and picture are downloaded. process runs both downloads in a background AsyncTask. Back on the
 * main thread it adds whichever images arrived to the builder and hands the builder to
 * NotificationHelper.postNotification. The notification is posted even when neither image loads,
 * and the optional done callback runs only after posting.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.messaging.PushMessage;
import androidx.core.app.NotificationCompat;

/** A notification waiting for its icon and picture; process fetches them and posts it. */
public class ImageNotificationJob {
    private static final String TAG = "ImageNotificationJob";

    final NotificationCompat.Builder builder;
    final PushMessage message;
    final Intent intent;
    final boolean silent;

    public ImageNotificationJob(NotificationCompat.Builder builder, PushMessage message, Intent intent, boolean silent) {
        this.builder = builder;
        this.message = message;
        this.intent = intent;
        this.silent = silent;
    }

    public static void process(ImageNotificationJob job, Context context) {
        process(job, context, null);
    }

    /** Fetches off the main thread, posts on it, then runs done (when non-null). */
    public static void process(final ImageNotificationJob job, final Context context, final Runnable done) {
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... params) {
                // The icon is fetched first, then the picture. onPostExecute relies on index 0
                // being the icon and index 1 the picture.
                return new Bitmap[] {fetch(job.message.icon), fetch(job.message.picture)};
            }

            @Override
            protected void onPostExecute(Bitmap[] images) {
                // A missing image leaves the builder's large icon or style as it was.
                if (images[0] != null) {
                    job.builder.setLargeIcon(images[0]);
                }
                if (images[1] != null) {
                    job.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(images[1]));
                }
                NotificationHelper.postNotification(job.builder, job.message, context, job.intent, job.silent);
                if (done != null) {
                    done.run();
                }
            }
        }.execute();
    }

    /**
     * Returns null for an empty or null URL, for an IOException (which is logged), and for a
     * stream BitmapFactory cannot decode.
     */
    private static Bitmap fetch(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            try {
                return BitmapFactory.decodeStream(connection.getInputStream());
            } finally {
                // disconnect sits in finally, so the connection is released whether decoding
                // returns or throws.
                connection.disconnect();
            }
        } catch (IOException e) {
            PushLog.error(TAG, "Image not fetched: " + imageUrl, e);
            return null;
        }
    }
}
