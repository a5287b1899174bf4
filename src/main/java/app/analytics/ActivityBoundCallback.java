/*
 * Adapts a HitStore to the HitSink interface and to activity lifecycle events: single tags are
 * turned into T by the ResultParser before they are stored, batches are stored as given, and every
 * start or resume of an activity flushes the store through the parser.
 */
package app.analytics;

import android.app.Activity;

import java.util.List;

import app.notification.LifecycleMonitor;

/**
 * Rebinds the parser to store whenever an activity starts or resumes. keepAlive chooses a
 * persistent binding over a one-time one.
 */
class ActivityBoundCallback<T> implements HitSink<T>, LifecycleMonitor.LifecycleListener {
	private final HitStore<T> store;
	private final ResultParser<T> parser;
	private final boolean keepAlive;
	
	public ActivityBoundCallback(HitStore<T> store, ResultParser<T> parser, boolean keepAlive) {
		LifecycleMonitor.getInstance().addListener(this);
		this.store = store;
		this.parser = parser;
		this.keepAlive = keepAlive;
	}
	
	@Override
	public void onActivityStarted(Activity activity) {
		// keepAlive picks flushTags, otherwise flushImpressions; resume makes the same choice, so
		// an activity that starts and then resumes flushes twice.
		if (keepAlive) {
			store.flushTags(parser);
		} else {
			store.flushImpressions(parser);
		}
	}

	@Override
	public void onActivityStopped(Activity activity) { }

	@Override
	public void onActivityResumed(Activity activity) {
		if (keepAlive) {
			store.flushTags(parser);
		} else {
			store.flushImpressions(parser);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) { }

	@Override
	public void addTag(String tag) {
		store.add(parser.parse(tag));
	}

	@Override
	public void addTagWithValue(String tag, String value) {
		store.add(parser.parsePair(tag, value));
	}

	@Override
	public void sendBatch(List<T> batch) {
		store.addAll(batch);
	}

}
