package ashy.earl.common.safeparcel;

import android.os.Parcelable;

/**
 * A Parcelable whose fields are written with SafeParcelWriter and read with SafeParcelReader.
 */
public interface SafeParcelable extends Parcelable {
}
