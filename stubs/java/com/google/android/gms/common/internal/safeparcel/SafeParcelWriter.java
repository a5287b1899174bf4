/*
 * Stand-in for Play services' SafeParcelWriter: writes safe-parcel fields in the form that
 * SafeParcelReader reads (header int: field id in the low 16 bits, size in the high 16 bits, or
 * 0xFFFF there and the size in the next int for variable-size fields).
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class SafeParcelWriter {
    private SafeParcelWriter() {
    }

    private static void writeHeader(Parcel parcel, int id, int size) {
        parcel.writeInt(size << 16 | id);
    }

    /** A header with the size still to come; gives the position its data starts at. */
    private static int begin(Parcel parcel, int id) {
        parcel.writeInt(0xFFFF0000 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /** Writes the size of the data since start into its header. */
    private static void finish(Parcel parcel, int start) {
        int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }

    public static int beginObjectHeader(Parcel parcel) {
        return begin(parcel, 20293);
    }

    public static void finishObjectHeader(Parcel parcel, int start) {
        finish(parcel, start);
    }

    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeFloat(Parcel parcel, int id, float value) {
        writeHeader(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void writeIBinder(Parcel parcel, int id, IBinder binder, boolean writeNull) {
        if (binder == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int start = begin(parcel, id);
        parcel.writeStrongBinder(binder);
        finish(parcel, start);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, id, 0);
            }
            return;
        }
        int start = begin(parcel, id);
        value.writeToParcel(parcel, flags);
        finish(parcel, start);
    }
}
