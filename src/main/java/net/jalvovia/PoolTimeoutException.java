/*
 * Interrupted-I/O exception declared by ConnectionRequest.awaitConnection; its only constructor
 * takes a message and leaves host null.
 */
package net.jalvovia;

import java.io.InterruptedIOException;

import cz.msebera.android.httpclient.HttpHost;

public class PoolTimeoutException extends InterruptedIOException {

    private final HttpHost host;

   public PoolTimeoutException(final String message) {
        super(message);
        this.host = null;
    }
}
