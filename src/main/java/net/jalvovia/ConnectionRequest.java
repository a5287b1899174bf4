package net.jalvovia;

import java.util.concurrent.TimeUnit;

/**
 * Returned by requestConnection. The caller blocks in awaitConnection until a connection arrives
 * or the timeout passes.
 */
@Deprecated
public interface ConnectionRequest {


    /**
     * Obtains the connection, waiting up to the given timeout.
     *
     * @param timeout     the timeout
     * @param timeUnit    the unit for the {@code timeout}
     * @return the connection
     *
     * @throws InterruptedException if the calling thread is interrupted while waiting
     */
    ManagedConnection awaitConnection (long timeout, TimeUnit timeUnit)
        throws InterruptedException, PoolTimeoutException;


}
