/* Stand-in for Play services' ListenerHolder: holds a listener and runs notifiers on it on its Looper. */
package com.google.android.gms.common.api.internal;

import android.os.Handler;
import android.os.Looper;

public final class d_2<L> {
    public interface Notifier<L> {
        void a(L listener);
    }

    private final Handler handler;
    private final L listener;

    public d_2(Looper looper, L listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    public void b(final Notifier<? super L> notifier) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifier.a(listener);
            }
        });
    }
}
