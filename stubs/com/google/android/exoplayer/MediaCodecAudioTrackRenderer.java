// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecAudioTrackRenderer (plays no
// sound).
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        super(source, mediaCodecSelector);
    }
}
