package app.analytics;

import app.notification.PushLog;

import java.io.File;
import java.util.List;

import app.messaging.Impression;
import app.messaging.UserTag;

/**
 * {@link HitSink} provider.
 */
class LogSinkFactory {

    private static final String logTag = "LogSinkFactory";

    /**
     * Creates impression source with specified configuration parameters.
     * @param connectionProvider SDK dispatcher to send actual HTTP request
     * @param mode acquisition mode, should be one of {@link HitSink.SendMode}
     * @param maxElementsInRequest maximum elements per request that can be sent
     * @return a {@link LifecycleHitSink}, {@link ResultDispatcher} or {@link ActivityBoundCallback}
     */
    public static HitSink createImpressionSink(final ConnectionManager connectionProvider, final HitSink.SendMode mode, final int maxElementsInRequest) {
        // The file lives in the app's files dir. The context from getContext must already be set.
        HitStore<Impression> eventStore = new HitStore<>(new File(connectionProvider.getContext().getFilesDir(), "imps_log.txt"), maxElementsInRequest);

        ResultParser<Impression> parser = new ResultParser<Impression>() {
                    @Override
                    public Impression parse(String event) {
                        // Timestamps are Unix seconds, taken when the item is added. Example:
                        // 1700000000123 ms becomes 1700000000.
                        return new Impression((System.currentTimeMillis() / 1000L), event);
                    }

                    @Override
                    public Impression parsePair(String event, String action) {
                        return new Impression((System.currentTimeMillis() / 1000L), event, action);
                    }

                    @Override
                    public void consume(List<Impression> impressions) {
                        try {
                            // Empty or null batches queue no task.
                            if (impressions == null || impressions.isEmpty()) {
                                return;
                            }
                            connectionProvider.enqueueImpressions(impressions);
                        } catch (Exception e) {
                            PushLog.debug(logTag, "error sending elements");
                        }
                    }
                };

        // mode must not be null, since switching on a null enum throws NullPointerException. The
        // last argument is false for impressions and true for tags. LifecycleHitSink uses it to
        // pick flushImpressions or flushTags.
        switch (mode) {
            case INSTANT:
                return new LifecycleHitSink<Impression>(eventStore, parser, false);
            case MANUAL:
                return new ResultDispatcher<Impression>(eventStore, parser, false);
            case VISIBILITY:
            // VISIBILITY and any unlisted mode share this sink.
            default:
                return new ActivityBoundCallback<Impression>(eventStore, parser, false);
        }
    }

    /**
     * Creates tags source with specified configuration parameters.
     * @param connectionProvider SDK dispatcher to send actual HTTP request
     * @param mode acquisition mode, should be one of {@link HitSink.SendMode}
     * @param maxElementsInRequest maximum elements per request that can be sent
     * @return a {@link LifecycleHitSink}, {@link ResultDispatcher} or {@link ActivityBoundCallback}
     */
    public static HitSink createTagSink(final ConnectionManager connectionProvider, final HitSink.SendMode mode, final int maxElementsInRequest) {
        HitStore<UserTag> eventStore = new HitStore<>(new File(connectionProvider.getContext().getFilesDir(), "tags_log.txt"), maxElementsInRequest);

        ResultParser<UserTag> parser = new ResultParser<UserTag>() {
            @Override
            public UserTag parse(String event) {
                return new UserTag((System.currentTimeMillis() / 1000L), event);
            }

            @Override
            public UserTag parsePair(String event, String action) {
                return new UserTag((System.currentTimeMillis() / 1000L), event, action);
            }

            @Override
            public void consume(List<UserTag> tags) {
                try {
                    if (tags == null || tags.isEmpty()) {
                        return;
                    }
                    connectionProvider.enqueueTags(tags);
                } catch (Exception e) {
                    PushLog.debug(logTag, "error sending elements");
                }
            }
        };

        switch (mode) {
            case INSTANT:
                return new LifecycleHitSink<UserTag>(eventStore, parser, true);
            case MANUAL:
                return new ResultDispatcher<UserTag>(eventStore, parser, true);
            case VISIBILITY:
            default:
                return new ActivityBoundCallback<UserTag>(eventStore, parser, true);
        }
    }
}
