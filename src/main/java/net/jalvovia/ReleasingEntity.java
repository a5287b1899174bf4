/*
 * Wraps a response entity so its connection is handed back once the body is done, whether it is
 * fully read, written out, closed or aborted. getContent wraps the stream in an
 * EofSensorInputStream with this entity as listener, so end of stream, close and abort arrive at
 * onEof, onClosed and onAbort. A reusable connection is drained and marked reusable; otherwise it
 * is shut down. Either way, detachConnection releases it and clears the field, so later calls do
 * nothing.
 */
package net.jalvovia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import cz.msebera.android.httpclient.entity.HttpEntityWrapper;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.util.Args;
import cz.msebera.android.httpclient.util.EntityUtils;

@Deprecated
public class ReleasingEntity extends HttpEntityWrapper implements ConnectionHolder, StreamListener {

    protected ManagedConnection connection;

    /**
     * Set at construction; decides between draining plus markReusable and shutdownConnection.
     */
    protected final boolean reusable;

    public ReleasingEntity(
            final HttpEntity entity,
            final ManagedConnection connection,
            final boolean reuse) {
        super(entity);
        Args.notNull(connection, "Connection");
        this.connection = connection;
        this.reusable = reuse;
    }

    /**
     * Clearing the field in finally means release runs at most once per connection, even if it
     * throws.
     */
    protected void detachConnection() {
        final ManagedConnection connection = this.connection;
        if (connection != null) {
            try {
                connection.release();
            } finally {
                this.connection = null;
            }
        }
    }

    /**
     * Example: a reusable entity with unread bytes is drained by EntityUtils.consume before
     * markReusable; if draining throws, the connection is still detached and released.
     */
    private void releaseConnection() throws IOException {
        final ManagedConnection connection = this.connection;
        if (connection == null) {
            return;
        }
        try {
            if (this.reusable) {
                EntityUtils.consume(wrappedEntity);
                this.connection.markReusable();
            } else {
                this.connection.shutdownConnection();
            }
        } finally {
            detachConnection();
        }
    }

    @Override
    public void release() {
        try {
            releaseConnection();
        } catch (final IOException ignored) {
            // the connection is detached either way
        }
    }

    /**
     * Aborts without draining or release, then forgets the connection.
     */
    @Override
    public void abort() {
        final ManagedConnection connection = this.connection;
        if (connection != null) {
            try {
                connection.abort();
            } finally {
                this.connection = null;
            }
        }
    }

    /**
     * Not repeatable, because the content comes from the single held connection.
     */
    @Override
    public boolean isRepeatable() {
        return false;
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        releaseConnection();
    }

    @Override
    public InputStream getContent() throws IOException {
        return new EofSensorInputStream(wrappedEntity.getContent(), this);
    }

    /**
     * Copies the body, then releases; if copying throws, the release here is skipped.
     */
    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        super.writeTo(outStream);
        releaseConnection();

    }

    /**
     * Returns false because this method closes the stream itself, so EofSensorInputStream does not
     * close it again.
     */
    @Override
    public boolean onEof(final InputStream inputStream) throws IOException {
        try {
            if (this.connection != null) {
                if (this.reusable) {
                    // MAKE SURE IT'S EXPLICITLY CLOSED
                    inputStream.close();
                    this.connection.markReusable();
                } else {
                    this.connection.shutdownConnection();
                }
            }
        } finally {
            detachConnection();
        }
        return false;
    }

    /**
     * Only aborts the connection; returning false stops the caller from closing the stream, and
     * the connection field is kept.
     */
    @Override
    public boolean onAbort(final InputStream inputStream) {
        if (this.connection != null) {
            this.connection.abort();
        }
        return false;
    }

    @Override
    public boolean onClosed(final InputStream wrapped) throws IOException {
        try {
            if (this.connection != null) {
                if (this.reusable) {
                    final boolean open = connection.isOpen();
                    try {
                        // MAKE SURE IT'S EXPLICITLY CLOSED
                        wrapped.close();
                        this.connection.markReusable();
                    } catch (final SocketException ex) {
                        // A SocketException on close is rethrown only if the connection was open
                        // beforehand; when it was already closed, the error is ignored.
                        if (open) {
                            throw ex;
                        }
                    }
                } else {
                    this.connection.shutdownConnection();
                }
            }
        } finally {
            detachConnection();
        }
        return false;
    }

}
