package net.jalvovia;

import cz.msebera.android.httpclient.HttpInetConnection;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;

/**
 * Route-aware connection interface.
 *
 */
@Deprecated
public interface RoutedConnection extends HttpInetConnection {

    /**
     * Returns the route.
     */
    HttpRoute getRoute();

}
