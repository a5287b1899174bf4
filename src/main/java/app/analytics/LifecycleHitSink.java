/*
 * Buffers items in a HitStore and flushes them after every add and on each activity start and
 * stop. It gets those events by registering with LifecycleMonitor in its constructor. keepAlive
 * picks flushTags or flushImpressions; LogSinkFactory passes true for tags and false for
 * impressions.
 */
package app.analytics;

import android.app.Activity;

import app.notification.LifecycleMonitor;

import java.util.List;

class LifecycleHitSink<T> implements HitSink<T>, LifecycleMonitor.LifecycleListener {

    private final boolean keepAlive;
    private final HitStore<T> store;
    private final ResultParser<T> hitMapper;

    public LifecycleHitSink(HitStore<T> store,
                            ResultParser<T> hitMapper,
                            boolean keepAlive) {
        // Registration happens before the fields are set, and nothing here ever removes the
        // listener.
        LifecycleMonitor.getInstance().addListener(this);
        this.store = store;
        this.hitMapper = hitMapper;
        this.keepAlive = keepAlive;
    }

    @Override
    public void onActivityCreated(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {
        if (keepAlive){
            this.store.flushTags(hitMapper);
        } else {
            this.store.flushImpressions(hitMapper);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void addTag(String key) {
        // Each add flushes at once, so this mode sends as soon as an item arrives.
        this.store.add(hitMapper.parse(key));

        if (keepAlive){
            this.store.flushTags(hitMapper);
        } else {
            this.store.flushImpressions(hitMapper);
        }


    }

    @Override
    public void addTagWithValue(String key, String value) {
        // Same as addTag, with the item built from a key and value pair.
        this.store.add(hitMapper.parsePair(key, value));

        if (keepAlive){
            this.store.flushTags(hitMapper);
        } else {
            this.store.flushImpressions(hitMapper);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (keepAlive){
            this.store.flushTags(hitMapper);
        } else {
            this.store.flushImpressions(hitMapper);
        }
    }

    @Override
    public void sendBatch(List<T> items) {
        // Only stores the returned batch. It goes out on the next add or the next activity start
        // or stop.
        this.store.addAll(items);
    }

}
