/*
 * Callback delivering a new-message count plus a weakly held application context, whose get() may
 * return null.
 */
package app.push;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Push notification callback interface for int value and Context.
 *
 * The context is passed as a WeakReference.
 */
public interface ContextIntCallback {
    void onContextIntEvent(int numberOfNewMessages, WeakReference<Context> appContext);
}
