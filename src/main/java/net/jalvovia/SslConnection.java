package net.jalvovia;

import javax.net.ssl.SSLSession;

import httpcore.HttpConnection;
import httpcore.RouteConnection;

/**
 * Connection that can report its SSL session, which holds the negotiated cipher suite and peer
 * certificates.
 */
public interface SslConnection extends HttpConnection, RouteConnection {


    SSLSession getSslSession();
}
