/* Stand-in for Play services' ListenerHolder: holds a listener and runs notifiers on it on its Looper. */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

public final class ListenerHolder<L> {
    public interface Notifier<L> {
        void notifyListener(L listener);
    }

    private final Handler handler;
    private final L listener;

    public ListenerHolder(Looper looper, L listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void notifyListener(final Notifier<? super L> notifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifier.notifyListener(listener);
            }
        });
    }
}
