/* Stand-in for Play services' Api: Client is the client that an API runs its calls on. */
package com.google.android.gms.common.api;

public final class Api {
    private Api() {
    }

    public interface Client {
    }
}
