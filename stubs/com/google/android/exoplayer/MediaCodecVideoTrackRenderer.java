// Stand-in for ExoPlayer r1's com.google.android.exoplayer.MediaCodecVideoTrackRenderer: keeps the
// surface it is sent (MSG_SET_SURFACE) and draws nothing, so its EventListener is never called.
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener {
        void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

        void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    public static final int MSG_SET_SURFACE = 1;

    private Surface mSurface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        // Every argument but the source is ignored here, including the scaling mode, joining time,
        // handler and dropped-frame limit; r1 uses them to set up decoding and to report events.
        super(source, mediaCodecSelector);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
        }
    }
}
