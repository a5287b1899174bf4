/*
 * Fans the platform's activity lifecycle callbacks out to listeners through one shared instance.
 * addListener appends under the instance lock. Each callback iterates over a fresh copy taken
 * under the same lock, so listeners run outside the lock. A listener added during an event first
 * hears the next event.
 */
package app.notification;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered with the Application; hands each activity event on to the SDK's listeners.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleMonitor instance = new LifecycleMonitor();
    /**
     * Kept in registration order with duplicates allowed, so a listener added twice receives each
     * event twice.
     */
    private final List<LifecycleListener> listeners = new ArrayList<>();

    public static LifecycleMonitor getInstance() {
        return instance;
    }

    public synchronized void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    /** A copy, so a listener may add another while the event is handed on. */
    private synchronized List<LifecycleListener> listeners() {
        return new ArrayList<>(listeners);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The saved-state Bundle is dropped; listeners receive only the activity.
        for (LifecycleListener l : listeners()) l.onActivityCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (LifecycleListener l : listeners()) l.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (LifecycleListener l : listeners()) l.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (LifecycleListener l : listeners()) l.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (LifecycleListener l : listeners()) l.onActivityStopped(activity);
    }

    /**
     * Not forwarded, since LifecycleListener has no matching method.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (LifecycleListener l : listeners()) l.onActivityDestroyed(activity);
    }

    /**
     * Every method has an empty default, so a listener overrides only the events it needs, as
     * SessionTracker does with started and stopped.
     */
    public interface LifecycleListener {
        default void onActivityCreated(Activity activity) { }
        default void onActivityStarted(Activity activity) { }
        default void onActivityResumed(Activity activity) { }
        default void onActivityPaused(Activity activity) { }
        default void onActivityStopped(Activity activity) { }
        default void onActivityDestroyed(Activity activity) { }
    }
}
