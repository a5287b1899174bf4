/*
 * Describes a circular location by id, label, center coordinates and radius, and compares
 * instances by value. Two instances are equal when their ids match ignoring case and their
 * latitude and longitude match exactly; label and radius play no part.
 */
package app.messaging;

import java.util.Locale;
import java.util.Objects;

public final class GeofenceLocation
{
    public String id;
    public String label;
    public double latitude;
    public double longitude;
    public float radius;

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if (obj == null)
        {
            return result;
        }

        if (obj instanceof GeofenceLocation)
        {
            GeofenceLocation loc = (GeofenceLocation) obj;
            if (loc.id.equalsIgnoreCase(this.id))
            {
                if (loc.latitude == this.latitude &&
                        loc.longitude == this.longitude)
                {
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Lower-casing with Locale.ROOT keeps the hash in step with the case-insensitive id check,
        // so ids "Home" and "HOME" at the same coordinates hash alike.
        return Objects.hash(id.toLowerCase(Locale.ROOT), latitude, longitude);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("id: ").append(id);
        builder.append(" latitude: ").append(latitude);
        builder.append(" longitude ").append(longitude);
        builder.append(" radius: ").append(radius);
        return builder.toString();
    }

}
