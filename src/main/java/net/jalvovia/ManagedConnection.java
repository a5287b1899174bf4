package net.jalvovia;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import cz.msebera.android.httpclient.HttpConnection;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.conn.routing.HttpRoute;

/**
 * Connection handed out by a ConnectionManager, with route, SSL session and abort/release control.
 * ReleasingEntity either marks it reusable or shuts it down once the response body is finished.
 */
@Deprecated
public interface ManagedConnection extends
        HttpConnection,
        RoutedConnection,
        SslConnection,
        ConnectionHolder {

    /**
     * Marks this connection as reusable.
     */
    void markReusable();


    /**
     * Establishes the connection for the given route.
     * @param route   route to establish
     * @param request HTTP request
     * @param context HTTP context
     */
    void connect(HttpRoute route, HttpRequest request, HttpContext context);


    /**
     * Assigns a state object to this connection.
     *
     * @param state state object
     */
    void setState(Object state);


    /**
     * ReleasingEntity calls this instead of markReusable when the connection was created as not
     * reusable.
     */
    void shutdownConnection();



    /**
     * Sends the request.
     *
     * @param request HTTP request
     * @param context HTTP context
     * @throws IOException in case of an I/O error
     */
    void sendRequest(HttpRequest request, HttpContext context) throws IOException;

    @Override
    HttpRoute getRoute();

    /**
     * Sets the socket timeout for this connection.
     *
     * @param timeout socket timeout.
     */
    void setSocketTimeout(final long timeout, final TimeUnit timeUnit);

    void openConnection(HttpHost target, boolean secure, HttpContext context)
            throws InterruptedIOException, SocketException;

    void upgradeSocket(boolean secure, HttpContext context)
            throws InterruptedIOException, SocketException;
}
