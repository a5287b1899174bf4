/* Stand-in for Google Play services' Status: a status code; isSuccess() tells success (code 0 or less). */
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** True for a success. */
    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
