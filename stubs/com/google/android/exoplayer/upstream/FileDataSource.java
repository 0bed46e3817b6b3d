// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.FileDataSource: serves the bytes
// of the local file that the DataSpec's uri names.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class FileDataSource implements DataSource {

    private RandomAccessFile mFile;

    public FileDataSource() {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // Always starts at byte 0 and returns the full file length, whereas ExoPlayer's version
        // seeks to the spec's position.
        mFile = new RandomAccessFile(dataSpec.uri.getPath(), "r");
        return mFile.length();
    }

    /** Returns -1 at the end of the file. */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mFile == null) {
            throw new IOException("not opened");
        }
        if (readLength == 0) {
            return 0;
        }
        return mFile.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (mFile != null) {
            try {
                mFile.close();
            } finally {
                mFile = null;
            }
        }
    }
}
