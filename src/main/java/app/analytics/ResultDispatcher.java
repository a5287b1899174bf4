/*
 * Feeds analytics hits into a HitStore: single tag or key-value calls are parsed into one item,
 * stored, and flushed immediately.
 */
package app.analytics;

import java.util.List;

/**
 * Routes each single result through the parser to the store right away; batches go to the
 * store unparsed.
 */
class ResultDispatcher<T> implements HitSink<T> {
    private final HitStore<T> store;
    private final ResultParser<T> parser;
    /**
     * Chooses the flush after each single hit: true calls flushTags, false calls flushImpressions.
     */
    private final boolean keepAlive;
    
    public ResultDispatcher(HitStore<T> store, ResultParser<T> parser, boolean keepAlive) {
        this.store = store;
        this.parser = parser;
        this.keepAlive = keepAlive;
    }
    
    @Override
    public void addTag(String key) {
        store.add(parser.parse(key));
        if (keepAlive) store.flushTags(parser); else store.flushImpressions(parser);
    }

    @Override
    public void addTagWithValue(String key, String value) {
        store.add(parser.parsePair(key, value));
        if (keepAlive) store.flushTags(parser); else store.flushImpressions(parser);
    }

    @Override
    public void sendBatch(List<T> items) {
        // Unlike the single-hit methods, no flush follows here.
        store.addAll(items);
    }
    
}
