package net.jalvovia;

/**
 * A holder, which may hold a {@link ManagedConnection} and allows for aborting and releasing that
 * connection.
 */
public interface ConnectionHolder {

    /**
     * Aborts any connection that is currently being held.
     */
    void abort();

    /**
     * Releases any connection that is currently being held.
     */
    void release();


}
