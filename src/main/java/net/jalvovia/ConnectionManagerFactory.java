package net.jalvovia;

import pool.ConnectionPool;
import protocol.HttpContext;

/**
 * Builds a ConnectionManager bound to the given context and connection pool.
 */
@Deprecated
public interface ConnectionManagerFactory {

    ConnectionManager createManager(HttpContext context, ConnectionPool pool);
}
