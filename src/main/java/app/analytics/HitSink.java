/*
 * Contract for sinks that collect tags or impressions, take back unsent batches and use one of
 * three send modes.
 */
package app.analytics;

import java.util.List;

public interface HitSink<T> {
    void addTag(String key);

    void addTagWithValue(String key, String value);

    void sendBatch(List<T> items);

    enum SendMode {
        VISIBILITY, MANUAL, INSTANT
    }
}
