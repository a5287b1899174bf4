/*
 * Carries a LocationRequest through a Parcel in safe-parcel layout. writeToParcel opens an object
 * header, writes the four values under their field ids and then closes the header. CREATOR reads
 * fields up to the header's end and sets each one on a fresh request. Reading goes by id, so field
 * order does not matter and unknown ids are skipped.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.LocationRequest;

/**
 * A location request's values in safe-parcel form: 1 priority, 2 interval, 3 fastest interval,
 * 4 smallest displacement.
 */
public final class LocationRequestData implements Parcelable {
    public static final Creator<LocationRequestData> CREATOR = new Creator<LocationRequestData>() {
        @Override
        public LocationRequestData createFromParcel(Parcel parcel) {
            // Returns the parcel position where this object's data ends, which bounds the loop
            // below.
            int end = SafeParcelReader.validateObjectHeader(parcel);
            // Starts from create()'s defaults, so a field missing from the parcel keeps its
            // default value.
            LocationRequest request = LocationRequest.create();
            while (parcel.dataPosition() < end) {
                // The field header tells which field follows, and the read and skip calls use it
                // to move past that field.
                int header = SafeParcelReader.readHeader(parcel);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        request.setPriority(SafeParcelReader.readInt(parcel, header));
                        break;
                    case 2:
                        request.setInterval(SafeParcelReader.readLong(parcel, header));
                        break;
                    case 3:
                        request.setFastestInterval(SafeParcelReader.readLong(parcel, header));
                        break;
                    case 4:
                        request.setSmallestDisplacement(SafeParcelReader.readFloat(parcel, header));
                        break;
                    default:
                        SafeParcelReader.skipUnknownField(parcel, header);
                        break;
                }
            }
            // Checks that reading stopped exactly at the object's end.
            SafeParcelReader.ensureAtEnd(parcel, end);
            return new LocationRequestData(request);
        }

        @Override
        public LocationRequestData[] newArray(int size) {
            return new LocationRequestData[size];
        }
    };

    public final LocationRequest request;

    public LocationRequestData(LocationRequest request) {
        this.request = request;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader returns the header's position, and finishObjectHeader fills in the
        // length once all fields are written, so these two calls must surround the writes.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, request.getPriority());
        SafeParcelWriter.writeLong(parcel, 2, request.getInterval());
        SafeParcelWriter.writeLong(parcel, 3, request.getFastestInterval());
        SafeParcelWriter.writeFloat(parcel, 4, request.getSmallestDisplacement());
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
