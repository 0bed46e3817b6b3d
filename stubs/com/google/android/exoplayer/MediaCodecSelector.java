// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecSelector: only DEFAULT (the
// stand-in renderers decode nothing).
package com.google.android.exoplayer;

public interface MediaCodecSelector {

    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
