/*
 * Static helpers that decode each field's header and move the Parcel's position through sized
 * fields. Every read first resolves the size from the header, consuming the extra int when one is
 * needed, and only then records the start position, so start always points at the field's payload.
 */
package ashy.earl.common.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads what SafeParcelWriter writes. Each field starts with a header int: field id in the low 16
 * bits, size in the high 16 bits, or 0xffff there and the size in the next int.
 */
public final class SafeParcelReader {
    /**
     * The field id that readStart requires in the header of an object block.
     */
    private static final int START_ID = 0x4f45;

    private SafeParcelReader() {}

    /**
     * Reads the header written by SafeParcelWriter.writeStart(Parcel) and returns the data
     * position where the block ends.
     */
    public static int readStart(Parcel in) {
        int header = readSingleInt(in);
        int size = readSize(in, header);
        // Taken after readSize, so a size stored in an extra int is not counted in the block.
        int start = in.dataPosition();
        if (getFieldId(header) != START_ID) {
            throw new ReadException("Expected object header, got 0x" + Integer.toHexString(header), in);
        }
        // Example: start 8 and size 20 give end 28, which must not exceed the data size.
        int end = start + size;
        if (end > in.dataSize()) {
            throw new ReadException("Size read is invalid start=" + start + " end=" + end, in);
        }
        return end;
    }

    public static int readSingleInt(Parcel in) {
        return in.readInt();
    }

    /**
     * The field id of a header.
     */
    public static int getFieldId(int header) {
        return header & 0xffff;
    }

    public static int readInt(Parcel in, int header) {
        // Fails unless the header declares exactly 4 bytes, the size of one int.
        checkSize(in, header, 4);
        return in.readInt();
    }

    /**
     * Returns null for an empty field. The position moves to the field's end whatever the creator
     * read.
     */
    public static <T extends Parcelable> T readParcelable(Parcel in, int header,
            Parcelable.Creator<T> creator) {
        int size = readSize(in, header);
        int start = in.dataPosition();
        if (size == 0) {
            return null;
        }
        T result = creator.createFromParcel(in);
        // Jumping to start plus size keeps the next header aligned even if the creator read fewer
        // or more bytes.
        in.setDataPosition(start + size);
        return result;
    }

    public static void skip(Parcel in, int header) {
        int size = readSize(in, header);
        in.setDataPosition(in.dataPosition() + size);
    }

    private static int readSize(Parcel in, int header) {
        // Example: header 0x00080003 is id 3 with size 8; header 0xffff0003 is id 3 with its size
        // in the following int.
        if ((header & 0xffff0000) == 0xffff0000) {
            int size = in.readInt();
            if (size < 0) {
                throw new ReadException("Size read is invalid size=" + size, in);
            }
            return size;
        }
        // The unsigned shift keeps the size non-negative, from 0 to 0xfffe here.
        return header >>> 16;
    }

    private static void checkSize(Parcel in, int header, int expected) {
        int size = readSize(in, header);
        if (size != expected) {
            throw new ReadException("Expected size " + expected + " got " + size + " (0x"
                    + Integer.toHexString(size) + ")", in);
        }
    }

    public static class ReadException extends RuntimeException {
        public ReadException(int end, Parcel in) {
            this("Overread allowed size end=" + end, in);
        }

        ReadException(String message, Parcel in) {
            super(message + " pos=" + in.dataPosition() + " size=" + in.dataSize());
        }
    }
}
