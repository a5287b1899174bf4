/*
 * Stand-in for the device and the Dart side: runs the app under Robolectric and plays the host's
 * part from the steps in -Dsteps (see README), printing what the app shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellara.cabs2.MainActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.analytics.ConnectionManager;
import app.beacon.IbeaconRegion;
import app.notification.AppSettings;
import app.notification.LifecycleMonitor;
import app.notification.NotificationHelper;
import io.flutter.plugin.common.MethodChannel;
import ie.imobile.extremepush.receivers.CoreBroadcastReceiver;
import ie.imobile.extremepush.ui.OnclickPushActivity;
import ie.imobile.extremepush.util.ImageHandlerJobService;
import com.google.android.gms.location.DeviceLocation;
import push.PushManager;

/**
 * All steps play in one process on Robolectric's main Looper, which runs posted and delayed work
 * only when settle or a wait step idles it, not as it falls due on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final String CHANNEL = "ie.imobile.xtremepush/flutter";
    private static final String MESSAGE = "ie.imobile.extremepush.GCMIntenService.extras_push_message";

    private Application app;
    private ActivityController<MainActivity> main;
    private final Map<Integer, Notification> shown = new HashMap<>();
    private final Set<Integer> jobsRun = new HashSet<>();
    private int broadcastsSeen;
    private Dialog dialog;
    private final List<ActivityController<?>> finished = new ArrayList<>();
    private List<String> geofences = new ArrayList<>();
    private int locationRequests;
    private int logsSeen;
    private String carouselImages = "{}";

    @Test
    public void run() throws Exception {
        // Robolectric prints each explicit broadcast it delivers; the host shows its own lines only
        System.setErr(new PrintStream(System.err, true) {
            @Override
            public PrintStream format(String format, Object... args) {
                return format.startsWith("Intent = ") ? this : super.format(format, args);
            }
        });
        app = RuntimeEnvironment.getApplication();
        print("app started: " + app.getClass().getSimpleName() + ", API " + AppSettings.getApiUrl(app));
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] words = step.trim().split("\\s+");
            // grant, fix and set before any other step come before the app's activity opens
            if (main == null && !Set.of("grant", "fix", "set").contains(words[0])) open();
            print("> " + step.trim());
            try {
                play(words);
            } catch (Exception e) {
                print("  step failed: " + e);
            }
            if (main != null) settle();
        }
        if (main == null) open();
    }

    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    private void play(String[] w) throws Exception {
        switch (w[0]) {
            case "call": {
                Map<String, Object> args = new LinkedHashMap<>();
                for (String pair : Arrays.copyOfRange(w, 2, w.length)) {
                    String[] kv = pair.split("=", 2);
                    args.put(kv[0], kv[1].equals("true") || kv[1].equals("false") ? (Object) Boolean.valueOf(kv[1]) : kv[1]);
                }
                boolean handled = main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger().invokeMethod(CHANNEL, w[1], args, new MethodChannel.Result() {
                    public void success(Object result) { print("  result: " + result); }
                    public void error(String code, String message, Object details) { print("  error: " + code + " " + message); }
                    public void notImplemented() { print("  not implemented"); }
                });
                if (!handled) print("  no handler on " + CHANNEL);
                break;
            }
            case "push": {
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, CoreBroadcastReceiver.class);
                for (String pair : Arrays.copyOfRange(w, 1, w.length)) {
                    String[] kv = pair.split("=", 2);
                    push.putExtra(kv[0], kv[1]);
                }
                app.sendBroadcast(push);
                break;
            }
            case "tap":
                send(notification(w[1]).contentIntent);
                break;
            case "button":
                send(notification(w[1]).actions[Integer.parseInt(w[2]) - 1].actionIntent);
                break;
            case "left":
            case "right": {
                // The arrow's PendingIntent, as NotificationHelper.prepareCarouselViews made it.
                Intent arrow = new Intent(app, OnclickPushActivity.class).setAction(w[0] + "Button" + w[1]);
                send(PendingIntent.getActivity(app, Integer.parseInt(w[1]), arrow, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
                break;
            }
            case "swipe": {
                // the system takes the notification away, then tells the app
                PendingIntent deleted = notification(w[1]).deleteIntent;
                manager().cancel(Integer.parseInt(w[1]));
                send(deleted);
                break;
            }
            case "beacon": {
                IbeaconRegion beacon = new IbeaconRegion(w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                long seconds = w.length > 5 ? Long.parseLong(w[5]) : 0;
                if (w[1].equals("hit")) ConnectionManager.getInstance().sendBeaconHit(app, beacon, seconds);
                else ConnectionManager.getInstance().sendBeaconExit(app, beacon, seconds);
                break;
            }
            case "grant":
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case "fix": {
                Location fix = new Location("host");
                fix.setLatitude(Double.parseDouble(w[1]));
                fix.setLongitude(Double.parseDouble(w[2]));
                fix.setTime(System.currentTimeMillis());
                DeviceLocation.setFix(fix);
                break;
            }
            case "enter":
            case "exit":
                if (!(w[0].equals("enter") ? DeviceLocation.enter(w[1]) : DeviceLocation.exit(w[1]))) print("  no geofence " + w[1] + " watches that");
                break;
            case "geoerror":
                DeviceLocation.error(Integer.parseInt(w[1]));
                break;
            case "set":
                set(w[1].split("=", 2));
                break;
            case "restart":
                // a new process starts with no lifecycle callbacks registered
                app.unregisterActivityLifecycleCallbacks(LifecycleMonitor.getInstance());
                app.onCreate();
                break;
            case "callbacks":
                app.unregisterActivityLifecycleCallbacks(LifecycleMonitor.getInstance());
                new PushManager.Builder(AppSettings.getAppKey(app), AppSettings.getSenderId(app))
                        .setPushMessageCallback(m -> print("  [callback] push message " + m.id + ": " + m.title))
                        .setPushDataCallback((m, data, c) -> print("  [callback] push data " + data))
                        .setContextIntCallback((n, c) -> print("  [callback] new inbox messages: " + n))
                        .setLegacyIntCallback(n -> print("  [callback] new inbox messages (legacy): " + n))
                        .setContextStringCallback((uri, c) -> print("  [callback] deeplink: " + uri))
                        .initialize(app);
                break;
            case "background":
                main.pause().stop();
                break;
            case "foreground":
                main.restart().resume();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(w[1]) * 1000)));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + w[0]);
        }
    }

    private Notification notification(String id) {
        Notification n = shadowOf(manager()).getNotification(Integer.parseInt(id));
        if (n == null) throw new IllegalArgumentException("no notification " + id);
        return n;
    }

    private void send(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
        if (pendingIntent == null) throw new IllegalArgumentException("nothing to tap");
        pendingIntent.send();
    }

    private void set(String[] kv) {
        SharedPreferences.Editor editor = AppSettings.prefs(app).edit();
        String key = kv[0], value = kv[1];
        if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
        else if (Set.of("geofence_radius", "location_distance").contains(key)) editor.putFloat(key, Float.parseFloat(value));
        else if (Set.of("location_interval", "location_update_rate").contains(key)) editor.putLong(key, Long.parseLong(value));
        else if (Set.of("tags_limit", "impressions_limit").contains(key)) editor.putInt(key, Integer.parseInt(value));
        else if (Set.of("trusted_certificates", "allowed_activities").contains(key)) editor.putStringSet(key, new HashSet<>(Arrays.asList(value.split(","))));
        else editor.putString(key, value);
        editor.commit();
    }

    /** Lets the app's threads and the network answer, running what the device would run. */
    private void settle() throws Exception {
        // A device keeps running; here the app gets 25 rounds of main-Looper idling plus 60 ms of
        // real time each for its other threads, about 1.5 s in all, so slower work shows up only
        // in a later settle.
        for (int round = 0; round < 25; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            runImageJobs();
            startActivities();
            Thread.sleep(60);
        }
        report();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void runImageJobs() {
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            // A job id runs at most once per host run, so a job the app schedules again under the
            // same id never runs again, as it would on a device.
            if (!jobsRun.add(job.getId())) continue;
            print("  [job] image job " + job.getId() + " runs");
            // These JobParameters carry only the job id, with every other field null or false, and
            // nothing waits for jobFinished or stops the service afterwards.
            Robolectric.buildService(ImageHandlerJobService.class).create().get()
                    .onStartJob(new JobParameters(null, null, job.getId(), null, null, null, 0, false, false, false, null, null, null));
        }
    }

    /** Activities of the app open (their intent travels through a Parcel, as on a device). */
    private void startActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            String target = intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction() + " " + intent.getData();
            print("  [activity] " + target + (intent.hasExtra(MESSAGE) ? " with the message" : ""));
            // Only the app's own explicit intents open an activity; an implicit intent or another
            // package's activity is just printed, where a device would resolve and start it.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) continue;
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            copy.setExtrasClassLoader(app.getClassLoader());
            if (intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                ActivityController<MainActivity> old = main;
                main = Robolectric.buildActivity(MainActivity.class, copy).setup();
                old.pause().stop();
            } else {
                // Every app activity other than MainActivity opens as OnclickPushActivity,
                // whatever class the intent names.
                finished.add(Robolectric.buildActivity(OnclickPushActivity.class, copy).setup());
            }
        }
        // a finished activity stops once what it started is in front
        for (ActivityController<?> done : finished) done.pause().stop().destroy();
        finished.clear();
    }

    private void report() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : manager().getActiveNotifications()) now.put(sbn.getId(), sbn.getNotification());
        for (Map.Entry<Integer, Notification> e : now.entrySet()) {
            if (shown.get(e.getKey()) != e.getValue()) print("  [notification " + e.getKey() + "] " + describe(e.getKey(), e.getValue()));
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) print("  [notification " + id + "] gone");
        shown.clear();
        shown.putAll(now);
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest != dialog && latest.isShowing()) {
            WebView web = find(latest.getWindow().getDecorView());
            print("  [dialog] shown" + (web == null ? "" : ": " + shadowOf(web).getLastLoadDataWithBaseURL().data));
        } else if (dialog != null && dialog.isShowing() != (dialog == latest && latest.isShowing())) {
            print("  [dialog] closed");
        }
        dialog = latest != null && latest.isShowing() ? latest : null;
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent b : broadcasts.subList(broadcastsSeen, broadcasts.size())) {
            if (b.getAction() != null && b.getAction().startsWith("ie.imobile.extremepush.action")) print("  [broadcast] " + b.getAction() + " " + new ArrayList<>(b.getExtras().keySet()));
        }
        broadcastsSeen = broadcasts.size();
        List<String> fences = new ArrayList<>();
        for (String id : DeviceLocation.geofenceIds()) {
            com.google.android.gms.location.Geofence g = DeviceLocation.geofence(id);
            fences.add(id + "@" + g.getLatitude() + "," + g.getLongitude() + "/" + g.getRadius() + "m");
        }
        if (!fences.equals(geofences)) print("  [geofences] " + fences);
        geofences = fences;
        JSONObject carousel = NotificationHelper.readJsonFile(app.getFilesDir().getPath() + "ie.imobile.extremepush.CAROUSEL_IMAGES.json");
        if (!carousel.toString().equals(carouselImages)) print("  [carousel images stored] " + carousel.names());
        carouselImages = carousel.toString();
        // the location side's log: permission retries and geofencing errors
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : logs.subList(logsSeen, logs.size())) {
            if (Set.of("LocationChecker", "GeoLocationReceiver", "ProxymityAlertReceiver", "Geofence").contains(item.tag) && !item.msg.startsWith("Google API")) print("  [log] " + item.msg);
        }
        logsSeen = logs.size();
        int requests = DeviceLocation.requests().size();
        if (requests != locationRequests) print("  [location requests] " + requests);
        locationRequests = requests;
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView web = find(((ViewGroup) view).getChildAt(i));
                if (web != null) return web;
            }
        }
        return null;
    }

    private static String describe(int id, Notification n) {
        List<String> buttons = new ArrayList<>();
        if (n.actions != null) for (Notification.Action a : n.actions) buttons.add(String.valueOf(a.title));
        StringBuilder s = new StringBuilder("\"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
                + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
        if (!buttons.isEmpty()) s.append(" buttons ").append(buttons);
        s.append(" channel ").append(n.getChannelId()).append(" priority ").append(n.priority);
        s.append(n.sound != null ? " sound " + n.sound : (n.defaults & Notification.DEFAULT_SOUND) != 0 ? " default sound" : " silent");
        if (n.getLargeIcon() != null) s.append(" large-icon");
        if (n.extras.containsKey(Notification.EXTRA_PICTURE)) s.append(" big-picture");
        if (n.bigContentView != null) s.append(" carousel image ").append(NotificationHelper.carouselIndexes.get(String.valueOf(id)));
        return s.toString();
    }

    static void print(String line) {
        System.out.println(line);
    }
}
