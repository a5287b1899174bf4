/*
 * Base for the app's Robolectric tests: one PushApiServer on port 8765 is shared by every test
 * class in the JVM, and tests read its logged requests through await and poll. poll keeps a cursor
 * per endpoint and never looks below seen, the log position where earlier tests ended, so each
 * test sees only its own requests, in order. After each test, newProcess waits for a pending
 * registration, moves seen to the end of the log, then resets the SDK's static state, mostly by
 * reflection on private fields. Tests call registered before relying on a device id.
 */
package com.mellara.cabs2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.notification.AppSettings;
import app.notification.LifecycleMonitor;
import app.notification.NotificationHelper;
import com.google.android.gms.location.DeviceLocation;
import push.PushManager;
import server.PushApiServer;

/**
 * The app as Robolectric starts it (XPSampleFlutterApplication, whose API address is the
 * stand-in server on this machine), with helpers to wait for what the server gets. The SDK's
 * singletons outlive a test, so each test leaves them as a new process would find them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static so the server started for the first test class is reused by every later one.
     */
    protected static PushApiServer server;
    /**
     * Log index below which requests belong to earlier tests; only newProcess sets it.
     */
    private static int seen;
    /**
     * Per endpoint name, the index after the last request this test consumed; JUnit makes a new
     * instance for each test method, so the map starts empty every test.
     */
    private final Map<String, Integer> cursors = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = PushApiServer.start(8765);
    }

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        // Runs the tasks queued on Robolectric's main looper, which otherwise stay pending while
        // the test thread waits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The body of the next request on /push/api/{name} of this test, waiting for it. */
    protected JSONObject await(String name) throws Exception {
        // Waits up to 10 seconds and fails with the endpoint's name if nothing came.
        JSONObject body = poll(name, 10000);
        assertNotNull("no " + name + " request", body);
        return body;
    }

    /** The next request on /push/api/{name} within the time, else null. */
    protected JSONObject poll(String name, long millis) throws Exception {
        // A log line is "POST /push/api/", the name, a space, then the JSON body; the trailing
        // space keeps a name from matching a longer name that starts with it.
        String prefix = "POST /push/api/" + name + " ";
        long end = System.currentTimeMillis() + millis;
        do {
            // Idles each turn so work posted to the main looper can make the awaited request.
            idle();
            List<String> lines = server.requests();
            // Scans from the later of seen and this name's cursor, e.g. seen 40 and cursor 43
            // start at 43.
            for (int i = Math.max(seen, cursors.getOrDefault(name, 0)); i < lines.size(); i++) {
                if (!lines.get(i).startsWith(prefix)) continue;
                JSONObject body = new JSONObject(lines.get(i).substring(prefix.length()));
                String device = body.optString("device_id");
                // a late request of an earlier test's device is not this test's
                if (!device.isEmpty() && !device.equals(AppSettings.getDeviceId(app()))) continue;
                // Only a returned request moves the cursor; skipped requests of other names stay
                // for their own cursors.
                cursors.put(name, i + 1);
                return body;
            }
            // Sleeps 20 ms between scans; the do-while checks at least once, even when the
            // deadline has already passed.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Waits until the device has its id from deviceCreate and its token went out. */
    protected void registered() throws Exception {
        await("deviceCreate");
        // The two awaits consume the requests in that order, then the main looper is idled until
        // the device id is stored.
        await("deviceUpdate");
        while (AppSettings.getDeviceId(app()).isEmpty()) idle();
    }

    @After
    public void newProcess() throws Exception {
        // the registration's answer comes to the main looper: it is not left for the next test
        for (long end = System.currentTimeMillis() + 5000; AppSettings.getDeviceId(app()).isEmpty() && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(20);
        }
        // A last idle runs what the final pass posted before the log position is taken.
        idle();
        // Everything logged so far, including requests this test never read, is now out of reach
        // of the next test's poll.
        seen = server.requests().size();
        // this process's ConnectionManager sends nothing more, its thread ends
        Object manager = get("app.analytics.ConnectionManager", "instance");
        set(manager, "sendingEnabled", false);
        ((HandlerThread) get("app.analytics.ConnectionManager", "handlerThread", manager)).quit();
        set("app.analytics.ConnectionManager", "instance", null);
        set("app.analytics.HitStore", "tagsSending", false);
        set("app.analytics.HitStore", "impressionsSending", false);
        set("app.notification.SessionTracker", "startedActivities", 0);
        set("app.notification.SessionTracker", "statisticsPending", false);
        ((Map<?, ?>) get("app.notification.SessionTracker", "sessions")).clear();
        set("google.GoogleApiManager", "instance", null);
        set("geofence.GeofenceManager", "geofences", null);
        set("geofence.LocationChecker", "retryCount", 0);
        // These statics are public, so they are reset directly: carousel state, the notification
        // counter, PushManager's pending intents and context reference.
        NotificationHelper.carouselIndexes.clear();
        NotificationHelper.carouselBitmaps.clear();
        NotificationHelper.notificationCounter = 0;
        PushManager.pendingIntents.clear();
        PushManager.contextRef = null;
        // Clears DeviceLocation's static state, which the location tests set.
        DeviceLocation.reset();
        // the sinks of this process's ConnectionManager.init listen to the activities no more
        List<?> listeners = (List<?>) get(LifecycleMonitor.class.getName(), "listeners", LifecycleMonitor.getInstance());
        // Only listeners whose classes are in app.analytics are removed; any others stay
        // registered.
        listeners.removeIf(l -> l.getClass().getName().startsWith("app.analytics."));
    }

    private static Object get(String type, String name) throws Exception {
        // A null owner is what Field.get takes for a static field.
        return get(type, name, null);
    }

    private static Object get(String type, String name, Object owner) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones;
        // setAccessible lets a private one be read.
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(String type, String name, Object value) throws Exception {
        Field field = Class.forName(type).getDeclaredField(name);
        field.setAccessible(true);
        // A null owner makes this set a static field.
        field.set(null, value);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // Uses the owner's runtime class, so the field must be declared on that class itself, not
        // on a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
