/*
 * Holds two int constants assigned in a static initializer, so neither is a compile-time constant
 * and both are read at run time.
 */
package app.push;

public final class ResourceIdsGamma {
    public static final int FIRST_RESOURCE_ID;
    public static final int SECOND_RESOURCE_ID;

    static {
        FIRST_RESOURCE_ID = 2131427365;
        SECOND_RESOURCE_ID = 2131427366;
    }
}
