/*
 * Immutable holder of one beacon's identity. PayloadBuilder copies uuid, major and minor into
 * beacon event JSON under those same names.
 */
package app.beacon;

/**
 * An iBeacon region: proximity UUID with major and minor numbers.
 */
public class IbeaconRegion {
    private final String uuid;
    private final int major;
    private final int minor;

    public IbeaconRegion(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
