/*
 * Callback delivering a URI string plus a weakly held application context, whose get() may return
 * null.
 */
package app.push;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Push notification callback interface for String value and Context.
 *
 * The context is passed as a WeakReference.
 */
public interface ContextStringCallback {
    void onContextStringEvent(String uri, WeakReference<Context> appContext);
}
