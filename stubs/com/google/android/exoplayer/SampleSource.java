// Stand-in for ExoPlayer r1's com.google.android.exoplayer.SampleSource. The stand-in player only
// needs the source's bytes, so its one method reads the source through.
package com.google.android.exoplayer;

import java.io.IOException;

public interface SampleSource {

    /** Opens the source's data, reads it to its end and closes it again; returns the bytes read. */
    long readThrough() throws IOException;
}
