// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecTrackRenderer: a renderer fed
// by a SampleSource, with the DecoderInitializationException type.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public static class DecoderInitializationException extends Exception {

        public DecoderInitializationException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    final SampleSource mSource;

    /**
     * The mediaCodecSelector argument is dropped here; in r1 it supplies the decoder the renderer
     * uses.
     */
    protected MediaCodecTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        mSource = source;
    }
}
