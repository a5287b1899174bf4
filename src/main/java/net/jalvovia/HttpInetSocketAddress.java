package net.jalvovia;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.util.Args;

/**
 * Socket address that also keeps the HTTP host it was built for, so the host name stays available
 * after resolution.
 */
@Deprecated
public class HttpInetSocketAddress extends InetSocketAddress {

    private final HttpHost host;

    /**
     * Creates a new HTTP address.
     *
     * @param host  the HTTP host of the target server
     * @param addr  the address to connect the socket to
     * @param port  the port to connect the socket to
     */
    public HttpInetSocketAddress(final HttpHost host, final InetAddress addr, final int port) {
        super(addr, port);
        Args.notNull(host, "HTTP host");
        this.host = host;
    }

    /**
     * Returns the HTTP host of the target server for this address.
     *
     * @return the HTTP host.
     */
    public HttpHost getHost() {
        return this.host;
    }

    @Override
    public String toString() {
        // Shows the host name and port, not the resolved IP address.
        return this.host.getHostName() + ":" + getPort();
    }

}
