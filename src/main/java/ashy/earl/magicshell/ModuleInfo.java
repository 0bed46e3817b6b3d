/*
 * Carries a module file descriptor with its size, name and version. It is either built in-process
 * through Builder or rebuilt from a Parcel on the receiving side. Builder opens the file
 * read-only, and build rejects a missing file or a non-positive version before constructing the
 * immutable ModuleInfo. The STATE_ constants are result codes that stateToString turns into short
 * labels for logs. close releases the descriptor and ignores close errors.
 */
package ashy.earl.magicshell;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ModuleInfo implements Parcelable, Closeable {
    /**
     * Result codes run from 1 to 9 with no zero; stateToString prints any other value as unknown.
     */
    public static final int STATE_OK = 1;
    public static final int STATE_OTHER_INSTALLING = 2;
    public static final int STATE_REMOTE_ERROR = 3;
    public static final int STATE_SERVICE_NOT_CONNECTED = 4;
    public static final int STATE_DOWNGRADE = 5;
    public static final int STATE_FILE_READ_ERROR = 6;
    public static final int STATE_CANT_LOAD_MODULE = 7;
    public static final int STATE_CANT_INSTALL_ON_DEBUG_MODE = 8;
    public static final int STATE_SIGNATURE_ERROR = 9;

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public final ParcelFileDescriptor file;
    public final long size;
    public final String name;
    public final int version;

    @Override
    public String toString() {
        return "ModuleInfo{" +
                "file=" + file +
                ", size=" + size +
                ", name='" + name + '\'' +
                ", version=" + version +
                '}';
    }

    public static String stateToString(@State int state) {
        String s;
        switch (state) {
            case STATE_OK:
                s = "ok";
                break;
            case STATE_OTHER_INSTALLING:
                s = "other-installing";
                break;
            case STATE_REMOTE_ERROR:
                s = "remote-error";
                break;
            case STATE_SERVICE_NOT_CONNECTED:
                s = "service-not-connected";
                break;
            case STATE_DOWNGRADE:
                s = "downgrade";
                break;
            case STATE_FILE_READ_ERROR:
                s = "file-read-error";
                break;
            case STATE_CANT_LOAD_MODULE:
                s = "can't-load-module";
                break;
            case STATE_CANT_INSTALL_ON_DEBUG_MODE:
                s = "can't-install-on-debug-mode";
                break;
            case STATE_SIGNATURE_ERROR:
                s = "signature-error";
                break;
            default:
                // An unlisted code keeps its number, so 42 becomes "unknow-42".
                s = "unknow-" + state;
        }
        return s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor: descriptor, size, name, version.
        dest.writeParcelable(this.file, flags);
        dest.writeLong(this.size);
        dest.writeString(this.name);
        dest.writeInt(this.version);
    }

    protected ModuleInfo(Parcel in) {
        this.file = in.readParcelable(ParcelFileDescriptor.class.getClassLoader());
        this.size = in.readLong();
        this.name = in.readString();
        this.version = in.readInt();
    }

    public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {
        @Override
        public ModuleInfo createFromParcel(Parcel source) {
            return new ModuleInfo(source);
        }

        @Override
        public ModuleInfo[] newArray(int size) {
            return new ModuleInfo[size];
        }
    };

    /**
     * Copies the Builder fields as they stand, because build has already checked file and version.
     */
    private ModuleInfo(Builder builder) {
        this.file = builder.file;
        this.name = builder.name;
        this.size = builder.size;
        this.version = builder.version;
    }

    @Override
    public void close() throws IOException {
        // Close errors are swallowed so callers need not handle failure; the final field still
        // holds its reference afterwards.
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static final class Builder {
        private ParcelFileDescriptor file;
        private int version;
        private long size;
        private String name;

        /**
         * Takes an already opened descriptor as given, with no permission change, unlike the File
         * overload.
         */
        @Deprecated
        public Builder dex(ParcelFileDescriptor dex, long size, String path) {
            file = dex;
            this.size = size;
            this.name = path;
            return this;
        }

        public Builder dex(File dex, long size, String path) throws FileNotFoundException {
            // Throws FileNotFoundException when the file can't be opened, before any builder field
            // changes.
            file = ParcelFileDescriptor.open(dex, ParcelFileDescriptor.MODE_READ_ONLY);
            this.size = size;
            // The name is taken from the File's own path.
            name = dex.getPath();
            // setReadable(true, false) grants read permission to every user, not only the owner. A
            // failure is only logged, and the builder still proceeds.
            if (!dex.setReadable(true, false)) {
                Log.e("zht", "can't set readable!");
            }

            return this;
        }

        public Builder version(int version) {
            this.version = version;
            return this;
        }

        /**
         * Fails with IllegalArgumentException when no dex was set or when version is still its
         * default 0 or negative. size and name are not checked.
         */
        public ModuleInfo build() throws FileNotFoundException {
            if (file == null) {
                throw new IllegalArgumentException("dex not set!");
            }
            if (version <= 0) {
                throw new IllegalArgumentException("version not set!");
            }
            return new ModuleInfo(this);
        }
    }
}
