/*
 * Turns every outgoing SDK request (hits, tags, impressions, location and beacon events, inbox
 * queries, device updates) into a ConnectionTask and runs the tasks one after another on one
 * background HandlerThread. Most public send and request methods wrap their arguments in a task,
 * offer it to taskQueue and call processPendingRequests, which posts processTask to that thread so
 * it drains the queue while sending is enabled. Device updates take a separate route: they wait in
 * pendingQueue and are moved into taskQueue one at a time, with queueRunning marking that one is
 * in flight. init must run first, because it sets the application context and builds the tag and
 * impression sinks. With no stored device id, init pauses sending and asks the server to create
 * the device.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import app.notification.AppSettings;
import app.notification.DeviceChanges;
import app.notification.PushLog;
import app.notification.SessionTracker;
import app.beacon.IbeaconRegion;
import com.loopj.android.http.ResponseHandlerInterface;
import cz.msebera.android.httpclient.Header;
import geofence.LocationChecker;
import app.messaging.Impression;
import app.messaging.UserTag;
import app.tracking.AnalyticsTracker;
import push.PushManager;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * The ConnectionManager class is responsible for sending all requests from the SDK to the API.
 */
public class ConnectionManager {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static ConnectionManager instance = null;
    /**
     * Set only by init, and null until then. Tasks built from it before init hold a reference to
     * null, so their execute returns without sending.
     */
    private Context appContext;

    /**
     * Built by LogSinkFactory in init. addTag and addTagWithValue dereference it, so they need
     * init to have run.
     */
    private HitSink<UserTag> tagsSink;
    private HitSink<Impression> impressionsSink;

    /**
     * Checked on every loop pass in processTask. While false, tasks pile up in taskQueue until
     * setSendingEnabled(true) posts processTask again.
     */
    private boolean sendingEnabled = true;

    /**
     * True while a device update taken from pendingQueue is in flight. While it is set,
     * queueRegistrationUpdate only appends to pendingQueue and does not start the task.
     */
    private boolean queueRunning = false;
    /**
     * Holds FlushCachedTask instances waiting their turn. poll returns null when it is empty,
     * which is why processUpdateQueue checks the size first.
     */
    private ArrayDeque<ConnectionTask> pendingQueue = new ArrayDeque<>();
    /**
     * Main work queue, filled from any thread and drained only on handlerThread.
     */
    private BlockingQueue<ConnectionTask> taskQueue = new LinkedBlockingQueue<>();

    /**
     * Runs on handlerThread. Each post drains every task present, one execute at a time, so
     * several posts in a row simply find the queue already empty and return.
     */
    private final Runnable processTask = new Runnable() {
        @Override
        public void run() {
            // sendingEnabled is read before each task, so turning it off mid-drain stops the loop
            // after the current task and leaves the rest queued.
            while (!getInstance().taskQueue.isEmpty() && sendingEnabled) {
                try {
                    getInstance().taskQueue.take().execute();  // blocks until next task arrives
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop then re-checks its conditions and
                    // carries on.
                    PushLog.debug("ConnectionManager", "Error retrieving task in mQueue");
                }
            }
        }
    };
    /**
     * Started in the constructor. getLooper waits for the looper to be ready and returns null only
     * if the thread is no longer alive.
     */
    private final HandlerThread handlerThread = new HandlerThread("apiHandlerThread");

    /**
     * Checks is there an existing registration
     *
     * @param context current {@link Context}
     * @return true if registered
     */
    private boolean hasStoredRegistrations(Context context) {
        // Registration here means a non-empty stored device id, not a stored push token.
        String registrationId = AppSettings.getDeviceId(context);
        return !registrationId.isEmpty();
    }

    /**
     * Saves registrationId for the current device
     *
     * @param deviceContext context
     */
    private void requestDeviceToken(final Context deviceContext) {
        // Initializes Firebase, then asks FCM for a token asynchronously. The listener runs later,
        // not on the caller's path.
        FirebaseApp.initializeApp(deviceContext);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // A failed token request and an empty token are both dropped silently; nothing
                // here retries.
                if (!task.isSuccessful()) {
                    return;
                }

                String token = task.getResult();

                if (!TextUtils.isEmpty(token)) {
                    // PushManager.instance may be null. In that case only the property update is
                    // skipped, and the token is still saved and sent.
                    PushManager controller = PushManager.instance;
                    if (controller != null){
                        controller.setProperty("deviceToken", token);
                    }
                    AppSettings.setPushToken(token, deviceContext);
                    // Queues a device update so the new token reaches the server through
                    // FlushCachedTask.
                    ConnectionManager.getInstance().queueRegistrationUpdate(deviceContext);
                }
            }
        });
    }

    /**
     * Returns the installed versionCode, or Integer.MIN_VALUE when the package lookup fails.
     * getRegistrationId compares that value against the stored version.
     */
    private int getAppVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            return pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            PushLog.error("ConnectionManager", "Could not get package name", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Starting the thread here means its looper exists for every later processPendingRequests
     * call.
     */
    private ConnectionManager() {
        handlerThread.start();
    }

    public static ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Base class for queued requests. It holds the context weakly, so a queued task does not keep
     * a context alive. Each subclass returns early when the reference has been cleared.
     */
    private abstract class ConnectionTask {
        protected final WeakReference<Context> contextRef;

        protected ConnectionTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        public void execute() {
        }
    }

    /**
     * Returns the stored push token, or "" when none is stored or the app version changed. A
     * version change is recorded right away, so only the first call after an update returns "".
     * Example: stored 12 and current 13 means 13 is saved and "" is returned, which makes init
     * request a fresh token; the next call returns the token.
     */
    private String getRegistrationId(Context context) {
        String registrationId = AppSettings.getPushToken(context);

        if (registrationId.isEmpty()) {
            PushLog.debug("ConnectionManager", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must receive a new registration Id
        int registredAppVersion = AppSettings.getAppVersion(context);
        int currentVersion = getAppVersionCode(context);

        if (registredAppVersion != currentVersion) {
            AppSettings.setAppVersion(context, currentVersion);
            PushLog.debug("ConnectionManager", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Moves the head of pendingQueue into taskQueue, marks it running and posts processTask. An
     * empty pendingQueue does nothing and leaves queueRunning as it was. A NullPointerException
     * clears the flag, so later updates are not blocked.
     */
    public void processUpdateQueue(){
        try{
            if(pendingQueue.size() > 0){
                if(taskQueue != null){
                    queueRunning = true;
                    taskQueue.offer(pendingQueue.poll());
                }
                processPendingRequests();
            }
        }catch(NullPointerException e){
            PushLog.debug("ConnectionManager", "process update queue null");
            queueRunning = false;
        }
    }

    /**
     * Builds a new Handler on the worker looper for each call. A null looper is only logged, and
     * queued tasks stay queued.
     */
    public void processPendingRequests() {
        if (handlerThread.getLooper() == null) {
            PushLog.debug("ConnectionManager", "processPendingRequests - Looper null");
        } else {
            Handler handler = new Handler(handlerThread.getLooper());
            handler.post(processTask);
        }
    }

    /**
     * Called by the impression sink's consume. It uses appContext, so it relies on init.
     */
    void enqueueImpressions(List<Impression> impressions) {
        taskQueue.offer(new ImpressionsTask(appContext, impressions));
        processPendingRequests();
    }

    /**
     * Skips the queue and sends right away on the caller's thread with the caller's callback.
     * Without a device id it reports SessionTracker.onNotRegistered and never calls the callback.
     */
    public void sendImpressionsWithCallback(Context appContext, Map<Long, String> imps, ResponseHandlerInterface callback) {
        if (!hasStoredRegistrations(appContext)) {
            SessionTracker.onNotRegistered();
            return;
        }
        PushApiClient.sendDeviceStatistics(appContext, callback, imps);
    }

    /**
     * Called by the tag sink's consume; same pattern as enqueueImpressions.
     */
    void enqueueTags(List<UserTag> tags) {
        taskQueue.offer(new TagsTask(appContext, tags));
        processPendingRequests();
    }

    /**
     * Always posts processTask. Enabling resumes draining; disabling makes the posted run exit at
     * once.
     */
    public void setSendingEnabled(boolean sendingEnabled) {
        this.sendingEnabled = sendingEnabled;
        processPendingRequests();
    }

    /**
     * Lets other code reset the in-flight flag. While it stays true, new device updates only wait
     * in pendingQueue.
     */
    public void setQueueRunning(boolean queueRunning){
        this.queueRunning = queueRunning;
    }

    /**
     * Ignores a null context. The task is started at once only if it is the sole pending entry and
     * nothing is running. Example: two calls while idle. The first reaches size 1, is polled into
     * taskQueue and sets queueRunning. The second reaches size 1 again but waits, because
     * queueRunning is true.
     */
    public void queueRegistrationUpdate(Context context) {
        if (context == null) return;
        
        Context appContext = context.getApplicationContext();
        pendingQueue.offer(new FlushCachedTask(appContext));
        
        if (pendingQueue.size() == 1 && !queueRunning){
            processUpdateQueue();
        }
    }

    /**
     * This and the send and request methods below all wrap, offer and post. LinkedBlockingQueue's
     * default capacity is Integer.MAX_VALUE, so offer does not fail in practice.
     */
    public void sendActionDeliveredJson(Context context, String actionToken, JSONObject payload) {
        taskQueue.offer(new ActionDeliveredJsonTask(context, actionToken, payload));
        processPendingRequests();
    }

    public void sendActionDelivered(Context context, String actionToken, String groupRid) {
        taskQueue.offer(new ActionDeliveredTask(context, actionToken, groupRid));
        processPendingRequests();
    }

    public void sendLocationCheck(Context context, Location location) {
        taskQueue.offer(new LocationCheckTask(context, location));
        processPendingRequests();
    }

    public void sendBeaconExit(Context context, IbeaconRegion beacon, long visitDuration) {
        taskQueue.offer(new ExitBeaconTask(context, beacon, visitDuration));
        processPendingRequests();
    }

    public void sendLocationExit(Context context, String groupRid, Location myLocation) {
        taskQueue.offer(new LocationExitTask(context, groupRid, myLocation));
        processPendingRequests();
    }

    /**
     * LogSinkFactory reads getFilesDir() through this, which is why init sets appContext before it
     * creates the sinks.
     */
    public Context getContext() {
        return appContext;
    }

    public void requestInbox(Context context) {
        taskQueue.offer(new InboxTask(context));
        processPendingRequests();
    }

    public void requestInboxBadge(Context context, WeakReference<Activity> activity) {
        taskQueue.offer(new InboxBadgeTask(context, activity));
        processPendingRequests();
    }

    public boolean isSendingEnabled() {
        return sendingEnabled;
    }


    /**
     * Send user analytics to pushserver
     *
     * @param context current {@link Context}
     * @param hitCode hit code
     * @param slideId slide index
     */
    public void sendHit(final Context context, final String hitCode, final Integer slideId) {
        sendHitWithLabel(context, hitCode, null, slideId);
    }


    /**
     * Send user analytics to pushserver
     *
     * @param context current {@link Context}
     * @param hitCode hit code
     * @param slideId slide index
     * @param hitLabel hit label
     */
    public void sendHitWithLabel(final Context context, final String hitCode, final String hitLabel, final Integer slideId) {
        // Type and payload are passed as null.
        sendHitAction(context, hitCode,hitLabel, slideId, null, null);
    }

    /**
     * Send user analytics to pushserver
     *
     * @param context current {@link Context}
     * @param hitCode hit code
     * @param slideId slide index
     * @param hitLabel hit label
     * @param type hit type
     * @param payload additional payload
     */
    public void sendHitAction(final Context context, final String hitCode, final String hitLabel, final Integer slideId, final Integer type, final JSONObject payload) {
        // hitLabel lands in HitActionTask's groupRid slot.
        taskQueue.offer(new HitActionTask(context, hitCode, hitLabel, slideId, type, payload));
        processPendingRequests();
    }

    public void sendBeaconHit(Context context, IbeaconRegion beacon, long visitDuration) {
        taskQueue.offer(new HitBeaconTask(context, beacon, visitDuration));
        processPendingRequests();
    }

    public void sendEventHit(final String category, final String action, final String label) {
        // Uses appContext, not a caller context, so an event hit sent before init is dropped when
        // it executes.
        taskQueue.offer(new EventHitTask(appContext, category, action, label));
        processPendingRequests();
    }

    public void sendLocationHit(Context context, String groupRid, Location myLocation) {
        taskQueue.offer(new LocationHitTask(context, groupRid, myLocation));
        processPendingRequests();
    }

    public void addTag(String tag){
        // Delegates to the sink chosen by the tags send mode in init.
        tagsSink.addTag(tag);
    }

    public void addTagWithValue(String tag, String value){
        tagsSink.addTagWithValue(tag, value);
    }

    public void init(final Context context, final HitSink.SendMode tagsMode,
                     final HitSink.SendMode impressionsMode, final Set urls,
                     int tagsLimit, int impressionsLimit){
        // A null context leaves the manager uninitialized: no sinks, no clients and appContext
        // still null.
        if (context == null) return;

        // Must come before the sink factories, which read getContext().getFilesDir().
        appContext = context.getApplicationContext();

        tagsSink = LogSinkFactory.createTagSink(this, tagsMode, tagsLimit);
        impressionsSink = LogSinkFactory.createImpressionSink(this, impressionsMode, impressionsLimit);

        // Can also update the stored app version, as getRegistrationId does on a version change.
        String registrationId = getRegistrationId(appContext);

        // Configures the API clients before any request below is made.
        PushApiClient.initClients(urls);
        PushLog.debug("ConnectionManager", "GCM id:" + registrationId);
        // registrationId is empty when no token is stored or the app version just changed. A token
        // is requested only if push is enabled in AppSettings.
        if (registrationId.isEmpty() && AppSettings.isPushEnabled(appContext)) {
            // Request a Firebase push token
            requestDeviceToken(appContext);
        }

        // No device id yet: pause sending and register the device first.
        if (AppSettings.getDeviceId(context).isEmpty()) {
            // Tasks offered from now on accumulate in taskQueue, and processTask will not drain
            // them until setSendingEnabled(true) is called.
            setSendingEnabled(false);
            PushErrorHandler handler = new PushErrorHandler(appContext, new RegistrationResponseHandler(appContext));
            PushApiClient.sendDeviceCreate(appContext, handler);
        }
    }

    /**
     * Sends one impression batch from the impression sink; a failed batch goes back to that sink.
     */
    private class ImpressionsTask extends ConnectionTask {
        private List<Impression> impressions;

        public ImpressionsTask(Context appContext, List<Impression> impressions) {
            super(appContext);
            this.impressions = impressions;
        }

        @Override
        public void execute() {
            Context c = contextRef.get();
            if (c == null) return;
            // Failure hands the batch back to the sink for a later send. Both outcomes clear
            // HitStore.impressionsSending.
            PushApiClient.sendImpressionsHit(c, new PushErrorHandler(c, new SuccessResponseHandler("ConnectionManager", "On impressionsHit failure: ") {
                boolean pending = true;
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    super.onFailure(statusCode, headers, errorResponse, e);

                    // For a LifecycleHitSink this adds the items back to its HitStore, so the next
                    // flush includes them again.
                    impressionsSink.sendBatch(impressions);

                    pending = false;
                    HitStore.impressionsSending = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    HitStore.impressionsSending = false;
                }
            }), impressions);
        }
    }

    /**
     * Sends one tag batch. It also arms a 30-second fallback that gives the batch back to the sink
     * if neither response callback has run by then.
     */
    private class TagsTask extends ConnectionTask {
        private List<UserTag> tags;
        /**
         * Set to true by either response callback. The delayed runnable reads it to decide whether
         * to resend.
         */
        private Boolean delayElapsed = false;

        public TagsTask(Context appContext, List<UserTag> tags) {
            super(appContext);
            this.tags = tags;
        }

        @Override
        public void execute() {
            final Context c = contextRef.get();

            if (c == null) return;

            // Re-queue the tags if no response has arrived within 30 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Because execute runs on handlerThread, the Handler is bound to its looper
                    // and this check runs there 30000 ms later. If no callback has fired yet, the
                    // batch goes back to the sink and tagsSending is cleared, as the callbacks do.
                    if(!delayElapsed){
                        tagsSink.sendBatch(tags);
                        HitStore.tagsSending = false;
                    }
                }
            }, 30000);

            PushApiClient.sendTagsHit(c, new PushErrorHandler(c, new SuccessResponseHandler("ConnectionManager", "On tagsHit failure: ") {
                boolean pending = true;
                @Override
                public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                    super.onFailure(statusCode, headers, errorResponse, e);
                    tagsSink.sendBatch(tags);
                    pending = false;
                    HitStore.tagsSending = false;
                    // Marks the response as handled, so the delayed runnable does not hand the
                    // batch back a second time.
                    setDelayElapsed(true);
                }
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    super.onSuccess(statusCode, headers, responseString);
                    HitStore.tagsSending = false;
                    // Same as on failure: the timer fallback is skipped after a successful send.
                    setDelayElapsed(true);
                }
            }), tags);
        }

        public void setDelayElapsed(boolean delayElapsed){
            this.delayElapsed = delayElapsed;
        }
    }

    /**
     * Sends collected device changes as a device update. When there is nothing to send, it clears
     * queueRunning and starts the next pending update. After a request is sent, this class leaves
     * queueRunning set.
     */
    private class FlushCachedTask extends ConnectionTask {
        protected FlushCachedTask(Context context) {
            super(context);
        }

        @Override
        public void execute() {
            Context context = contextRef.get();

            // A cleared context or an empty change set still continues the pendingQueue chain, so
            // later updates are not stuck behind this one.
            if (context == null || DeviceChanges.collect(context).isEmpty()) {
                queueRunning = false;
                processUpdateQueue();
                return;
            }
            // collect is called a second time, and this second result is the one sent.
            final Map<String, String> data = DeviceChanges.collect(context);
            PushErrorHandler handler = new PushErrorHandler(context, new MapResponseHandler(context, data));
            // Catches an empty second result the same way as the first check does.
            if (data.isEmpty()) {
                queueRunning = false;
                processUpdateQueue();
            } else {
                PushApiClient.sendDeviceUpdate(context, handler, data);
            }
        }
    }

    /**
     * Reports an action through sendActionRedirect, using the action token and group id.
     */
    private class ActionDeliveredTask extends ConnectionTask {
        private final String action;
        private final String groupRid;

        public ActionDeliveredTask(Context appContext, String action, String groupRid) {
            super(appContext);
            this.action = action;
            this.groupRid = groupRid;
        }

        @Override
        public void execute() {
            Context c = contextRef.get();
            if (c == null) return;
            PushApiClient.sendActionRedirect(c, new PushErrorHandler(c, new SuccessResponseHandler("ConnectionManager", "ActionDelivered failed.")), this.action, groupRid);
        }
    }

    /**
     * Reports an action with a JSON payload through sendActionDelivered.
     */
    private class ActionDeliveredJsonTask extends ConnectionTask {
        private final String action;
        private final JSONObject jsonObject;

        public ActionDeliveredJsonTask(Context appContext, String actionData, JSONObject jsonObject) {
            super(appContext);
            this.action = actionData;
            this.jsonObject = jsonObject;
        }

        @Override
        public void execute() {
            Context c = contextRef.get();
            if (c == null) return;
            PushApiClient.sendActionDelivered(c, new PushErrorHandler(c, new SuccessResponseHandler("ConnectionManager", "ActionDelivered failed.")), this.action, this.jsonObject);
        }
    }

    private class LocationCheckTask extends ConnectionTask {
        private final Location location;

        public LocationCheckTask(Context context, Location location) {
            super(context);
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            // A null location drops the check with no request.
            if (context == null || location == null) return;
            OfflineEventHandler handler = new OfflineEventHandler(context, new LocationsResponseHandler(context), "locationCheck", location);
            PushApiClient.sendLocationsCheck(context, handler, location);
        }
    }

    /**
     * Reports leaving a beacon region. An AppSettings flag chooses between the AnalyticsTracker
     * JSON path and a direct API call, and visitDuration is used only on the API path.
     */
    private class ExitBeaconTask extends ConnectionTask {
        private final IbeaconRegion beacon;
        private final long visitDuration;

        public ExitBeaconTask(Context context, IbeaconRegion beacon, long visitDuration) {
            super(context);
            this.beacon = beacon;
            this.visitDuration = visitDuration;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            try {
                if (AppSettings.useTrackerForBeacons(context)) {
                    JSONObject jsonObject = PayloadBuilder.buildBeaconExit(context, beacon);
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.track(contextRef.get(), jsonObject);
                } else {
                    OfflineEventHandler handler = new OfflineEventHandler(context, new InAppMessageReceiver(context, "ConnectionManager", "On beaconExit failure: "), beacon, "iBeaconExit");
                    PushApiClient.sendIbeaconExit(context, handler, beacon, visitDuration);
                }
            } catch (Exception e) {
                PushLog.warn("ConnectionManager", "Issue sending  beacon exit : " + e.toString());
            }
        }
    }

    /**
     * Counterpart of ExitBeaconTask for entering a beacon region, with the same choice between
     * tracker and API.
     */
    private class HitBeaconTask extends ConnectionTask {
        private final IbeaconRegion beacon;
        private final long visitDuration;

        public HitBeaconTask(Context context, IbeaconRegion beacon, long visitDuration) {
            super(context);
            this.beacon = beacon;
            this.visitDuration = visitDuration;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            try {
                if (AppSettings.useTrackerForBeacons(context)) {
                    JSONObject jsonObject = PayloadBuilder.buildBeaconHit(context, beacon);
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.track(contextRef.get(), jsonObject);
                } else {
                    OfflineEventHandler handler = new OfflineEventHandler(context, new InAppMessageReceiver(context, "ConnectionManager", "On beaconHit failure: "), this.beacon, "iBeaconHit");
                    PushApiClient.sendIbeaconHit(context, handler, this.beacon, this.visitDuration);
                }
            } catch (Exception e) {
                PushLog.warn("ConnectionManager", "Issue sending  beacon hit : " + e.toString());
            }
        }
    }

    private class LocationExitTask extends ConnectionTask {
        private final String groupId;
        private Location location;

        public LocationExitTask(Context context, String groupId, Location location) {
            super(context);
            this.groupId = groupId;
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            // A missing location is replaced by LocationChecker's last-known location. That value
            // may still be null, and it is passed on as is.
            if (location == null) {
                LocationChecker locationChecker = LocationChecker.getInstance();
                location = locationChecker.getLastKnownLocation();
            }
            try {
                // The AppSettings location flag decides between building a tracker payload and
                // calling the API with an offline-capable handler.
                if (AppSettings.useTrackerForLocations(context)) {
                    JSONObject jsonObject = PayloadBuilder.buildLocationExit(context, groupId, location);
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.track(contextRef.get(), jsonObject);
                } else {
                    OfflineEventHandler handler = new OfflineEventHandler(context, new InAppMessageReceiver(context, "ConnectionManager", "HitLocation failed: "), location, groupId, "locationExit");
                    PushApiClient.sendLocationExit(context, handler, groupId, location);
                }
            } catch (Exception e) {
                PushLog.warn("ConnectionManager", "Issue sending  location exit : " + e.toString());
            }
        }
    }

    /**
     * Counterpart of LocationExitTask for location hits, with the same fallback to the last-known
     * location.
     */
    private class LocationHitTask extends ConnectionTask {
        private final String groupRid;
        private Location location;

        public LocationHitTask(Context context, String groupRid, Location location) {
            super(context);
            this.groupRid = groupRid;
            this.location = location;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            if (location == null) {
                LocationChecker locationChecker = LocationChecker.getInstance();
                location = locationChecker.getLastKnownLocation();
            }
            try {
                if (AppSettings.useTrackerForLocations(context)) {
                    JSONObject jsonObject = PayloadBuilder.buildLocationHit(context, groupRid, location);
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    tracker.track(contextRef.get(), jsonObject);
                } else {
                    OfflineEventHandler handler = new OfflineEventHandler(context, new InAppMessageReceiver(context, "ConnectionManager", "HitLocation failed: "), location, groupRid, "locationHit");
                    PushApiClient.sendLocationHit(context, handler, groupRid, location);
                }
            } catch (Exception e) {
                PushLog.warn("ConnectionManager", "Issue sending  location hit : " + e.toString());
            }
        }
    }

    /**
     * Carries the category, action and label of a custom event. It is built with appContext
     * captured at enqueue time.
     */
    private class EventHitTask extends ConnectionTask {
        private final String category;
        private final String action;
        private final String label;

        public EventHitTask(Context context, String category, String action, String label) {
            super(context);
            this.category = category;
            this.action = action;
            this.label = label;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;

            PushApiClient.sendEventHit(context, new PushErrorHandler(context, new InAppMessageReceiver(context, "ConnectionManager", "Event hit failed.")), this.category, this.action, this.label);
        }
    }

    /**
     * Carries an action hit. groupRid holds the hit label passed in by sendHitAction.
     */
    private class HitActionTask extends ConnectionTask {
        private final String code;
        private final String groupRid;
        private final Integer slideId;
        private final Integer type;
        private final JSONObject payload;

        public HitActionTask(Context appContext, String code, String groupRid, Integer slideId, Integer type, JSONObject payload) {
            super(appContext);
            this.code = code;
            this.groupRid = groupRid;
            this.slideId = slideId;
            this.type = type;
            this.payload = payload;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;

            PushApiClient.sendActionHit(context, new PushErrorHandler(context, new SuccessResponseHandler("ConnectionManager", "HitAction failed.")), this.code, this.groupRid, this.slideId, this.type, this.payload);
        }
    }

    /**
     * Fetches the inbox; InboxResponseHandler posts the result to PushRegistry.
     */
    private class InboxTask extends ConnectionTask {
        public InboxTask(Context context) {
            super(context);
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            InboxResponseHandler handler = new InboxResponseHandler(context);
            PushApiClient.sendInbox(context, new PushErrorHandler(context, handler));
        }
    }

    /**
     * Fetches the inbox badge. The activity reference is passed to InboxBadgeHandler, which posts
     * it when the badge changes.
     */
    private class InboxBadgeTask extends ConnectionTask {
        WeakReference<Activity> activityRef;

        public InboxBadgeTask(Context context,  WeakReference<Activity> activityRef) {
            super(context);
            this.activityRef = activityRef;
        }

        @Override
        public void execute() {
            Context context = contextRef.get();
            if (context == null) return;
            InboxBadgeHandler handler = new InboxBadgeHandler(context, activityRef);
            PushApiClient.sendInboxBadge(context, new PushErrorHandler(context, handler));
        }
    }
}
