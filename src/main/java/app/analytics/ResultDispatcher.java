package app.analytics;

import java.util.List;

/**
 * Routes each single result through the parser to the listener right away; batches go to the
 * listener unparsed.
 */
class ResultDispatcher<T> implements HitSink<T> {
    private final HitStore<T> listener;
    private final ResultParser<T> parser;
    private final boolean batched;
    
    public ResultDispatcher(HitStore<T> listener, ResultParser<T> parser, boolean batched) {
        this.listener = listener;
        this.parser = parser;
        this.batched = batched;
    }
    
    @Override
    public void addTag(String response) {
        listener.add(parser.parse(response));
        if (batched) listener.flushTags(parser); else listener.flushImpressions(parser);
    }

    @Override
    public void addTagWithValue(String response, String value) {
        listener.add(parser.parsePair(response, value));
        if (batched) listener.flushTags(parser); else listener.flushImpressions(parser);
    }

    @Override
    public void sendBatch(List<T> inapp) {
        listener.addAll(inapp);
    }
    
}
