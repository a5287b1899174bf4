/* Stand-in for Play services' location listener transport: t(location) is told each new fix. */
package z0;

import android.location.Location;

public abstract class x_2 {
    public abstract void t(Location location);
}
