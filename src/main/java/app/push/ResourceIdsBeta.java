/*
 * Holds one int constant assigned in a static initializer, so it is not a compile-time constant
 * and is read at run time.
 */
package app.push;

public final class ResourceIdsBeta {
    public static final int RESOURCE_ID;

    static {
        RESOURCE_ID = 2131361792;
    }
}
