/*
 * Turns push messages into Android notifications and posts them under the message id, with a
 * carousel variant whose slides are downloaded one at a time. The carousel slides are stored as
 * base64 PNG strings in a JSON file, keyed by message id and then slide index. handleCarouselPush
 * is the carousel entry point: it fetches the optional icon, chains the slide downloads through
 * async tasks, writes the file once, and then calls showPush. showNotification builds the
 * notification, hands image messages to ImageNotificationJob, and otherwise calls
 * postNotification, which picks the channel, sound and delete intent and then notifies. The static
 * maps keyed by message id are shared by the download, view-building and removal steps, and every
 * message id must parse as a decimal integer.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.RemoteViews;

import ie.imobile.extremepush.receivers.CoreBroadcastReceiver;
import ie.imobile.extremepush.ui.OnclickPushActivity;
import ie.imobile.extremepush.util.ImageHandlerJobService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.messaging.PushAction;
import app.messaging.PushMessage;
import push.PushManager;
import app.push.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationHelper {

    private static final String logTag = "NotificationHelper";
    /**
     * Created on the first scheduled image job; maps each JobScheduler job id to the
     * ImageNotificationJob (builder, message, intent, silent flag) built for it.
     */
    public static HashMap<Integer, ImageNotificationJob> pendingJobs;
    /**
     * Current carousel slide for each message id; each finished slide download resets it to 0, and
     * addCarouselView wraps it back into range before storing it again.
     */
    public static HashMap<String, Integer> carouselIndexes = new HashMap<>();
    /**
     * Base64 PNG of each carousel message's icon, filled by handleCarouselPush, read by
     * addCarouselView and dropped by removeCarouselEntry.
     */
    public static HashMap<String, String> carouselBitmaps = new HashMap<>();
    /**
     * Added to the message id to form the content intent's request code, so repeated posts get
     * distinct codes; for example, id 42 with counter 3 gives code 45, and the counter then
     * becomes 4.
     */
    public static int notificationCounter = 0;
    public static boolean enabled = false;

    // for tracking job ids
    public static int nextJobId = 1;

    /**
     * Only data carrying carouselImages takes the carousel route; a missing carouselIndex defaults
     * to the string "0".
     */
    public static void handleCarouselPush(PushMessage message, Intent intent, Context c) {
        if (message.data.containsKey("carouselImages")) {
            if (!message.data.containsKey("carouselIndex")) {
                message.data.put("carouselIndex", "0");
            }

            if (message.icon != null) {
                // The icon download runs first, and the slide chain starts only in its
                // onPostExecute, so the icon is already in carouselBitmaps when the view is built;
                // a null result leaves no entry and the app icon is used instead.
                ImageDownloadTask downloadImageTask = new ImageDownloadTask(message.icon) {
                    @Override
                    protected void onPostExecute(String imageStream) {
                        super.onPostExecute(imageStream);
                        if (imageStream != null) carouselBitmaps.put(message.id, imageStream);
                        // Index 0 with a null object makes downloadCarouselImages start by loading
                        // the existing JSON file.
                        downloadCarouselImages(message, intent, c, 0, null);
                    }
                };
                downloadImageTask.execute();
            }
            else {
                downloadCarouselImages(message, intent, c, 0, null);
            }
        }
        else {
            showPush(c, message, intent);
        }
    }

    /**
     * Posts with sound allowed.
     */
    public static void showPush(Context c, PushMessage message, Intent intent) {
        showNotification(c, message, intent, false);
    }

    /**
     * Returns without posting when both text and title are empty.
     */
    public static void showNotification(final Context c, PushMessage message, Intent intent, boolean silent) {
        if (TextUtils.isEmpty(message.text) && TextUtils.isEmpty(message.title)) {
            return;
        }

        // default icon is the app icon
        int notificationIcon = c.getApplicationContext().getApplicationInfo().icon;
        Resources resources = c.getResources();
        int notificationColor = -1;
        // The configured icon name is looked up as a drawable, then as a mipmap; the same name is
        // also tried as a color resource, which tints the notification when found, and -1 means no
        // tint.
        if (AppSettings.getNotificationIcon(c) != null) {
            // use the drawable in the project named as per the provided icon parameter if available
            int resourceId = resources.getIdentifier(AppSettings.getNotificationIcon(c), "drawable", c.getPackageName());
            if (resourceId == 0) {
                // if not found in drawable try mipmap
                resourceId = resources.getIdentifier(AppSettings.getNotificationIcon(c), "mipmap", c.getPackageName());
            }
            if (resourceId != 0) {
                notificationIcon = resourceId;
            }

            resourceId = resources.getIdentifier(AppSettings.getNotificationIcon(c), "color", c.getPackageName());
            if (resourceId != 0) {
                notificationColor = resources.getColor(resourceId);
            }
        }

        CharSequence title;
        if (!TextUtils.isEmpty(message.title)) {
            title = message.title;
        }
        else {
            // A missing app_name resource makes getIdentifier return 0, and getText then throws a
            // RuntimeException, so the title falls back to empty.
            try {
                title = resources.getText(resources.getIdentifier("app_name", "string", c.getPackageName()));
            } catch (RuntimeException e) {
                PushLog.exception(logTag, e);
                title = "";
            }
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c)
                .setSmallIcon(notificationIcon)
                .setContentTitle(title)
                .setContentText(message.text)
                .setAutoCancel(true);

        if (notificationColor != -1) {
            mBuilder.setColor(notificationColor);
        }

        Intent push_intent = new Intent(c, OnclickPushActivity.class);
        push_intent.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", message);

        // Throws NumberFormatException for a non-numeric message id; this is not caught here, so
        // nothing is posted.
        PendingIntent pending_intent = PendingIntent.getActivity(c, Integer.parseInt(message.id) + notificationCounter, push_intent, PendingIntent.FLAG_IMMUTABLE);
        notificationCounter++;
        mBuilder.setContentIntent(pending_intent);

        // Each button's intent gets the action message.id + action.id, so buttons sharing one
        // request code still yield separate PendingIntents; FLAG_CANCEL_CURRENT replaces an
        // earlier one with the same action, and every button uses the blank icon.
        if (message.actions != null && !message.actions.isEmpty()) {
            // Add custom buttons
            for (PushAction action : message.actions) {
                Intent actionIntent = new Intent(c, OnclickPushActivity.class);
                actionIntent.setAction(message.id + action.id);
                actionIntent.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", message);
                actionIntent.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked", action.id);
                PendingIntent pendingAction = PendingIntent.getActivity(c, Integer.parseInt(message.id), actionIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                int imageId = R.drawable.ic_blank_24dp;
                mBuilder.addAction(imageId, action.title, pendingAction);
            }
        }

        mBuilder.setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // An unparsable priority is logged and the builder default is kept.
            if (message.data.containsKey("priority")) {
                try {
                    mBuilder.setPriority(Integer.parseInt(message.data.get("priority")));
                } catch (NumberFormatException e) {
                    PushLog.info(logTag, "Error parsing notification priority level");
                }
            }

            // Text-only messages get the big text style plus an optional wearable background,
            // found as a drawable or mipmap, that is skipped when it can't be resolved or decoded.
            if (message.icon == null && message.picture == null && !message.data.containsKey("wearBackground")) {
                NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
                bigStyle.bigText(message.text);
                mBuilder.setStyle(bigStyle);
                if (AppSettings.getWearBackgroundImage(c) != null) {
                    int resourceId = resources.getIdentifier(AppSettings.getWearBackgroundImage(c), "drawable", c.getPackageName());
                    if (resourceId == 0) {
                        // if not found in drawable try mipmap
                        resourceId = resources.getIdentifier(AppSettings.getWearBackgroundImage(c), "mipmap", c.getPackageName());
                    }
                    if (resourceId != 0) {
                        Bitmap backgroundImage = BitmapFactory.decodeResource(resources, resourceId);
                        if (backgroundImage != null) {
                            NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender().setBackground(backgroundImage);
                            mBuilder.extend(wearableExtender);
                        }
                    }
                }
            }
            else {
                // On M and later, the builder is parked in pendingJobs under a new job id and a
                // job needing any network is scheduled for ImageHandlerJobService; this path does
                // not return, so the plain notification is also posted below at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int jobId = nextJobId++;
                    if (pendingJobs == null) {
                        pendingJobs = new HashMap<>();
                    }
                    pendingJobs.put(jobId, new ImageNotificationJob(mBuilder, message, intent, silent));
                    JobScheduler jobScheduler = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(c, ImageHandlerJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                }
                else {
                    // Before M, the image job is processed inline, and the return skips the
                    // posting at the end of this method.
                    ImageNotificationJob.process(new ImageNotificationJob(mBuilder, message, intent, silent), c);
                    return;
                }
            }
        }

        // Below Jelly Bean, priority, style and image handling are all skipped.
        postNotification(mBuilder, message, c, intent, silent);
    }

     /**
      * Wraps the stored index into range, where -1 becomes the last slide and the slide count
      * becomes 0 (with 3 slides, index 3 gives 0), then fills the custom big view. A missing index
      * (null unboxing), a missing file entry or a bad slide throws, and the catch returns the
      * notification unchanged.
      */
     public static Notification addCarouselView(PushMessage message, Notification notification, Context c) {
         try {
             JSONObject json = readJsonFile(c.getFilesDir().getPath() + CAROUSEL_IMAGES_FILE_JSON);
             int carouselIndex = carouselIndexes.get(message.id);
             JSONObject carouselArray = json.getJSONObject(message.id);
             if (carouselIndex < 0) carouselIndex = carouselArray.names().length() - 1;
             if (carouselIndex >= carouselArray.names().length()) carouselIndex = 0;
             carouselIndexes.put(message.id, carouselIndex);

             RemoteViews remoteView = new RemoteViews(c.getApplicationContext().getPackageName(), R.layout.carousel_notification);

             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                 prepareCarouselViews(c, remoteView, message);

                 // Slides are keyed "0", "1", and so on; a slide whose download returned null has
                 // no key, because org.json put with null removes it, so getString throws and the
                 // carousel view is skipped.
                 byte[] image64 = carouselArray.getString("" + carouselIndex).getBytes();
                 byte[] image = Base64.decode(image64, Base64.DEFAULT);
                 setViewBitmap(remoteView, R.id.carousel_image, image);

                 remoteView.setTextViewText(R.id.carousel_title, message.title);
                 remoteView.setTextViewText(R.id.carousel_text, message.text);

                 // Uses the downloaded icon when there is one, otherwise the app icon.
                 if (carouselBitmaps.containsKey(message.id)) {
                    String imgBase64 = NotificationHelper.carouselBitmaps.get(message.id);
                    byte[] icon64 = imgBase64.getBytes();
                    byte[] icon = Base64.decode(icon64, Base64.NO_WRAP);
                    remoteView.setImageViewBitmap(
                            R.id.carousel_icon,
                            BitmapFactory.decodeByteArray(icon, 0, icon.length));
                } else {
                    remoteView.setImageViewResource(
                            R.id.carousel_icon,
                            c.getApplicationContext().getApplicationInfo().icon);
                }
                // Set on the already built Notification, which is why postNotification calls this
                // after build().
                notification.bigContentView = remoteView;
             }
         }
         catch (Exception e) {

         }

        return notification;
     }

     public static void openDeeplink(Context context, String deeplink) {
         // The context argument is not used; the deeplink goes to PushManager.instance.
         PushLog.info(logTag, "Handle as deeplink");
         PushManager.instance.handleDeeplink(deeplink);
     }

     /* - Open URL - */

     public static void openUrl(Context context, String content) {
         // Any failure, such as no activity handling the URI, is only logged.
         try {
             Uri uri = Uri.parse(content);
             Intent i = new Intent(Intent.ACTION_VIEW, uri);
             context.startActivity(i);
         } catch (Exception e) {
             PushLog.info(logTag, "Unable to open URL");
         }
     }

    /**
     * On O and later it resolves a channel first; it then builds the notification, adds the
     * carousel view, sound and dismiss intent, and notifies under the message id.
     */
    public static void postNotification(NotificationCompat.Builder builder,
                                         PushMessage message,
                                         Context context,
                                         Intent mpush_intent,
                                         boolean silent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance stays 0 unless a numeric priority is given.
            int importance = 0;
            if (message.data.containsKey("priority")) {
                try {
                    importance = Integer.parseInt(message.data.get("priority"));
                } catch (NumberFormatException e) {
                    PushLog.info(logTag, "Error parsing notification priority level");
                }
            }

            if (!AppSettings.isNotificationBadgeEnabled(context)) {
                builder.setBadgeIconType(NotificationCompat.BADGE_ICON_NONE);
            }

            // Configured channels choose the priority or default id by whether importance is
            // non-zero. Otherwise, the sound name without its extension becomes the id when listed
            // in the sound-channel JSON, with "priority" appended for non-zero importance; for
            // example, "chime.mp3" with importance 1 gives "chimepriority". A sound with no dot
            // makes substring throw, which leaves the id empty.
            String channelID = "";
            if (AppSettings.useConfiguredChannels(context)) {
                channelID = importance != 0
                        ? AppSettings.getPriorityChannelId(context)
                        : AppSettings.getDefaultChannelId(context);
            }
            else {
                if (message.sound != null && !message.sound.equals("")) {
                    try {
                        if (AppSettings.getSoundChannels(context) != null) {
                            JSONObject channelsJsonObj = new JSONObject(AppSettings.getSoundChannels(context));
                            channelID = message.sound.substring(0, message.sound.lastIndexOf('.'));

                            if (channelsJsonObj.has(channelID)) {
                                if (importance != 0) {
                                    channelID = channelID + "priority";
                                }
                            }
                            else {
                                channelID = "";
                            }
                        }
                    } catch (JSONException | StringIndexOutOfBoundsException e) {
                        // Use default channel instead
                        channelID = "";
                    }
                }
            }

            // The builder returned here replaces the one passed in for all later steps.
            builder = NotificationChannelHelper.applyChannel(context, builder, channelID, importance);
        }

        // Reposting the same id, for example when the carousel slide changes, does not sound or
        // vibrate again while the notification is still showing.
        builder.setOnlyAlertOnce(true);

        Notification notification = builder.build();

        if (message.data.containsKey("carouselImages")) {
            notification = addCarouselView(message, notification, context);
        }

        if (!silent) {
            if (message.sound == null || message.sound.equals("") || message.sound.equals("default")) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            else if (!message.sound.equals("silent")) {
                int dotIndex = message.sound.lastIndexOf('.');
                String soundFile = dotIndex < 0 ? message.sound : message.sound.substring(0, dotIndex);
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundFile);
            }
        }

        // Create a pending intent which fires when you swipe the notification away
        Intent intent = new Intent(context, CoreBroadcastReceiver.class);
        // The action and the message extra let the broadcast receiver tell which message was
        // dismissed.
        intent.setAction("ie.imobile.extremepush.NOTIFICATION_CLEARED");
        intent.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", message);
        notification.deleteIntent = PendingIntent.getBroadcast(context, Integer.parseInt(message.id), intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // The id is the message id, so a later post for the same message replaces this
        // notification.
        notificationManager.notify(Integer.parseInt(message.id), notification);
    }

    /**
     * Appended directly to the files-dir path by every reader and writer of the carousel store.
     */
    private static final String CAROUSEL_IMAGES_FILE_JSON = "ie.imobile.extremepush.CAROUSEL_IMAGES.json";

    /**
     * Downloads one image off the main thread and returns it as NO_WRAP base64 PNG; callers
     * override onPostExecute to use the result on the main thread.
     */
    public static class ImageDownloadTask extends AsyncTask<Void, Void, String> {
        private String imageUrl;

        public ImageDownloadTask(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns null for an empty URL, a body that is no image or on IOException.
            String base64ImageString = null;
            if (!TextUtils.isEmpty(imageUrl)) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // decodeStream yields null for a body that is not an image, which leaves the
                    // result null.
                    Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                    if (bitmap != null) {
                        // PNG is lossless, so the quality value of 100 has no effect; the decoded
                        // image is recompressed to PNG whatever its original format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                        base64ImageString = Base64.encodeToString(
                                byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                    }
                } catch (IOException e) {
                    PushLog.error(logTag, e.getMessage());
                } finally {
                    if (connection != null) connection.disconnect();
                }
            }

            return base64ImageString;
        }
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the message extra each time the view is rebuilt, and the
     * carouselButton extra tells which arrow was pressed.
     */
    public static void prepareCarouselViews(Context c, RemoteViews carouselView, PushMessage message) {
        // Each arrow gets its own PendingIntent: the action names the button and the message id.
        String[] buttons = {"leftButton", "rightButton"};
        int[] viewIds = {R.id.carousel_left, R.id.carousel_right};
        for (int i = 0; i < buttons.length; i++) {
            Intent intent = new Intent(c, OnclickPushActivity.class);
            intent.setAction(buttons[i] + message.id);
            intent.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", message);
            intent.putExtra("carouselButton", buttons[i]);
            carouselView.setOnClickPendingIntent(viewIds[i], PendingIntent.getActivity(c, Integer.parseInt(message.id),
                    intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Each step downloads the slide at index, stores it under message id and index in the shared
     * object, and then recurses with index + 1 from onPostExecute. After the last slide it writes
     * the whole object and shows the push. An index at or past the end (for example, an empty
     * array) shows the push at once, as do JSON or file errors.
     */
    private static void downloadCarouselImages(
            PushMessage message, Intent intent, Context context, int index, JSONObject j) {
        try {
            JSONObject jsonObject;
            if (j == null) {
                jsonObject = readJsonFile(context.getFilesDir().getPath() + CAROUSEL_IMAGES_FILE_JSON);
            }
            else {
                jsonObject = j;
            }

            // Makes sure the store file exists before the chain starts.
            File file = new File(context.getFilesDir().getPath() + CAROUSEL_IMAGES_FILE_JSON);
            if (!file.exists()){
                file.createNewFile();
            }

            // Later steps reuse the passed object; the file is written once, after the last image.
            JSONArray imageArray = new JSONArray(message.data.get("carouselImages"));

            if (index < imageArray.length()) {
                JSONObject image = imageArray.getJSONObject(index);
                ImageDownloadTask downloadImageTask = new ImageDownloadTask(image.getString("image")) {
                    @Override
                    protected void onPostExecute(String imageStream) {
                        super.onPostExecute(imageStream);

                        // Resets to the first slide, so the posted carousel and its deeplink start
                        // at slide 0.
                        carouselIndexes.put(message.id, 0);

                        int returnValue = index;
                        try {
                            JSONObject pushJsonObject = new JSONObject();
                            if (jsonObject.has(message.id)) pushJsonObject = jsonObject.getJSONObject(message.id);
                            // A null imageStream leaves no key for this slide, since org.json
                            // removes a key put with null.
                            pushJsonObject.put("" + index, imageStream);
                            jsonObject.put(message.id, pushJsonObject);
                            returnValue++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (returnValue < imageArray.length()) {
                            downloadCarouselImages(message, intent, context, returnValue, jsonObject);
                        }
                        else {
                            try {
                                FileOutputStream fOut = new FileOutputStream(file);
                                fOut.write(jsonObject.toString().getBytes());
                                fOut.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Sets the deeplink of the current slide, which is slide 0 after the
                            // reset above.
                            PushMessage advancedMessage = advanceCarouselDeeplink(message);
                            showPush(context, advancedMessage, intent);
                        }
                    }
                };

                downloadImageTask.execute();
            }
            else {
                showPush(context, message, intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showPush(context, message, intent);
        } catch (IOException e) {
            e.printStackTrace();
            showPush(context, message, intent);
        }
    }

    /**
     * Parse JSON from file
     * @param filepath
     * @return JSONObject
     */
    public static JSONObject readJsonFile(String filepath) {
        // Returns an empty object when the file is missing, unreadable or not valid JSON; lines
        // are joined without newlines, which JSON parsing tolerates.
        JSONObject jsonObject = new JSONObject();
        String jsonString = "";
        File infoFile = new File(filepath);
        FileInputStream stream = null;
        if (infoFile.exists()) {
            try {
                stream = new FileInputStream(infoFile);
                InputStreamReader isr = new InputStreamReader(stream);
                BufferedReader buffer = new BufferedReader(isr);
                String tmp = buffer.readLine();
                while (tmp != null) {
                    jsonString += tmp;
                    tmp = buffer.readLine();
                }

            }
            catch (Exception e) {
                PushLog.error(logTag,"error reading json from file");
            }
            finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) { }
                }
            }
            try {
                jsonObject = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

    /**
     * Rewrites the store only when it has an entry for this message, and drops the cached icon at
     * the same time.
     */
    public static void removeCarouselEntry(Context context, PushMessage message) {
        JSONObject jsonObj = readJsonFile(context.getFilesDir().getPath() + CAROUSEL_IMAGES_FILE_JSON);
        if (jsonObj.has(message.id)) {
            jsonObj.remove(message.id);
            try {
                if (carouselBitmaps.containsKey(message.id)) {
                    carouselBitmaps.remove(message.id);
                }
                File file = new File(context.getFilesDir().getPath() + CAROUSEL_IMAGES_FILE_JSON);
                FileOutputStream outputStream = new FileOutputStream(file);
                outputStream.write(jsonObj.toString().getBytes());
                outputStream.close();
            } catch (FileNotFoundException e) {
                PushLog.error(logTag,e.toString());
            } catch (IOException e) {
                PushLog.error(logTag,e.toString());
            }
        }
    }

    /**
     * decodeByteArray yields null for bytes that are not an image, which clears the view's image.
     */
    private static void setViewBitmap(RemoteViews remoteViews, int viewId, byte[] imageBytes) {
        remoteViews.setImageViewBitmap(
                viewId,
                BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length));
    }

    /**
     * Wraps the stored index like addCarouselView does, but against the carouselImages array
     * length, and copies that slide's deeplink into the message. With no stored index, or when the
     * slide lacks "deeplink", the same message object is returned unchanged.
     */
    public static PushMessage advanceCarouselDeeplink(PushMessage message) {
        try {
            JSONArray imageArray = new JSONArray(message.data.get("carouselImages"));
            if (carouselIndexes.containsKey(message.id)) {
                int index = carouselIndexes.get(message.id);
                if (index < 0) index = imageArray.length() - 1;
                if (index >= imageArray.length()) index = 0;
                message.deeplink = imageArray.getJSONObject(index).getString("deeplink");
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return message;
    }
}
