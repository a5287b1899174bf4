package net.jalvovia;

import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;

import httpcore.HttpConnection;
import httpcore.HttpHost;
import httpcore.RouteConnection;
import protocol.HttpContext;

/**
 * Connection backed by a java.net.Socket and bound to a target host, either plainly or through
 * bindSecureSocket with a secure flag and context.
 */
@Deprecated
public interface SocketConnection extends HttpConnection, RouteConnection {

    Socket getSocket();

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
