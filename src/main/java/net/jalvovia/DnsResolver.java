package net.jalvovia;

import java.net.InetAddress;

/**
 * Pluggable host-name lookup. One name may resolve to several addresses.
 */
public interface DnsResolver {

    /**
     * Resolves the given host name to an array of InetAddress objects.
     *
     * @param host    Host name to look up.
     */
    InetAddress[] lookup(String host);
}
