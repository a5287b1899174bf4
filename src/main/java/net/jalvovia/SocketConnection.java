/*
 * Declares a socket-backed HTTP connection: access to its socket, binding a plain or secure socket
 * to a target host, reporting whether it is secure, and upgrading it in place.
 */
package net.jalvovia;

import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

import cz.msebera.android.httpclient.HttpConnection;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpInetConnection;
import cz.msebera.android.httpclient.protocol.HttpContext;

@Deprecated
public interface SocketConnection extends HttpConnection, HttpInetConnection {

    Socket getSocket();

    /**
     * Unlike bindSecureSocket, binding a plain socket takes no context and declares interruption
     * rather than socket errors.
     */
    void bindSocket(Socket socket, HttpHost target) throws InterruptedIOException;

    void bindSecureSocket(Socket socket, HttpHost target, boolean secure, HttpContext context)
            throws SocketException;

    boolean isSecure();

    /**
     * Upgrades the underlying connection.
     *
     * @throws SocketException if any I/O error occurs
     */
    void upgradeSecure(boolean secure, HttpContext context)
            throws SocketException;
}
