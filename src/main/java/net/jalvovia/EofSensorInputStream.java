package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;

import cz.msebera.android.httpclient.util.Args;

/**
 * Stream that can detect when the end of the underlying stream has been reached.
 *
 */
public class EofSensorInputStream extends InputStream implements ConnectionHolder {

    /**
     * Set to null once EOF, close or abort has been handled. Reads then return -1 and available()
     * returns 0.
     */
    protected InputStream wrapped;

    private final StreamListener listener;

    /**
     * Set only by close() and abort(). After that, every read and available() throws.
     */
    private boolean closed;

    /**
     * Creates the stream.
     *
     * @param in        the wrapped stream
     * @param listener  the listener to notify of events, or {@code null}
     *                  if no notification is required
     */
    public EofSensorInputStream(
            final InputStream in,
            final StreamListener listener) {
        super();
        Args.notNull(in, "Wrapped stream");
        this.wrapped = in;
        this.closed  = false;
        this.listener = listener;
    }

    /**
     * Throws if closed. Returns false when the wrapped stream was already dropped after EOF or
     * abort, so callers report end of stream.
     */
    protected boolean ensureOpen() throws IOException {
        if (this.closed) {
            throw new IOException("Attempted read on closed stream.");
        }
        return (this.wrapped != null);
    }


    @Override
    public int available() throws IOException {
        // available() is a byte count and cannot be negative, even after the wrapped stream is
        // dropped.
        int a = 0;  // not -1
        if (ensureOpen()) {
            try {
                a = this.wrapped.available();
            } catch (final IOException ex) {
                abortWrapped();
                throw ex;
            }
        }
        return a;
    }

    @Override
    public int read() throws IOException {
        int l = -1;
        if (ensureOpen()) {
            try {
                l = this.wrapped.read();
                checkEof(l);
            } catch (final IOException ex) {
                abortWrapped();
                throw ex;
            }
        }
        return l;
    }

    @Override
    public int read(final byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(final byte[] buffer, final int off, final int len) throws IOException {
        int l = -1;
        if (ensureOpen()) {
            try {
                l = this.wrapped.read(buffer, off, len);
                checkEof(l);
            } catch (final IOException ex) {
                abortWrapped();
                throw ex;
            }
        }
        return l;
    }


    /**
     * Detects EOF from the wrapped stream.
     *
     * @param eof   the result of the read operation, negative for EOF
     * @throws IOException in case of an I/O error
     */
    protected void checkEof(final int eof) throws IOException {
        // Only a negative count is EOF, so a zero-length read does not trigger it. The listener
        // runs once, because wrapped is cleared even if the listener or close throws.
        if ((this.wrapped != null) && (eof < 0)) {
            try {
                boolean scws = true; // should close wrapped stream?
                if (this.listener != null) {
                    scws = this.listener.onEof(this.wrapped);
                }
                if (scws) {
                    this.wrapped.close();
                }
            } finally {
                this.wrapped = null;
            }
        }
    }


    /**
     * Notifies the listener that the stream was closed, closes the wrapped
     * stream unless the listener declines, and drops it.
     */
    protected void closeWrapped() throws IOException {
        if (this.wrapped != null) {
            try {
                boolean scws = true; // should close wrapped stream?
                if (this.listener != null) {
                    scws = this.listener.onClosed(this.wrapped);
                }
                if (scws) {
                    this.wrapped.close();
                }
            } finally {
                this.wrapped = null;
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Marked closed before closeWrapped, so the stream counts as closed even if the listener
        // throws.
        this.closed = true;
        closeWrapped();
    }

    /**
     * Notifies the listener that the stream was aborted, closes the wrapped
     * stream unless the listener declines, and drops it.
     */
    protected void abortWrapped() throws IOException {
        if (this.wrapped != null) {
            try {
                boolean scws = true; // should close wrapped stream?
                if (this.listener != null) {
                    scws = this.listener.onAbort(this.wrapped);
                }
                if (scws) {
                    this.wrapped.close();
                }
            } finally {
                this.wrapped = null;
            }
        }
    }

    @Override
    public void abort() {
        // ConnectionHolder.abort declares no exceptions, so abort failures cannot propagate. The
        // stream is marked closed first.
        this.closed = true;
        try {
            abortWrapped();
        } catch (final IOException ignored) {
            // the wrapped stream is dropped either way
        }
    }

    @Override
    public void release() {
        try {
            close();
        } catch (final IOException ignored) {
            // the wrapped stream is dropped either way
        }
    }
}
