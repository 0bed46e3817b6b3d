// Stand-in for ExoPlayer r1's com.google.android.exoplayer.upstream.DataSpec: only the uri the readers use.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
