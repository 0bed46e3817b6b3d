/*
 * Wraps a crash file descriptor with its gzip flag and crash time so it can cross process
 * boundaries as a Parcelable and be read back as text. getInputStream wraps the descriptor in a
 * stream, adding decompression when gziped is set, and readAsString drains that stream into a
 * String. close releases the descriptor and clears the field, after which getInputStream and
 * readAsString return null.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class CrashInfo implements Parcelable, Closeable {
    /**
     * Not final, so close can null it; null means there is no file to read.
     */
    private ParcelFileDescriptor mCrashFile;

    public final boolean gziped;
    public final long crashTime;

    public CrashInfo(ParcelFileDescriptor crashFile, boolean gziped, long crashTime) {
        mCrashFile = crashFile;
        this.gziped = gziped;
        this.crashTime = crashTime;
    }

    @Override
    public String toString() {
        return "CrashInfo{" +
                "mCrashFile=" + mCrashFile +
                ", gziped=" + gziped +
                ", crashTime=" + crashTime +
                '}';
    }

    public InputStream getInputStream() throws IOException {
        if (mCrashFile == null) {
            return null;
        }
        // AutoCloseInputStream closes mCrashFile when the stream is closed, so closing the
        // returned stream also releases the descriptor.
        InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(mCrashFile);
        if (gziped) {
            is = new GZIPInputStream(is);
        }
        return is;
    }

    public String readAsString() throws IOException {
        InputStream is = getInputStream();
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Reads in 8 KiB chunks until read returns -1, appending only the bytes actually read.
        byte[] buffer = new byte[8192];
        int readed;
        try {
            while((readed = is.read(buffer))!= -1) {
                baos.write(buffer, 0, readed);
            }
            // The bytes are decoded with the platform default charset.
            return new String(baos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuitly(is);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor exactly: descriptor, then the gzip flag as
        // one byte, then the time.
        dest.writeParcelable(this.mCrashFile, flags);
        dest.writeByte(this.gziped ? (byte) 1 : (byte) 0);
        dest.writeLong(this.crashTime);
    }

    @SuppressWarnings("WeakerAccess")
    protected CrashInfo(Parcel in) {
        this.mCrashFile = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.gziped = in.readByte() != 0;
        this.crashTime = in.readLong();
    }

    public static final Creator<CrashInfo> CREATOR = new Creator<CrashInfo>() {
        @Override
        public CrashInfo createFromParcel(Parcel source) {
            return new CrashInfo(source);
        }

        @Override
        public CrashInfo[] newArray(int size) {
            return new CrashInfo[size];
        }
    };

    @Override
    public void close() throws IOException {
        closeQuitly(mCrashFile);
        mCrashFile = null;
    }

    private static void closeQuitly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
