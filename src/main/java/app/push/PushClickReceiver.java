/*
 * Turns a click on a push notification into follow-up work. getClickIntent reads the PushMessage
 * from the click intent's extras. A carousel button click moves the per-message carousel index
 * kept in NotificationHelper and redisplays the notification. A click on the message body yields
 * an intent for a notification activity. A click on one of the message's actions may open a URL,
 * run a deeplink, start a custom intent and report a hit through ConnectionManager, or return an
 * activity intent for foreground actions. Null is returned whenever the caller has no activity to
 * open.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.analytics.ConnectionManager;
import app.messaging.PushAction;
import app.messaging.PushMessage;
import app.notification.AppSettings;
import app.notification.NotificationHelper;
import app.notification.PushLog;
import app.persistence.AppPersistence;
import push.PushManager;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Handles a click on a push notification or on one of its actions
 * and returns the intent of the activity to open, if any.
 */

public class PushClickReceiver {
    /**
     * Holds the last intent built by getClickIntent; the same object is returned to the caller.
     */
    Intent i;
    private static String TAG = "PushClickReceiver";

    /**
     * A message with no stored index is treated as being at 0 and is then decremented, so a first
     * left click stores -1. The message goes to advanceCarouselDeeplink, and the result is shown
     * as a notification through the application context.
     */
    public static void onCarouselLeftButton(Context context, PushMessage pushMessage) {
        if (NotificationHelper.carouselIndexes.get(pushMessage.id) == null) {
            NotificationHelper.carouselIndexes.put(pushMessage.id, 0);
        }
        NotificationHelper.carouselIndexes.put(pushMessage.id, NotificationHelper.carouselIndexes.get(pushMessage.id) - 1);
        PushMessage nextCarouselPushMessage = NotificationHelper.advanceCarouselDeeplink(pushMessage);
        NotificationHelper.showNotification(context.getApplicationContext(), nextCarouselPushMessage, null, true);
    }

    /**
     * Mirrors the left button but increments, so a first right click moves the index from 0 to 1.
     */
    public static void onCarouselRightButton(Context context, PushMessage pushMessage) {
        if (NotificationHelper.carouselIndexes.get(pushMessage.id) == null) {
            NotificationHelper.carouselIndexes.put(pushMessage.id, 0);
        }
        NotificationHelper.carouselIndexes.put(pushMessage.id, NotificationHelper.carouselIndexes.get(pushMessage.id) + 1);
        PushMessage nextCarouselPushMessage = NotificationHelper.advanceCarouselDeeplink(pushMessage);
        NotificationHelper.showNotification(context.getApplicationContext(), nextCarouselPushMessage, null, true);
    }

    /**
     * getExtras is dereferenced directly, so the click intent must carry extras. Checks run in
     * this order: missing message, carousel button, click on the message body, click on an action
     * id.
     */
    public Intent getClickIntent(Context context, Intent intent) {
        final Bundle extras = intent.getExtras();
        PushMessage pushMessage;
        // With no parcelable message under the push-message key there is nothing to handle.
        if ((pushMessage = extras.getParcelable("ie.imobile.extremepush.GCMIntenService.extras_push_message")) == null) {
            return null;
        }

        // Any carouselButton value other than leftButton, ignoring case, counts as right. Carousel
        // clicks never open an activity.
        if (intent.hasExtra("carouselButton")) {
            if (intent.getStringExtra("carouselButton").equalsIgnoreCase("leftButton")) {
                // Carousel left call
                onCarouselLeftButton(context, pushMessage);
            } else {
                // Carousel right call
                onCarouselRightButton(context, pushMessage);
            }
            return null;
        }

        // Without an explicit clicked extra, the click is taken to be on the message itself. For
        // message id 42, a clicked extra of accept goes to the action lookup, while no extra goes
        // to the body branch.
        String pushClicked;
        if (intent.hasExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked")) {
            pushClicked = intent.getStringExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked");
        } else {
            pushClicked = pushMessage.id;
        }

        // Ids are compared ignoring case, so an action whose id equals the message id is handled
        // as a body click.
        if (pushClicked.equalsIgnoreCase(pushMessage.id)) {
            String applicationPackage = context.getApplicationContext().getPackageName();
            String defaultActivityClassName = AppSettings.getNotificationActivity(context);
            String activityClassName;

            // check for other activity class name in push message
            if (pushMessage.data.containsKey("notifyintent")) {
                // The notifyintent value is used only if Class.forName can load it. An empty value
                // or an unknown class falls back to the configured notification activity.
                activityClassName = pushMessage.data.get("notifyintent");
                if (!TextUtils.isEmpty(activityClassName)) {
                    try {
                        Class.forName(activityClassName);
                    } catch (ClassNotFoundException e) {
                        PushLog.debug(TAG, "Activity class not found: " + activityClassName);

                        // use the default notification intent
                        activityClassName = defaultActivityClassName;
                    }
                } else {
                    activityClassName = defaultActivityClassName;
                }
            } else {
                activityClassName = defaultActivityClassName;
            }

            // When neither source gives a class name, no intent is built and the method falls
            // through to return null.
            if (!TextUtils.isEmpty(activityClassName)) {
                // Fall back to the default click activity when the target is not in the configured list
                try {
                    Set<String> allowedActivities = AppSettings
                            .getWhitelistedActivities(context);
                    String pushClickDefaultIntent = AppSettings
                            .getPushClickDefaultIntent(context);
                    // The allowed list applies only when it is non-empty and a default intent is
                    // configured; otherwise any class passes. For example, list {A}, target B and
                    // default C give C. Any exception while reading the settings is logged, and
                    // the current class name is kept.
                    if (allowedActivities != null
                            && allowedActivities.size() > 0
                            && !allowedActivities.contains(activityClassName)
                            && !TextUtils.isEmpty(pushClickDefaultIntent)) {
                        activityClassName = pushClickDefaultIntent;
                    }
                } catch (Exception e) {
                    PushLog.exception(TAG, e);
                }

                i = new Intent();
                i.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", pushMessage);
                i.putExtra("ie.imobile.extremepush.extras_from_notification", true);
                i.setClassName(applicationPackage, activityClassName);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // A per-message action string makes intents for different messages unequal under
                // Intent.filterEquals.
                i.setAction("open activity" + pushMessage.id);

                AppSettings.prepareIntent(i);
                return i;
            }
        } else {
            // Every action whose id matches the clicked id, ignoring case, is handled. The loop
            // does not stop after a match, so duplicate ids are each processed unless a foreground
            // action returns first.
            ArrayList<PushAction> pushActions = pushMessage.actions;
            PushManager pushManager = PushManager.instance;
            if (pushActions != null) {
                for (int i = 0; i < pushActions.size(); i++) {
                    if (pushActions.get(i).id.equalsIgnoreCase(pushClicked)) {
                        // stays 1 only if the action opens neither a URL, a deeplink nor the app
                        Integer pushReportClicked = 1;
                        Integer actionPerformed;
                        Intent actionIntent;
                        // The notification is cancelled through persistence, using the message id
                        // parsed as an int.
                        AppPersistence.getInstance(context).cancelPush(Integer.valueOf(pushMessage.id));
                        pushActions.get(i).dismiss.equals("1");
                        // The URL path applies only to non-foreground actions whose url is not the
                        // literal string null. The url is decoded twice, so %253A becomes %3A and
                        // then a colon. The view intent is built here but started only after the
                        // hit is sent.
                        if (!pushActions.get(i).url.equals("null") && !pushActions.get(i).mode.equals("foreground")) {
                            PushLog.debug(TAG, "type = url");
                            Uri uri = Uri.parse(URLDecoder.decode(URLDecoder.decode(pushActions.get(i).url)));
                            actionIntent = new Intent(Intent.ACTION_VIEW, uri);
                            actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            actionPerformed = 1;
                            pushReportClicked = null;
                        } else {
                            actionPerformed = null;
                            actionIntent = null;
                        }

                        // A deeplink other than the string null takes precedence over the custom
                        // intent JSON and is passed to the PushManager singleton.
                        if (!pushActions.get(i).deeplink.equals("null")) {
                            PushLog.debug(TAG, "type = deeplink");
                            pushManager.handleDeeplink(pushActions.get(i).deeplink);
                            actionPerformed = 1;
                            pushReportClicked = null;
                        } else if (pushActions.get(i).intent != null) {
                            try {
                                JSONObject deepLink = pushActions
                                        .get(i).intent;
                                // Builds the intent from JSON: action is required, while data and
                                // type are optional. extraLong and extraString are arrays of
                                // objects, and every key in them becomes an extra; for example,
                                // [{"a":"x"},{"b":"y"}] adds extras a and b. A JSONException, such
                                // as a missing action, is logged and skips the rest of this
                                // intent.
                                Intent in = new Intent(deepLink.getString("action"));
                                if (deepLink.has("data")) {
                                    in.setData(Uri.parse(deepLink.getString("data")));
                                }
                                if (deepLink.has("extraLong")) {
                                    JSONArray extraLong = deepLink.getJSONArray("extraLong");
                                    for (int i1 = 0; i1 < extraLong.length(); i1++) {
                                        Iterator<String> keys = ((JSONObject) extraLong.get(i1)).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            in.putExtra(key, ((JSONObject) extraLong.get(i1)).getLong(key));
                                        }
                                    }
                                }
                                if (deepLink.has("extraString")) {
                                    JSONArray extraString = deepLink.getJSONArray("extraString");
                                    for (int i1 = 0; i1 < extraString.length(); i1++) {
                                        Iterator<String> keys = ((JSONObject) extraString.get(i1)).keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            in.putExtra(key, ((JSONObject) extraString.get(i1)).getString(key));
                                        }
                                    }
                                }
                                if (deepLink.has("type")) {
                                    in.setType(deepLink.getString("type"));
                                }
                                // NEW_TASK is set because the start goes through a plain Context.
                                // An ACTION_SEND intent is wrapped in a chooser titled Share Url.
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (deepLink.getString("action").equals(Intent.ACTION_SEND)) {
                                    Intent chooser = Intent.createChooser(in, "Share Url");
                                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(chooser);
                                } else {
                                    context.startActivity(in);
                                }
                            } catch (JSONException e) {
                                PushLog.error(TAG, e.getMessage());
                            }
                        }
                        // A foreground action first copies its decoded url (unless it decodes to
                        // null) and its deeplink onto the message. It then returns an activity
                        // intent that carries the clicked action id. Returning here skips the hit
                        // report.
                        if (pushActions.get(i).mode.equals("foreground")) {
                            String applicationPackage = context.getApplicationContext().getPackageName();
                            String activityClassName = AppSettings.getNotificationActivity(context);

                            if (!URLDecoder.decode(URLDecoder.decode(pushActions.get(i).url)).equals("null")) {
                                pushMessage.url = URLDecoder.decode(URLDecoder.decode(pushActions.get(i).url));
                            }
                            pushMessage.deeplink = pushActions.get(i).deeplink;
                            // check for other activity class name in push message
                            if (pushMessage.data.containsKey("notifyintent")) {
                                String notifyIntent = pushMessage.data.get("notifyintent");
                                // The default activity is kept unless notifyintent loads, the same
                                // rule as in the body branch.
                                if (!TextUtils.isEmpty(notifyIntent)) {
                                    try {
                                        Class.forName(notifyIntent);
                                        activityClassName = notifyIntent;
                                    } catch (ClassNotFoundException e) {
                                        PushLog.debug(TAG, "Activity class not found: " + notifyIntent);
                                    }
                                }
                            }

                            if (!TextUtils.isEmpty(activityClassName)) {
                                // this.i is required because the loop counter i shadows the field
                                // inside the loop.
                                this.i = new Intent();
                                this.i.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked", pushClicked);
                                this.i.putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", pushMessage);
                                this.i.putExtra("ie.imobile.extremepush.extras_from_notification", true);
                                this.i.setClassName(applicationPackage, activityClassName);
                                this.i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                this.i.setAction("open activity" + pushMessage.id);
                                AppSettings.prepareIntent(this.i);
                                return this.i;
                            }
                            // Reached only when no activity class name is available; the action
                            // then counts as performed.
                            actionPerformed = 1;
                            pushReportClicked = null;
                        }
                        // When nothing was opened, the hit carries no action id and a clicked flag
                        // of 1. Otherwise it carries the action id, actionPerformed 1 and a null
                        // clicked flag.
                        if (pushReportClicked != null && pushReportClicked == 1) {
                            pushClicked = null;
                        }

                        // Sent once per matching action; any URL view intent is started after the
                        // report.
                        ConnectionManager.getInstance().sendHitAction(context, pushMessage.id,
                                pushClicked, actionPerformed, pushReportClicked, null);
                        if (actionIntent != null) {
                            context.startActivity(actionIntent);
                        }
                    }
                }
            }
        }
        return null;
    }
}
