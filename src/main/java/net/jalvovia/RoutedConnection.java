package net.jalvovia;

import httpcore.RouteConnection;
import routing.HttpRoute;

/**
 * Route-aware connection interface.
 *
 */
@Deprecated
public interface RoutedConnection extends RouteConnection {

    /**
     * Returns the route.
     */
    HttpRoute getRoute();

}
