/*
 * Wraps a weak reference to an Activity, which does not keep that Activity from being collected.
 */
package app.messaging;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityHolder
{
    public WeakReference<Activity> activityRef;

    public ActivityHolder(WeakReference<Activity> activityRef)
    {
        this.activityRef = activityRef;
    }
}
