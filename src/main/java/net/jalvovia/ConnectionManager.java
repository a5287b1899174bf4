package net.jalvovia;

import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.pool.ConnPool;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;

/**
 * Hands out connections per route and takes them back. A released connection may be reused for the
 * given duration.
 */
@Deprecated
public interface ConnectionManager {


    /**
     * Requests a connection for the given route.
     *
     * @param route  the route for the connection.
     * @param state  the state object of the connection
     * @return a request object that can be used to obtain the connection.
     */
    ConnectionRequest requestConnection(HttpRoute route, Object state);

    /**
     * Releases the connection back to the manager.
     *
     * @param conn           the connection to release.
     * @param validDuration  the duration of time this connection is valid for reuse
     * @param timeUnit       the unit used to specify the valid time.
     */
    void releaseConnection(ManagedConnection conn, long validDuration, TimeUnit timeUnit);

    /**
     * Returns the underlying {@link ConnPool}.
     */
    ConnPool getPool();

    void shutdown();

}
