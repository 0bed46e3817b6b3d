/*
 * Carries three ParcelFileDescriptors with a pid and a token across a Parcel in the SafeParcel
 * tagged format. writeToParcel writes field ids 1 to 5 between writeStart and writeEnd. The Parcel
 * constructor reads headers until the recorded end, assigns each value by field id and skips
 * unknown ids. A field that is absent keeps its default, and a stream with extra fields still
 * reads.
 */
package ashy.earl.magicshell.module;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import ashy.earl.common.safeparcel.SafeParcelReader;
import ashy.earl.common.safeparcel.SafeParcelWriter;
import ashy.earl.common.safeparcel.SafeParcelable;

public final class ProcessInfo implements SafeParcelable {
    public final int pid;
    public final ParcelFileDescriptor input;
    public final ParcelFileDescriptor output;
    public final ParcelFileDescriptor error;
    /**
     * This field is distinct from the local named token in writeToParcel, which only marks where
     * the SafeParcel block starts.
     */
    public final int token;

    public ProcessInfo(ParcelFileDescriptor input, ParcelFileDescriptor output,
            ParcelFileDescriptor error, int pid, int token) {
        this.input = input;
        this.output = output;
        this.error = error;
        this.pid = pid;
        this.token = token;
    }

    @Override
    public String toString() {
        // The descriptors are left out, so log output shows only the two ints.
        return "ProcessInfo{pid=" + pid + ", token=" + token + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The local token shadows the field, which is why field 5 is written from this.token. The
        // field ids used here must match the cases in the Parcel constructor.
        final int token = SafeParcelWriter.writeStart(dest);

        SafeParcelWriter.writeParcelable(dest, 1, input, flags);
        SafeParcelWriter.writeParcelable(dest, 2, output, flags);
        SafeParcelWriter.writeParcelable(dest, 3, error, flags);
        SafeParcelWriter.writeInt(dest, 4, pid);
        SafeParcelWriter.writeInt(dest, 5, this.token);

        SafeParcelWriter.writeEnd(dest, token);
    }

    /**
     * Delegates to the protected Parcel constructor, so all decoding lives in one place.
     */
    public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {
        @Override
        public ProcessInfo createFromParcel(Parcel source) {
            return new ProcessInfo(source);
        }

        @Override
        public ProcessInfo[] newArray(int size) {
            return new ProcessInfo[size];
        }
    };

    protected ProcessInfo(Parcel in) {
        ParcelFileDescriptor input = null;
        ParcelFileDescriptor output = null;
        ParcelFileDescriptor error = null;
        // -1 marks a pid or token that the stream did not contain.
        int pid = -1;
        int token = -1;

        final int end = SafeParcelReader.readStart(in);

        // `end` is the offset where this object's block stops, so reading stops before any data
        // that follows in the same Parcel.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readSingleInt(in);
            int fieldId = SafeParcelReader.getFieldId(header);

            switch (fieldId) {
                case 1:
                    input = SafeParcelReader.readParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 2:
                    output = SafeParcelReader.readParcelable(in, header,
                            ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    error = SafeParcelReader.readParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 4:
                    pid = SafeParcelReader.readInt(in, header);
                    break;
                case 5:
                    token = SafeParcelReader.readInt(in, header);
                    break;
                default:
                    // Ids this version does not know are skipped by their header, so a newer
                    // writer can add fields without breaking this reader.
                    SafeParcelReader.skip(in, header);
            }
        }

        // A read that ran past `end` leaves the position off the boundary, and this throws instead
        // of returning a half-read object.
        if (in.dataPosition() != end) {
            throw new SafeParcelReader.ReadException(end, in);
        }

        this.input = input;
        this.output = output;
        this.error = error;
        this.pid = pid;
        this.token = token;
    }
}
