/*
 * Counts started activities to find when the app enters and leaves the foreground. The first start
 * records the time, and the last stop stores the session and calls send. The static initializer
 * registers with LifecycleMonitor, so the class must be loaded, e.g. by start, before activities
 * start. start must set appContext before the first session ends. send allows one request at a
 * time, and sessions finished meanwhile wait in the map for the next foreground exit.
 */
package app.notification;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.TextHttpResponseHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.analytics.ConnectionManager;
import cz.msebera.android.httpclient.Header;

/**
 * Times the app's foreground sessions (from the first started activity to the last stopped one)
 * and sends the finished ones as deviceStatistics when the app leaves the foreground.
 */
public class SessionTracker implements LifecycleMonitor.LifecycleListener {
    /** True while a deviceStatistics request is in flight. */
    public static boolean statisticsPending;

    /** Finished sessions not yet taken by the server: start (s) -> duration (s). */
    private static final Map<Long, String> sessions = new HashMap<>();
    private static Context appContext;
    private static int startedActivities;
    private static long sessionStart;

    static {
        LifecycleMonitor.getInstance().addListener(new SessionTracker());
    }

    /** Starts timing the sessions of this application. */
    public static void start(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Clears the pending flag so the next foreground exit may send again.
     */
    public static void onNotRegistered() {
        // The sessions are kept for a later send.
        statisticsPending = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment means only the 0-to-1 step starts a session, so moving between activities
        // stays within one session.
        if (startedActivities++ == 0) {
            sessionStart = System.currentTimeMillis();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            // Key is the start in whole seconds, value the truncated length in seconds; e.g. start
            // 1000500 ms and stop 1004200 ms give key 1000 and value "3". A session starting in
            // the same second as a kept one replaces it.
            sessions.put(sessionStart / 1000, String.valueOf((System.currentTimeMillis() - sessionStart) / 1000));
            send();
        }
    }

    private static void send() {
        if (statisticsPending) return;
        statisticsPending = true;
        // The copy is taken before zero-length sessions are removed. onSuccess removes only the
        // keys in this copy, so sessions added while the request runs stay for the next send.
        final Map<Long, String> sent = new HashMap<>(sessions);
        // Sessions of 0 s are never sent (PayloadBuilder leaves them out), so they are not kept.
        sessions.values().removeAll(Collections.singleton("0"));
        ConnectionManager.getInstance().sendImpressionsWithCallback(appContext, sent, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String response) {
                sessions.keySet().removeAll(sent.keySet());
                statisticsPending = false;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable e) {
                PushLog.debug("SessionTracker", "deviceStatistics failed, sessions kept: " + response);
                // On failure the sessions stay in the map and go out with the next send.
                statisticsPending = false;
            }
        });
    }
}
