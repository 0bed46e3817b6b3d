/*
 * Defines one playback API, picks an implementation for a URI, and supplies the ExoPlayer-based
 * player used for local files and bundled assets. Callers set a data source, listeners and
 * looping, then call the three-argument prepare with track flags and an output Surface. They then
 * wait for OnPlayListener.onPrepared and call start. ExoPlayer state changes, errors and video
 * size changes become OnPlayListener and OnVideoSizeChangeListener callbacks. The other players
 * are created reflectively, and only when their classes are present at run time.
 */
package com.dorsazo.factorymode.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.dorsazo.factorymode.App;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;

public interface DorsazoMediaPlayer {

    /**
     * Bit flags for prepare; TRACK_AUDIO_AND_VIDEO is the bitwise OR of the other two.
     */
    public static final int TRACK_VIDEO = 1;
    public static final int TRACK_AUDIO = 2;
    public static final int TRACK_AUDIO_AND_VIDEO = 3;

    public void setDataSource(String localFilePath);

    public void seekTo(int to);

    public void setLooping(boolean loop);

    public void pause();

    public void start();

    public void stopAndRelease();

    public void prepare(int flags, Surface surface, Context playerContext);

    public void prepare(int flags, Surface nullSurface, SurfaceTexture surfaceTexture, int width, int height,
                        Context playerContext);

    public void prepare(int flags, Surface nullSurface, SurfaceHolder surfaceTarget,
                        int width, int height,
                        Context playerContext);

    public void setOnPlayListener(OnPlayListener playListener);

    public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener playListener);

    /** 获取当前播放位置 */
    public long getPlayPos();
    /** 获取源文件时长 */
    public long getDuration();

    /**
     * Chooses a player implementation by URI, and falls back to ExoMediaPlayer when an optional
     * player is absent or fails to construct.
     */
    public static class Factory {

        private static final String VLC_CLASS = "ashy.earl.player.widget.VLCMediaPlayer";
        private static final String IJK_CLASS = "com.dorsazo.libijkplayer.IjkPlayer";

        private static Constructor sVlcInit = null;
        private static Constructor sIjkInit = null;

        static {
            // Each optional class is looked up once. If it is absent or has no public no-argument
            // constructor, its field stays null and that player is never chosen.
            try {
                Class< ? > VLCMediaPlayerClass = Class.forName(VLC_CLASS);
                sVlcInit = VLCMediaPlayerClass.getConstructor();
            } catch (Throwable ignore) {
                // deliberately ignored
            }

            try {
                Class< ? > IjkPlayerClass = Class.forName(IJK_CLASS);
                sIjkInit = IjkPlayerClass.getConstructor();
            } catch (Throwable ignore) {
                // deliberately ignored
            }
        }

        public static DorsazoMediaPlayer newCompatiblePlayer(String dataUri) {
            return newCompatiblePlayer (false, dataUri);
        }

        public static DorsazoMediaPlayer newCompatiblePlayer(boolean streamOnly, String dataUri) {

            if (sVlcInit != null && !TextUtils.isEmpty(dataUri) && dataUri.startsWith("rtsp://")) {
                try {
                    return (DorsazoMediaPlayer) sVlcInit.newInstance();
                } catch (Throwable ignore) {
                    // deliberately ignored
                }
            }

            if (sIjkInit != null && streamOnly && dataUri != null && !dataUri.startsWith("rtsp://")) {
                try {
                    return (DorsazoMediaPlayer) sIjkInit.newInstance();
                } catch (Throwable ignore) {
                    // deliberately ignored
                }
            }

            return new ExoMediaPlayer();
        }
    }

    public class ExoMediaPlayer implements DorsazoMediaPlayer {

        private ExoPlayer mExoPlayer;
        private String mLocalFilePath;
        private boolean mLoop;
        private OnPlayListener mPlayListener;
        private boolean mFirstPrepareFired;
        private MediaCodecAudioTrackRenderer mAudioTrack;
        private OnVideoSizeChangeListener mVideoSizeChangeListener;

        private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
        /**
         * The sample source's buffer target is 64 KiB times 256 segments, which is 16 MiB.
         */
        private static final int BUFFER_SEGMENT_COUNT = 256;
        private static final int BUFFER_SIZE = 10 * 1024 * 1024;

        public ExoMediaPlayer() {
            // Two renderer slots are enough for one audio and one video renderer. The listener
            // field is already set here, because field initializers run before the constructor
            // body wherever they appear in the source.
            mExoPlayer = ExoPlayer.Factory.newInstance(2);
            mExoPlayer.addListener(mExoPlayerListener);
        }

        private ExoPlayer.Listener mExoPlayerListener = new ExoPlayer.Listener() {
            // onPrepared fires on the first READY after prepare. When not looping, it also fires
            // on every later READY, such as after a seek. When looping, ENDED seeks to 0 and
            // playback goes on because playWhenReady is unchanged, and the READY that follows is
            // not reported again.
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    case ExoPlayer.STATE_READY:
                        if (!mFirstPrepareFired || !mLoop) {
                            mFirstPrepareFired = true;
                            if (mPlayListener != null) {
                                mPlayListener.onPrepared(ExoMediaPlayer.this);
                            }
                        }
                        break;
                    case ExoPlayer.STATE_ENDED:
                        if (mLoop) {
                            mExoPlayer.seekTo(0);
                        } else if (mPlayListener != null){
                            mPlayListener.onPlayEnd(ExoMediaPlayer.this);
                        }
                        break;
                }
            }

            public void onPlayerError(ExoPlaybackException error) {
                if (mPlayListener != null) {
                    mPlayListener.onError(ExoMediaPlayer.this, error);
                }
            }

            public void onPlayWhenReadyCommitted() {}
        };

        private MediaCodecVideoTrackRenderer.EventListener mVideoEventListener = new MediaCodecVideoTrackRenderer.EventListener() {
            public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

            public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {}

            public void onCryptoError(MediaCodec.CryptoException e) {}

            public void onDroppedFrames(int count, long elapsed) {}

            // Only the size is forwarded; rotation and pixel aspect ratio are dropped.
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelAspectRatio){
            	if (mVideoSizeChangeListener != null )
            		mVideoSizeChangeListener.onVideoSizeChanged(ExoMediaPlayer.this,width,height);
            }

            public void onDrawnToSurface(Surface surface) {}
        };

        /**
         * Only stores the path; it must be set before prepare, which reads it.
         */
        public void setDataSource(String localFilePath) {
            Log.v("ExoMediaPlayer", "setDataSource:" + localFilePath);
            mLocalFilePath = localFilePath;
        }

        public void setLooping(boolean loop) { mLoop = loop; }

        /**
         * start and pause only flip playWhenReady, so playback begins once the player is prepared
         * and buffered.
         */
        public void pause() { mExoPlayer.setPlayWhenReady(false); }

        public void start() { mExoPlayer.setPlayWhenReady(true); }

        /**
         * After release this ExoPlayer cannot be prepared again, and the field still holds the
         * released instance.
         */
        public void stopAndRelease() {
            mExoPlayer.stop();
            mExoPlayer.release();
        }

        /**
         * Builds a pipeline for mLocalFilePath and prepares the player asynchronously, with
         * readiness arriving later through onPrepared. Flags 0 match no branch, so nothing is
         * prepared and onPrepared never fires. A null data source throws NullPointerException.
         */
        public void prepare(int flags, Surface surface, Context playerContext) {
            // Reset so the next READY reports onPrepared, even when looping.
            mFirstPrepareFired = false;

            boolean renderVideo = (flags & TRACK_VIDEO) != 0;
            boolean renderAudio = (flags & TRACK_AUDIO) != 0;

            Uri source;
            DataSource fileDataSource;

            if (mLocalFilePath.startsWith(DorsazoMediaPlayer.START_ASSETS)) {
                source = Uri.parse(mLocalFilePath);
                fileDataSource = new MyAssetDataSource(App.getAppContext());
            } else {
                source = Uri.fromFile(new File(mLocalFilePath));
                fileDataSource = new FileDataSource();
            }

            // One extractor source feeds both renderers, so the file is demuxed only once.
            Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            ExtractorSampleSource extractorSampleSource = new ExtractorSampleSource(
                source, fileDataSource, allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
            if (renderAudio && !renderVideo) {
                mAudioTrack = new MediaCodecAudioTrackRenderer(
                    extractorSampleSource, MediaCodecSelector.DEFAULT);
                mExoPlayer.prepare(mAudioTrack);
            } else if (renderAudio && renderVideo) {
                mAudioTrack = new MediaCodecAudioTrackRenderer(
                    extractorSampleSource, MediaCodecSelector.DEFAULT);
                // new Handler() binds to the calling thread's Looper, so this path needs a thread
                // with a Looper, and video events arrive on that thread.
                MediaCodecVideoTrackRenderer videoPlayer = new MediaCodecVideoTrackRenderer(
                    App.getAppContext(), extractorSampleSource, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    0L,
                    new Handler(),
                    mVideoEventListener,
                    0);
                // The output Surface reaches the video renderer through a player message, not
                // through the constructor.
                mExoPlayer.sendMessage(videoPlayer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                mExoPlayer.prepare(mAudioTrack, videoPlayer);
            } else if (!renderAudio && renderVideo) {
                MediaCodecVideoTrackRenderer videoPlayer = new MediaCodecVideoTrackRenderer(
                    App.getAppContext(), extractorSampleSource, MediaCodecSelector.DEFAULT,
                    MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                    0L,
                    new Handler(),
                    mVideoEventListener,
                    0);
                mExoPlayer.sendMessage(videoPlayer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                mExoPlayer.prepare(videoPlayer);
            }
        }

        public void prepare(int flags, Surface nullSurface, SurfaceTexture surfaceTexture, int width, int height, Context playerContext) { }

        public void prepare(int flags, Surface nullSurface, SurfaceHolder surfaceTarget,
                            int width, int height,
                            Context playerContext) { }

        public void setOnPlayListener(OnPlayListener playListener) {
            mPlayListener = playListener;
        }

	public void setOnVideoSizeChangeListener(OnVideoSizeChangeListener playListener){
		mVideoSizeChangeListener = playListener;
	}

        /**
         * Reads the four bytes at offset 8, which hold the major brand of an MP4 that starts with
         * an ftyp box (a 4-byte size, then "ftyp"). Returns true only when those bytes read
         * "dash". A file too short to fill the buffer leaves it partly zero, and an IOException
         * gives false. The file is closed in finally.
         */
        private boolean isFragmentMp4(String file)  {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");

                byte[] data = new byte[4];
                raf.skipBytes(8);  //skip 8 byte, now pos is 8.
                raf.read(data);
                String type = new String(data);
                Log.e("","ftyp-Major brand:"+type);
                if (type == null || !type.equals("dash")) {
                    return false;
                }
                return true;
            } catch (IOException e) {
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                } catch (IOException e) {
                }
            }
            return false;
        }

        /**
         * Position is in milliseconds, as ExoPlayer uses.
         */
        @Override
        public void seekTo(int i) {
            if(mExoPlayer!=null){
                 mExoPlayer.seekTo(i);
             }
        }

        /**
         * Until the duration is known, ExoPlayer reports UNKNOWN_TIME instead of a length.
         */
        @Override
        public long getDuration() {
            if (mExoPlayer == null) return 0;
            return mExoPlayer.getDuration();
        }

        @Override
        public long getPlayPos() {
            if (mExoPlayer == null) return 0;
            return mExoPlayer.getCurrentPosition();
        }

    }

    /**
     * No-op OnPlayListener, so callers override only the callbacks they need.
     */
    public class SimplePlayListener implements OnPlayListener {

        public void onPrepared(DorsazoMediaPlayer player) { }

        public void onPlayEnd(DorsazoMediaPlayer player) { }

        public void onError(DorsazoMediaPlayer player, Exception e) { }

    }

    public static interface OnPlayListener {

        public void onPrepared(DorsazoMediaPlayer player);

        public void onPlayEnd(DorsazoMediaPlayer player);

        public void onError(DorsazoMediaPlayer player, Exception e);

    }

    //video size change observer
    public static interface OnVideoSizeChangeListener {

        public void onVideoSizeChanged(DorsazoMediaPlayer player, int width,int height);

    }

    public static final String TAG = "DorsazoMediaPlayer";
    /**
     * A path with this prefix makes prepare read from app assets instead of the file system.
     */
    public static final String START_ASSETS = "assets://";

}
