/*
 * Writes one value of type T into a Parcel, taking the standard Parcelable write flags.
 */
package ashy.earl.common.safeparcel;

import android.os.Parcel;

/**
 * Writes objects of a type that is not Parcelable itself, for SafeParcelWriter's object arrays and
 * lists.
 */
public interface ObjectParcelable<T> {
    void writeToParcel(Parcel parcel, int flags, T obj);
}
