// Stand-in for ExoPlayer r1's com.google.android.exoplayer.extractor.ExtractorSampleSource: it
// reads its DataSource through (nothing is demuxed).
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorSampleSource implements SampleSource {

    private final Uri mUri;
    private final DataSource mDataSource;

    /**
     * The allocator and requestedBufferSize are ignored here, whereas ExoPlayer's class buffers
     * its samples through that allocator.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        mUri = uri;
        mDataSource = dataSource;
    }

    @Override
    public long readThrough() throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        mDataSource.open(new DataSpec(mUri));
        try {
            int read;
            while ((read = mDataSource.read(buffer, 0, buffer.length)) != -1) {
                total += read;
            }
        } finally {
            mDataSource.close();
        }
        return total;
    }
}
