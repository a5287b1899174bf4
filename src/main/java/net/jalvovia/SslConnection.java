/*
 * Declares an HTTP connection that exposes its SSL session through getSslSession.
 */
package net.jalvovia;

import javax.net.ssl.SSLSession;

import cz.msebera.android.httpclient.HttpConnection;
import cz.msebera.android.httpclient.HttpInetConnection;

public interface SslConnection extends HttpConnection, HttpInetConnection {


    SSLSession getSslSession();
}
