/*
 * open strips the scheme prefix and opens the named asset, read passes bytes straight from that
 * stream, and close releases it. open must come before read, and only one stream is held at a
 * time.
 */
package com.dorsazo.factorymode.video;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

/** Serves "assets://name" from the app's assets to ExoPlayer. */
public class MyAssetDataSource implements DataSource {
    private final AssetManager mAssetManager;
    private InputStream mInputStream;

    public MyAssetDataSource(Context context) {
        mAssetManager = context.getAssets();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The asset name is whatever follows DorsazoMediaPlayer.START_ASSETS in the URI.
        String name = dataSpec.uri.toString().substring(DorsazoMediaPlayer.START_ASSETS.length());
        mInputStream = mAssetManager.open(name, AssetManager.ACCESS_RANDOM);
        // The length reported to ExoPlayer is what available() gives right after opening.
        return mInputStream.available();
    }

    /** Returns -1 at the end of the asset. */
    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return mInputStream.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (mInputStream != null) {
            mInputStream.close();
            // Nulling the stream makes a second close do nothing.
            mInputStream = null;
        }
    }
}
