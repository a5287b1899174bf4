package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Notified by {@link EofSensorInputStream} when the wrapped stream is closed,
 * reaches EOF or is aborted. Each method returns whether the wrapped stream
 * should be closed by the caller.
 */
public interface StreamListener {

    /**
     * Called on close. The return value decides whether the sensor stream closes the wrapped
     * stream itself; false means the listener has handled it.
     */
    boolean onClosed(InputStream wrapped) throws IOException;
    /**
     * Indicates that EOF of the wrapped stream has been detected.
     *
     * @param wrapped the underlying stream
     */
    boolean onEof(InputStream wrapped) throws IOException;

    /**
     * Indicates that the wrapped stream has been aborted.
     *
     * @param wrapped the underlying stream
     */
    boolean onAbort(InputStream wrapped);
}
