/*
 * Keeps items of one type in a list and copies them to a file, so queued items outlive the
 * process. The constructor reloads the file, and every add or addAll rewrites it. A send drains
 * the whole list into the parser in fixed-size batches. Once flushTags has bound a parser, every
 * later change sends at once, while flushImpressions drains only what is queued at that moment.
 * The two static flags are shared by every HitStore. While one is set, sends of that kind return
 * early and new items stay in the list and the file.
 */
package app.analytics;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.notification.PushLog;

/**
 * The store the sinks share: items wait here, and in a file (the element class on the first
 * line, then one JSON item per line) so they survive a restart, until a flush hands them to the
 * parser's consume, at most maxElementsInRequest per request. flushTags binds the parser, so every
 * later add is sent through it too; flushImpressions sends what is pending once.
 */
class HitStore<T> {
    /** Set while a request with items is in flight; ConnectionManager clears them. */
    static boolean tagsSending, impressionsSending;

    private static final Gson gson = new Gson();
    private final File file;
    private final int maxElementsInRequest;
    private final List<T> items = new ArrayList<>();
    private ResultParser<T> boundParser;

    @SuppressWarnings("unchecked")
    public HitStore(File file, int maxElementsInRequest) {
        this.file = file;
        this.maxElementsInRequest = maxElementsInRequest;
        if (!file.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            // The first line names the element class and every later line is parsed as that class.
            // An empty file gives a null first line, and the loop then reads nothing.
            Class<?> type = line == null ? null : Class.forName(line);
            while ((line = reader.readLine()) != null) {
                items.add((T) gson.fromJson(line, type));
            }
        } catch (IOException | ClassNotFoundException e) {
            PushLog.error("HitStore", e);
        }
    }

    /**
     * All public methods lock the same instance, so an add cannot change the list while a send is
     * draining it.
     */
    public synchronized void add(T item) {
        items.add(item);
        itemsChanged();
    }

    public synchronized void addAll(List<T> batch) {
        items.addAll(batch);
        itemsChanged();
    }

    public synchronized void flushTags(ResultParser<T> parser) {
        boundParser = parser;
        send(parser, true);
    }

    public synchronized void flushImpressions(ResultParser<T> parser) {
        send(parser, false);
    }

    private void itemsChanged() {
        // The list is saved before sending, so the new item is on disk even when the send returns
        // early because a request is already in flight.
        save();
        if (boundParser != null) send(boundParser, true);
    }

    /** Hands every pending item to the parser in requests of at most maxElementsInRequest. */
    private void send(ResultParser<T> parser, boolean tags) {
        if ((tags ? tagsSending : impressionsSending) || items.isEmpty()) return;
        // The flag is set before the first consume and is not cleared here, so while it stays set,
        // later sends of this kind return at the check above.
        if (tags) tagsSending = true; else impressionsSending = true;
        while (!items.isEmpty()) {
            // With a limit of 50, 120 items give batches of 50, 50 and 20. The slice is copied
            // before part.clear(), because clearing the view removes those items from the list and
            // would empty the batch too.
            List<T> part = items.subList(0, Math.min(maxElementsInRequest, items.size()));
            List<T> batch = new ArrayList<>(part);
            part.clear();
            parser.consume(batch);
        }
        save();
    }

    private void save() {
        try (FileWriter writer = new FileWriter(file)) {
            // The first item's class is written once for the whole file. An empty list leaves the
            // file with no lines, and the constructor then loads nothing.
            if (!items.isEmpty()) writer.write(items.get(0).getClass().getName() + "\n");
            for (T item : items) writer.write(gson.toJson(item) + "\n");
        } catch (IOException e) {
            PushLog.error("HitStore", e);
        }
    }
}
