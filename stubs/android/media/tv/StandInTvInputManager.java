// Stand-in for the platform's TV input service (the system side of the hidden
// android.media.tv.ITvInputManager), which Robolectric lacks. Tests and the start harness register
// it with ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class,
// new StandInTvInputManager()) before the activity is built, so that getSystemService(TV_INPUT_SERVICE)
// gives a real TvInputManager (MainActivity, MyDemoActivity and TvView use it). It keeps the inputs
// it is given (addTvInput), the registered callbacks and one session per TvView with the channel URI
// and surface it was last given. Session creation always succeeds. All calls back into the client
// side are posted to the main looper, as they would arrive from another process. The methods nobody
// here calls do nothing and return empty values.
package android.media.tv;

import android.content.AttributionSource;
import android.content.Intent;
import android.graphics.Rect;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInTvInputManager extends ITvInputManager.Stub {

    private static final String TAG = "StandInTvInputManager";

    /** What a session was last told. */
    private static final class Session {
        final String mInputId;
        final ITvInputClient mClient;
        final int mSeq;
        Uri mChannelUri;
        Surface mSurface;

        Session(String inputId, ITvInputClient client, int seq) {
            mInputId = inputId;
            mClient = client;
            mSeq = seq;
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<TvInputInfo> mInputs = new CopyOnWriteArrayList<>();
    private final List<ITvInputManagerCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final Map<IBinder, Session> mSessions = Collections.synchronizedMap(new HashMap<IBinder, Session>());

    /** Adds an input (for tests and the start harness) and reports it to the registered callbacks. */
    public void addTvInput(final TvInputInfo info) {
        mInputs.add(info);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ITvInputManagerCallback callback : mCallbacks) {
                    try {
                        callback.onInputAdded(info.getId());
                    } catch (RemoteException e) {
                        Log.w(TAG, "onInputAdded", e);
                    }
                }
            }
        });
    }

    /** The channel URI last tuned on an open session of the input, or null (read back by tests). */
    public Uri getTunedChannel(String inputId) {
        synchronized (mSessions) {
            for (Session session : mSessions.values()) {
                if (session.mInputId.equals(inputId) && session.mChannelUri != null) {
                    return session.mChannelUri;
                }
            }
        }
        return null;
    }

    private TvInputInfo findInput(String inputId) {
        for (TvInputInfo info : mInputs) {
            if (info.getId().equals(inputId)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Lists only the inputs given to addTvInput, in the order they were added. The platform
     * service instead lists inputs found from the installed TV input services.
     */
    @Override
    public List<TvInputInfo> getTvInputList(int userId) {
        return new ArrayList<>(mInputs);
    }

    @Override
    public TvInputInfo getTvInputInfo(String inputId, int userId) {
        return findInput(inputId);
    }

    @Override
    public void updateTvInputInfo(TvInputInfo inputInfo, int userId) {
    }

    /** Every known input is connected. */
    @Override
    public int getTvInputState(String inputId, int userId) {
        return findInput(inputId) != null ? TvInputManager.INPUT_STATE_CONNECTED
                : TvInputManager.INPUT_STATE_DISCONNECTED;
    }

    @Override
    public List<String> getAvailableExtensionInterfaceNames(String inputId, int userId) {
        return new ArrayList<>();
    }

    @Override
    public IBinder getExtensionInterface(String inputId, String name, int userId) {
        return null;
    }

    @Override
    public List<TvContentRatingSystemInfo> getTvContentRatingSystemList(int userId) {
        return new ArrayList<>();
    }

    @Override
    public void registerCallback(ITvInputManagerCallback callback, int userId) {
        mCallbacks.add(callback);
    }

    @Override
    public void unregisterCallback(ITvInputManagerCallback callback, int userId) {
        mCallbacks.remove(callback);
    }

    @Override
    public boolean isParentalControlsEnabled(int userId) {
        return false;
    }

    @Override
    public void setParentalControlsEnabled(boolean enabled, int userId) {
    }

    @Override
    public boolean isRatingBlocked(String rating, int userId) {
        return false;
    }

    @Override
    public List<String> getBlockedRatings(int userId) {
        return new ArrayList<>();
    }

    @Override
    public void addBlockedRating(String rating, int userId) {
    }

    @Override
    public void removeBlockedRating(String rating, int userId) {
    }

    /** Creates a session with a fresh token and reports it to the client. */
    @Override
    public void createSession(final ITvInputClient client, final String inputId, AttributionSource tvAppAttributionSource,
            boolean isRecordingSession, final int seq, int userId) {
        // The session is stored and reported even for an inputId that was never added, and the
        // client is given a null input channel. The platform service answers an unknown input with
        // a null session token, and it reports a session only after binding to the input's
        // service.
        final IBinder token = new Binder();
        mSessions.put(token, new Session(inputId, client, seq));
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    client.onSessionCreated(inputId, token, null, seq);
                } catch (RemoteException e) {
                    Log.w(TAG, "onSessionCreated", e);
                }
            }
        });
    }

    /**
     * Releasing only drops the stored record, and an unknown token is ignored. The platform
     * service also releases the session in the input's service.
     */
    @Override
    public void releaseSession(IBinder sessionToken, int userId) {
        mSessions.remove(sessionToken);
    }

    @Override
    public int getClientPid(String sessionId) {
        return -1;
    }

    @Override
    public int getClientPriority(int useCase, String sessionId) {
        return 0;
    }

    @Override
    public void setMainSession(IBinder sessionToken, int userId) {
    }

    /**
     * The surface is only recorded. The platform service passes it on to the input's session, so
     * nothing here ever draws to it.
     */
    @Override
    public void setSurface(IBinder sessionToken, Surface surface, int userId) {
        Session session = mSessions.get(sessionToken);
        if (session != null) {
            session.mSurface = surface;
        }
    }

    @Override
    public void dispatchSurfaceChanged(IBinder sessionToken, int format, int width, int height, int userId) {
    }

    @Override
    public void setVolume(IBinder sessionToken, float volume, int userId) {
    }

    /**
     * The tune only records the URI, which getTunedChannel reads back. The platform service
     * forwards the tune to the input's session.
     */
    @Override
    public void tune(IBinder sessionToken, Uri channelUri, Bundle params, int userId) {
        Session session = mSessions.get(sessionToken);
        if (session != null) {
            session.mChannelUri = channelUri;
        }
    }

    @Override
    public void setCaptionEnabled(IBinder sessionToken, boolean enabled, int userId) {
    }

    @Override
    public void selectTrack(IBinder sessionToken, int type, String trackId, int userId) {
    }

    @Override
    public void selectAudioPresentation(IBinder sessionToken, int presentationId, int programId, int userId) {
    }

    @Override
    public void setInteractiveAppNotificationEnabled(IBinder sessionToken, boolean enabled, int userId) {
    }

    @Override
    public void sendAppPrivateCommand(IBinder sessionToken, String action, Bundle data, int userId) {
    }

    @Override
    public void createOverlayView(IBinder sessionToken, IBinder windowToken, Rect frame, int userId) {
    }

    @Override
    public void relayoutOverlayView(IBinder sessionToken, Rect frame, int userId) {
    }

    @Override
    public void removeOverlayView(IBinder sessionToken, int userId) {
    }

    @Override
    public void unblockContent(IBinder sessionToken, String unblockedRating, int userId) {
    }

    @Override
    public void timeShiftPlay(IBinder sessionToken, Uri recordedProgramUri, int userId) {
    }

    @Override
    public void timeShiftPause(IBinder sessionToken, int userId) {
    }

    @Override
    public void timeShiftResume(IBinder sessionToken, int userId) {
    }

    @Override
    public void timeShiftSeekTo(IBinder sessionToken, long timeMs, int userId) {
    }

    @Override
    public void timeShiftSetPlaybackParams(IBinder sessionToken, PlaybackParams params, int userId) {
    }

    @Override
    public void timeShiftSetMode(IBinder sessionToken, int mode, int userId) {
    }

    @Override
    public void timeShiftEnablePositionTracking(IBinder sessionToken, boolean enable, int userId) {
    }

    @Override
    public List<TunedInfo> getCurrentTunedInfos(int userId) {
        return new ArrayList<>();
    }

    @Override
    public void startRecording(IBinder sessionToken, Uri programUri, Bundle params, int userId) {
    }

    @Override
    public void stopRecording(IBinder sessionToken, int userId) {
    }

    @Override
    public void pauseRecording(IBinder sessionToken, Bundle params, int userId) {
    }

    @Override
    public void resumeRecording(IBinder sessionToken, Bundle params, int userId) {
    }

    @Override
    public void resumePlayback(IBinder sessionToken, int userId) {
    }

    @Override
    public void stopPlayback(IBinder sessionToken, int mode, int userId) {
    }

    @Override
    public void requestBroadcastInfo(IBinder sessionToken, BroadcastInfoRequest request, int userId) {
    }

    @Override
    public void removeBroadcastInfo(IBinder sessionToken, int id, int userId) {
    }

    @Override
    public void requestAd(IBinder sessionToken, AdRequest request, int userId) {
    }

    @Override
    public void notifyAdBufferReady(IBinder sessionToken, AdBuffer buffer, int userId) {
    }

    @Override
    public void notifyTvMessage(IBinder sessionToken, int type, Bundle data, int userId) {
    }

    @Override
    public void setTvMessageEnabled(IBinder sessionToken, int type, boolean enabled, int userId) {
    }

    @Override
    public List<TvInputHardwareInfo> getHardwareList() {
        return new ArrayList<>();
    }

    @Override
    public ITvInputHardware acquireTvInputHardware(int deviceId, ITvInputHardwareCallback callback, TvInputInfo info,
            int userId, String tvInputSessionId, int priorityHint) {
        return null;
    }

    @Override
    public void releaseTvInputHardware(int deviceId, ITvInputHardware hardware, int userId) {
    }

    @Override
    public List<TvStreamConfig> getAvailableTvStreamConfigList(String inputId, int userId) {
        return new ArrayList<>();
    }

    @Override
    public boolean captureFrame(String inputId, Surface surface, TvStreamConfig config, int userId) {
        return false;
    }

    @Override
    public boolean isSingleSessionActive(int userId) {
        return false;
    }

    @Override
    public List<DvbDeviceInfo> getDvbDeviceList() {
        return new ArrayList<>();
    }

    @Override
    public ParcelFileDescriptor openDvbDevice(DvbDeviceInfo info, int device) {
        return null;
    }

    @Override
    public void sendTvInputNotifyIntent(Intent intent, int userId) {
    }

    @Override
    public void requestChannelBrowsable(Uri channelUri, int userId) {
    }

    @Override
    public void addHardwareDevice(int deviceId) {
    }

    @Override
    public void removeHardwareDevice(int deviceId) {
    }

    @Override
    public void setVideoFrozen(IBinder sessionToken, boolean isFrozen, int userId) {
    }

    @Override
    public void notifyTvAdSessionData(IBinder sessionToken, String type, Bundle data, int userId) {
    }
}
