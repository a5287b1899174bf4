/*
 * Handles a successful HTTP response to an in-app message request by parsing the body into a batch
 * of push messages and routing each one. Native in-app messages go straight to the push manager.
 * In-app messages with no text or title are queued and broadcast locally. Every other message is
 * reported as presented, then broadcast for immediate processing, dropped, or shown as a
 * notification, depending on the foreground settings. The context is held only weakly, so nothing
 * is routed once it has been collected.
 */
package app.analytics;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.broadcast.LocalBroadcaster;
import app.messaging.PushBatch;
import app.messaging.PushMessage;
import app.notification.AppSettings;
import app.notification.NotificationHelper;
import app.notification.PushLog;
import push.PushManager;
import cz.msebera.android.httpclient.Header;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class InAppMessageReceiver extends SuccessResponseHandler {

    private static final String LOG_TAG = "InAppMessageReceiver";
    private WeakReference<Context> contextRef;

    public InAppMessageReceiver(Context context, String url, String body) {
        super(url, body);
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseBody) {
        PushLog.log(LOG_TAG, "Received message:" + responseBody);
        // The parser also gets the weak reference. A null batch ends handling silently, with no
        // log line.
        PushBatch batch = MessageParser.parseResponse(responseBody, this.contextRef);
        if (batch != null) {
            Context context = this.contextRef.get();
            if (context != null) {
                Iterator<PushMessage> it = batch.getMessages().iterator();
                while (it.hasNext()) {
                    PushMessage pushMessage = it.next();
                    Intent intent;
                    String tag;
                    String logMessage;
                    // Native in-app messages are handed over directly and not logged here
                    if (pushMessage.data.containsKey("inapp_native") && pushMessage.data.get("inapp_native").equals("1")) {
                        PushManager.instance.handleNativeInApp(pushMessage);
                        continue;
                    }
                    // A message with in-app content but empty text and title becomes an in-app
                    // broadcast rather than a notification.
                    if (pushMessage.inapp != null && TextUtils.isEmpty(pushMessage.text) && TextUtils.isEmpty(pushMessage.title)) {
                        intent = new Intent("ie.imobile.extremepush.action_message").putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", pushMessage).putExtra("inapp_message_broadcast", true);
                        // The intent is kept in the pending list as well as broadcast.
                        PushManager.pendingIntents.add(intent);
                        LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                        tag = LOG_TAG;
                        logMessage = "Local broadcast sent: in-app intent with action_message";
                    } else {
                        // The "present" event is reported before the settings check, so it is sent
                        // even for messages that are later skipped.
                        PushManager.instance.reportEvent("push", pushMessage, "present", null);
                        if (AppSettings.isForegroundHandlingEnabled(context) && !AppSettings.shouldShowNotificationsInForeground(context)) {
                            // The outer test already requires foreground handling, so this skips
                            // only when immediate processing is off. Such messages get no
                            // broadcast, notification or log line.
                            if (!AppSettings.isForegroundHandlingEnabled(context) || !AppSettings.isImmediateProcessingEnabled(context)) {
                                continue;
                            }
                            intent = new Intent("ie.imobile.extremepush.action_message").putExtra("ie.imobile.extremepush.GCMIntenService.extras_push_message", pushMessage).putExtra("ie.imobile.extremepush.extras_immediate_processing", true);
                            LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                            tag = LOG_TAG;
                            logMessage = "Local broadcast sent: notification intent with action_message";
                        } else {
                            NotificationHelper.showPush(this.contextRef.get().getApplicationContext(), pushMessage, null);
                            tag = LOG_TAG;
                            logMessage = "Local broadcast not sent. Notification generated";
                        }
                    }
                    // Writes one log line for each message that was broadcast or shown.
                    PushLog.log(tag, logMessage);
                }
            }
        }
    }
}
