/*
 * Declares one factory method that makes a ConnectionManager from an HTTP context and a connection
 * pool.
 */
package net.jalvovia;

import cz.msebera.android.httpclient.pool.ConnPool;
import cz.msebera.android.httpclient.protocol.HttpContext;

@Deprecated
public interface ConnectionManagerFactory {

    ConnectionManager createManager(HttpContext context, ConnPool pool);
}
