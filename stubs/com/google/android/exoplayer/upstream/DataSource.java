// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSource (no registry serves r1).
package com.google.android.exoplayer.upstream;

import java.io.IOException;

public interface DataSource {
    long open(DataSpec dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
