/*
 * Rebuilds a LocationRequestWrapper from a safe-parcel encoded Parcel. createFromParcel reads the
 * object header to learn where the object ends, then walks field headers up to that position and
 * dispatches on the field id. Id 1 is an int mode, 2 a nested LocationRequestData, and 3 and 4 are
 * binders. Unknown ids are skipped, so extra fields do not stop the read.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationRequestCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        LocationRequestData requestData = null;
        // When a field is absent from the parcel, mode stays 1 and the other values stay null.
        int mode = 1;
        IBinder firstBinder = null;
        IBinder secondBinder = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    mode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    requestData = SafeParcelReader.createParcelable(parcel, header, LocationRequestData.CREATOR);
                    break;
                case 3:
                    firstBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    secondBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end offset from the object header before the
        // wrapper is built.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LocationRequestWrapper(mode, requestData, firstBinder, secondBinder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new LocationRequestWrapper[i];
    }
}
