/*
 * Holds the one SDK instance that Builder.initialize creates after storing keys, hooking lifecycle
 * monitoring, starting session tracking, configuring ConnectionManager from stored settings and,
 * when allowed, starting geofencing. Public methods turn app calls into ConnectionManager hits and
 * AppSettings writes. Results return through listeners the static block registers. Inbox html
 * shows in a dialog on the main thread, and badge counts go to the int callbacks. Each resumed
 * activity requests a badge, opens queued in-app urls and handles the url or deeplink of the
 * notification that started it. Pushes reach the app through the builder's callbacks.
 */
package push;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.ConnectionManager;
import app.messaging.ActivityHolder;
import app.messaging.GeofenceLocation;
import app.messaging.Identifier;
import app.messaging.PushMessage;
import app.notification.AppSettings;
import app.notification.LifecycleMonitor;
import app.notification.NotificationHelper;
import app.notification.PushLog;
import app.notification.PushRegistry;
import app.notification.SessionTracker;
import app.push.ContextIntCallback;
import app.push.ContextStringCallback;
import app.push.LegacyIntCallback;
import app.push.LegacyPushCallback;
import app.push.PushDataCallback;
import app.push.PushMessageCallback;
import geofence.GeoServiceStarter;

/**
 * The SDK's entry point: set up with Builder(appKey, senderId).initialize(application), then
 * reached through PushManager.instance.
 */
public class PushManager {
    private static final String TAG = "PushManager";
    private static final String EXTRA_MESSAGE = "ie.imobile.extremepush.GCMIntenService.extras_push_message";
    private static final String EXTRA_FROM_NOTIFICATION = "ie.imobile.extremepush.extras_from_notification";

    /**
     * Replaced on each initialize; the static listeners forward to whichever instance is current
     * at the time of the event.
     */
    public static PushManager instance;
    /** The application context; set by LocationChecker.startLocationCheck. */
    public static WeakReference<Context> contextRef;
    /** In-app intents waiting for an activity; their in-app URL opens when one resumes. */
    public static ArrayList<Intent> pendingIntents = new ArrayList<>();
    /** The last location list that changed. */
    private static ArrayList<GeofenceLocation> locations;

    private final Application app;
    /**
     * The builder itself serves as the callback holder, and the same object is kept, so callbacks
     * set on it after initialize still take effect.
     */
    private final Builder callbacks;
    /**
     * Dialog and WebView work is posted to the main looper, because views must be created on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak so that a closed activity is not kept alive; it starts empty, so an inbox that arrives
     * before openInbox shows nothing.
     */
    private WeakReference<Activity> inboxActivity = new WeakReference<>(null);
    /**
     * At most one inbox dialog exists at a time, because each inbox result dismisses the previous
     * one first.
     */
    private Dialog inboxDialog;

    // Registered once; the events go to the current instance.
    static {
        LifecycleMonitor.getInstance().addListener(new LifecycleMonitor.LifecycleListener() {
            @Override
            public void onActivityResumed(Activity activity) {
                instance.onActivityResumed(activity);
            }
        });
        // The registry routes by payload class: an Identifier is an inbox result and an
        // ActivityHolder is a badge result.
        PushRegistry.getInstance().register(Identifier.class, inbox -> instance.onInbox(inbox));
        PushRegistry.getInstance().register(ActivityHolder.class, badge -> instance.onBadge(badge));
    }

    private PushManager(Application app, Builder callbacks) {
        this.app = app;
        this.callbacks = callbacks;
    }

    /**
     * Collects the keys and the optional callbacks; any callback left null is skipped when events
     * are delivered.
     */
    public static class Builder {
        private final String appKey;
        private final String senderId;
        private PushMessageCallback pushMessageCallback;
        private LegacyPushCallback legacyPushCallback;
        private PushDataCallback pushDataCallback;
        private ContextIntCallback contextIntCallback;
        private LegacyIntCallback legacyIntCallback;
        private ContextStringCallback contextStringCallback;

        public Builder(String appKey, String senderId) {
            this.appKey = appKey;
            this.senderId = senderId;
        }

        public Builder setPushMessageCallback(PushMessageCallback callback) {
            pushMessageCallback = callback;
            return this;
        }

        public Builder setLegacyPushCallback(LegacyPushCallback callback) {
            legacyPushCallback = callback;
            return this;
        }

        public Builder setPushDataCallback(PushDataCallback callback) {
            pushDataCallback = callback;
            return this;
        }

        public Builder setContextIntCallback(ContextIntCallback callback) {
            contextIntCallback = callback;
            return this;
        }

        public Builder setLegacyIntCallback(LegacyIntCallback callback) {
            legacyIntCallback = callback;
            return this;
        }

        public Builder setContextStringCallback(ContextStringCallback callback) {
            contextStringCallback = callback;
            return this;
        }

        /**
         * Publishes the instance before registering lifecycle callbacks, so events from then on
         * find it. ConnectionManager reads its tag and impression modes, its limits and its pinned
         * certificates from AppSettings as they stand now, so changing them takes another
         * initialize. Each call registers the lifecycle monitor again unless it was unregistered
         * first.
         */
        public void initialize(Application app) {
            AppSettings.setAppKey(appKey, app);
            AppSettings.setSenderId(senderId, app);
            instance = new PushManager(app, this);
            app.registerActivityLifecycleCallbacks(LifecycleMonitor.getInstance());
            SessionTracker.start(app);
            ConnectionManager.getInstance().init(app, AppSettings.getTagsMode(app), AppSettings.getImpressionsMode(app),
                    AppSettings.getTrustedCertificates(app), AppSettings.getTagsLimit(app), AppSettings.getImpressionsLimit(app));
            if (AppSettings.isLocationServiceAllowed(app)) {
                GeoServiceStarter.startGeoService(app);
            }
        }
    }

    public void hitEvent(String event) {
        ConnectionManager.getInstance().sendEventHit(null, event, null);
    }

    public void hitTag(String tag) {
        ConnectionManager.getInstance().addTag(tag);
    }

    public void hitTagWithValue(String tag, String value) {
        ConnectionManager.getInstance().addTagWithValue(tag, value);
    }

    /** The permanent user. */
    public void setUser(String userId) {
        // Sets both the current and the stored registration id, replacing any temporary user, then
        // queues an update so the server learns of the change.
        AppSettings.setRegistrationId(app, userId);
        AppSettings.setStoredRegistrationId(app, userId);
        ConnectionManager.getInstance().queueRegistrationUpdate(app);
    }

    /** A temporary user: the current user until setUser, the permanent one stays. */
    public void setTempUser(String userId) {
        // The stored permanent id is not touched; only the current id changes, and the temporary
        // id is recorded separately.
        AppSettings.setRegistrationId(app, userId);
        AppSettings.setTempUserId(userId, app);
        ConnectionManager.getInstance().queueRegistrationUpdate(app);
    }

    public void setSubscription(boolean subscribed) {
        AppSettings.setSubscribed(subscribed, app);
        ConnectionManager.getInstance().queueRegistrationUpdate(app);
    }

    /** Asks for the inbox; it shows over this activity when it arrives. */
    public void openInbox(Activity activity) {
        // Only the latest activity is remembered, so an earlier request that is still pending
        // shows over this one when it arrives.
        inboxActivity = new WeakReference<>(activity);
        ConnectionManager.getInstance().requestInbox(app);
    }

    /** Inbox html shows in a dialog; a null one (failed request) closes the shown inbox. */
    private void onInbox(final Identifier inbox) {
        mainHandler.post(() -> {
            // The old dialog closes before anything else, so a failed request or a new inbox never
            // leaves two dialogs open.
            if (inboxDialog != null) {
                inboxDialog.dismiss();
                inboxDialog = null;
            }
            Activity activity = inboxActivity.get();
            // Nothing shows if the request failed or the activity has been collected since
            // openInbox.
            if (inbox.value == null || activity == null) return;
            WebView webView = new WebView(activity);
            // The base url from settings lets relative links in the inbox html resolve against it.
            webView.loadDataWithBaseURL(AppSettings.getInAppBaseUrl(app), inbox.value, "text/html", "UTF-8", null);
            inboxDialog = new Dialog(activity);
            inboxDialog.setContentView(webView);
            inboxDialog.show();
        });
    }

    /** A changed badge comes with its activity; a clear or unchanged one without. */
    private void onBadge(ActivityHolder badge) {
        // A cleared or unchanged badge stops here, so the callbacks fire only on a change.
        if (badge.activityRef.get() == null) return;
        // The count is read from AppSettings as a decimal string, e.g. "3" becomes 3; the holder
        // carries only the activity.
        int count = Integer.parseInt(AppSettings.getInboxBadge(app));
        if (callbacks.contextIntCallback != null) {
            callbacks.contextIntCallback.onContextIntEvent(count, new WeakReference<Context>(app));
        }
        if (callbacks.legacyIntCallback != null) {
            callbacks.legacyIntCallback.onLegacyIntEvent(count);
        }
    }

    private void onActivityResumed(Activity activity) {
        // Every resume asks for a fresh badge and passes this activity weakly, so the answer can
        // carry it.
        ConnectionManager.getInstance().requestInboxBadge(app, new WeakReference<>(activity));
        // Queued in-app urls open over the first activity to resume; clearing the queue afterwards
        // makes each one open only once.
        for (Intent intent : pendingIntents) {
            PushMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
            NotificationHelper.openUrl(activity, message.inapp);
        }
        pendingIntents.clear();
        Intent intent = activity.getIntent();
        // The flag is removed first, so a later resume of the same activity with the same intent
        // does not repeat the hit or reopen the url.
        if (intent != null && intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false) && intent.hasExtra(EXTRA_MESSAGE)) {
            intent.removeExtra(EXTRA_FROM_NOTIFICATION);
            PushMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
            String clicked = intent.getStringExtra("ie.imobile.extremepush.GCMIntenService.extras_push_clicked");
            if (clicked != null) {
                // A foreground button: PushClickReceiver opens the app before reporting it.
                ConnectionManager.getInstance().sendHitAction(activity, message.id, clicked, 1, null, null);
            }
            // An action without a url or deeplink holds the text "null"; a button's deeplink was handled on the tap.
            if (isSet(message.url)) {
                NotificationHelper.openUrl(activity, message.url);
            } else if (clicked == null && isSet(message.deeplink)) {
                NotificationHelper.openDeeplink(activity, message.deeplink);
            }
        }
    }

    private static boolean isSet(String value) {
        return !TextUtils.isEmpty(value) && !value.equals("null");
    }

    /** A received push to the message callbacks. */
    public void deliverMessage(Context context, PushMessage message) {
        // Every non-null callback gets the same message in this order; the data callback receives
        // its own copy of message.data, so changes it makes do not reach the message.
        if (callbacks.pushMessageCallback != null) {
            callbacks.pushMessageCallback.onPushMessage(message);
        }
        if (callbacks.legacyPushCallback != null) {
            callbacks.legacyPushCallback.onLegacyPushMessage(message);
        }
        if (callbacks.pushDataCallback != null) {
            callbacks.pushDataCallback.onPushMessageWithData(message, new HashMap<>(message.data), new WeakReference<>(context));
        }
    }

    public void handleNativeInApp(PushMessage message) {
        deliverMessage(app, message);
    }

    public void handleDeeplink(String uri) {
        // A string callback replaces the default handling entirely. Without one, the uri opens as
        // a VIEW intent with NEW_TASK, which starting from the application context rather than an
        // activity requires.
        if (callbacks.contextStringCallback != null) {
            callbacks.contextStringCallback.onContextStringEvent(uri, new WeakReference<Context>(app));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(intent);
        }
    }

    /** Reports an event of the message (e.g. "present") to the server. */
    public void reportEvent(String type, PushMessage message, String event, JSONObject payload) {
        // E.g. type "inapp" with event "present" sends
        // {"type":"inapp","event":"present","payload":p} for message.id; a JSONException is only
        // logged, and nothing is sent.
        try {
            JSONObject report = new JSONObject().put("type", type).put("event", event).put("payload", payload);
            ConnectionManager.getInstance().sendActionDeliveredJson(app, message.id, report);
        } catch (JSONException e) {
            PushLog.error(TAG, e);
        }
    }

    /** "deviceToken" is the push token, kept once in AppSettings for the next deviceUpdate. */
    public void setProperty(String key, String value) {
        // Other keys are ignored; key must not be null, since equals is called on it.
        if (key.equals("deviceToken")) {
            AppSettings.setPushToken(value, app);
        }
    }

    public static void handleLocations(ArrayList<GeofenceLocation> locations) {
        PushManager.locations = locations;
        PushLog.debug(TAG, "Locations changed: " + locations);
    }
}
