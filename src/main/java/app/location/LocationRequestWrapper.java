/*
 * Writes a location-request call into a Parcel. The mode, the nested LocationRequestData and two
 * binders go under field ids 1 to 4 inside one object header.
 */
package app.location;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * A location-request call in safe-parcel form: 1 mode, 2 the request, 3 the listener binder,
 * 4 the callback binder (absent fields are not written). LocationRequestCreator reads it back.
 */
public final class LocationRequestWrapper implements Parcelable {
    public static final LocationRequestCreator CREATOR = new LocationRequestCreator();

    public final int mode;
    public final LocationRequestData request;
    public final IBinder listener;
    public final IBinder callback;

    public LocationRequestWrapper(int mode, LocationRequestData request, IBinder listener, IBinder callback) {
        this.mode = mode;
        this.request = request;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The ids must match the ones LocationRequestCreator reads, because the reader matches
        // each value by its id.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, mode);
        // The final false makes the writer skip a null request instead of writing a null marker.
        // flags are passed on to the nested writeToParcel.
        SafeParcelWriter.writeParcelable(parcel, 2, request, flags, false);
        SafeParcelWriter.writeIBinder(parcel, 3, listener, false);
        SafeParcelWriter.writeIBinder(parcel, 4, callback, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
