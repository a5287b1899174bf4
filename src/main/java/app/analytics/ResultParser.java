/*
 * Abstract converter from an event id, or an id and value, to T, with a hook that consumes a
 * batch.
 */
package app.analytics;

import java.util.List;

abstract class ResultParser<T> {
	public abstract T parse(String eventId);
	public abstract T parsePair(String eventId, String value);
	public abstract void consume(List<T> batch);
}
