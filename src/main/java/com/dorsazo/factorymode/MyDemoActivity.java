/*
 * Shows live TV in a full-screen TvView and retunes it to the system's current input whenever the
 * activity resumes or an input-source-change broadcast arrives. Both paths post TV_MSG_PLAY_TV to
 * mTvHandler, whose handleMessage calls initChannelWhenChannelReady and then tuneTvView.
 * tuneTvView picks the installed TvInputInfo that matches DroidLogicTvUtils.getCurrentInputId,
 * builds a passthrough channel URI and tunes. The resolved id and URI stay in fields so the
 * connection-failure callback can retune with them. The broadcast receiver lives from onResume to
 * onStop, and the channel observer from the first tune to onDestroy.
 */
package com.dorsazo.factorymode;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.media.tv.TvTrackInfo;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.droidlogic.app.tv.ChannelInfo;
import com.droidlogic.app.tv.DroidLogicTvUtils;
import com.droidlogic.app.tv.TvDataBaseManager;

import java.util.List;

public class MyDemoActivity extends Activity {

    private static final String TAG = "SDX";

    public static final String PROP_TV_PREVIEW = "tv.is.preview.window";

    /**
     * Broadcast action handled by otherReceiver; receiving it triggers a retune.
     */
    private static final String ACTION_OTP_INPUT_SOURCE_CHANGE = "droidlogic.tv.action.OTP_INPUT_SOURCE_CHANGED";

    /**
     * Number of slash-separated parts an input id must have for the partial match in
     * compareInputId.
     */
    private static final int INPUT_ID_LENGTH = 3;


    /**
     * The only message code mTvHandler acts on; any other what value is ignored.
     */
    private static final int TV_MSG_PLAY_TV = 0;



    private TvView tvView = null;
    private TvInputManager mTvInputManager;
    /**
     * Last input id and channel URI resolved by tuneTvView; both are cleared at the start of each
     * tune and reused by the retry in onConnectionFailed.
     */
    private String mTvInputId;
    private Uri mChannelUri;




    public static final String DTVKIT_PACKAGE = "org.dtvkit.inputsource";


    private TvDataBaseManager mTvDataBaseManager;
    /**
     * Created lazily by tuneTvView, so it is registered at most once per activity instance.
     */
    private ChannelObserver mChannelObserver;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTvInputManager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
        setContentView(R.layout.main_demo);
        Log.d(TAG, "------onCreate");
        mTvDataBaseManager = new TvDataBaseManager(this);
        tvView = findViewById(R.id.tv_view);
        // The callback only logs, except for onConnectionFailed, which schedules a retune.
        tvView.setCallback(new TvViewInputCallback());
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.d(TAG, "------onResume");
        tvView.setVisibility(View.VISIBLE);
        // Tuning goes through the handler rather than a direct call, so it runs after onResume
        // returns.
        mTvHandler.sendEmptyMessage(TV_MSG_PLAY_TV);



        // Paired with unregisterBroadcasts in onStop, so every resume registers once and every
        // stop unregisters once.
        registerBroadcasts();


    }

    private void registerBroadcasts() {

        IntentFilter otherReceiverFilter = new IntentFilter();



        otherReceiverFilter.addAction(ACTION_OTP_INPUT_SOURCE_CHANGE);
        otherReceiverFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        registerReceiver(otherReceiver, otherReceiverFilter);

    }

    private void unregisterBroadcasts() {


        unregisterReceiver(otherReceiver);
    }

    @Override
    protected void onStop() {

        super.onStop();
        Log.d(TAG, "------onStop");
        unregisterBroadcasts();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no tune ever ran, since the observer is only created inside tuneTvView.
        if (mChannelObserver != null) {
            getContentResolver().unregisterContentObserver(mChannelObserver);
        }
    }

    /**
     * Resolves the current input and tunes the view. If no input matches, mTvInputId and info both
     * stay null, so tuning then depends only on the channel id parsed from the URI.
     */
    private void tuneTvView() {
        mTvInputId = null;
        mChannelUri = null;
        int currentDeviceId = Settings.System.getInt(getContentResolver(), "tv_current_device_id", 0);
        long dtv_channel_index =
                android.provider.Settings.System.getLong(getContentResolver(), "tv_dtv_channel_index", -1);
        Log.d(TAG, "TV get device_id=" + currentDeviceId + " dtv=" + dtv_channel_index);
        List<TvInputInfo> input_list = mTvInputManager.getTvInputList();
        String inputid = DroidLogicTvUtils.getCurrentInputId(this);
        TvInputInfo info = null;
        // Takes the first input in list order that compareInputId accepts; later matches are
        // ignored.
        for (TvInputInfo it : input_list) {
            if (compareInputId(inputid, it)) {
                mTvInputId = it.getId();
                info = it;
                Log.d(TAG, "=========mTvInputId=" + mTvInputId + " currentInfo=" + info);
                break;
            }
        }
        mChannelUri = TvContract.buildChannelUriForPassthroughInput(mTvInputId);
        Log.d(TAG, "TV play tune inputId=" + mTvInputId + " uri=" + mChannelUri);
        // Tunes only with a non-null URI and either a positive channel id parsed from it or a
        // matched input that reports itself as passthrough.
        if ((mChannelUri != null) && ((DroidLogicTvUtils.getChannelId(mChannelUri) > 0) || (info != null && info.isPassthroughInput()))) {
            tvView.tune(mTvInputId, mChannelUri);
        }


        if (mChannelObserver == null) {
            mChannelObserver = new ChannelObserver();
            // Registered once, on the first tune; onDestroy unregisters it.
            this.getContentResolver().registerContentObserver(TvContract.Channels.CONTENT_URI, true, mChannelObserver);
        }
    }

    /**
     * Returns true when the ids are equal, or when both have exactly three slash-separated parts
     * and the first two agree: "pkg/svc/HW5" and "pkg/svc/HDMI1" match, while "pkg/svc" matches
     * only itself. Null info or an empty id on either side gives false.
     */
    private boolean compareInputId(String currentInputId, TvInputInfo info) {
        Log.d(TAG, "compareInputId currentInputId " + currentInputId + " info " + info);
        if (info == null) {
            Log.d(TAG, "compareInputId info null");
            return false;
        }
        String infoInputId = info.getId();
        if (TextUtils.isEmpty(currentInputId) || TextUtils.isEmpty(infoInputId)) {
            Log.d(TAG, "inputId empty");
            return false;
        }
        Log.d(TAG, "============compareInputId infoInputId:" + infoInputId + "     inputId:" + currentInputId);
        if (TextUtils.equals(currentInputId, infoInputId)) {
            return true;
        }

        // Fall back to matching the first two parts of "a/b/c" style ids
        String[] inputIdArr = currentInputId.split("/");
        String[] infoInputIdArr = infoInputId.split("/");
        // Ids with two or four parts skip the partial match and fall through to false.
        if (inputIdArr.length == INPUT_ID_LENGTH && infoInputIdArr.length == INPUT_ID_LENGTH) {
            Log.d(TAG, "============compareInputId inputIdArr[0] :" + inputIdArr[0] + "     infoInputIdArr[0]::" + infoInputIdArr[0] + "     inputIdArr[1]: " + inputIdArr[1] + "  infoInputIdArr[1]:" + infoInputIdArr[1]);
            if (inputIdArr[0].equals(infoInputIdArr[0])
                    && inputIdArr[1].equals(infoInputIdArr[1])) {
                return true;
            }
        }
        return false;
    }


    public class TvViewInputCallback extends TvView.TvInputCallback {

        @Override
        public void onVideoAvailable(String inputId) {
            int currentDeviceId = Settings.System.getInt(getContentResolver(), "tv_current_device_id", 0);
            Log.d(TAG, "====onVideoAvailable==inputId =" + inputId);
        }

        @Override
        public void onConnectionFailed(String inputId) {
            Log.d(TAG, "====onConnectionFailed==inputId =" + inputId);
            // Waits 200 ms on the main thread's handler, where tuneTvView writes the id and URI,
            // then retunes with the last resolved id and URI, not the id passed in.
            mTvHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the retry when the last tune resolved no input id.
                    if (TextUtils.isEmpty(mTvInputId)) {
                        return;
                    }
                    Log.d(TAG, "====onConnectionFailed==inputId =" + mTvInputId + "  " + mChannelUri);
                    tvView.tune(mTvInputId, mChannelUri);
                }
            }, 200);
        }

        @Override
        public void onVideoUnavailable(String inputId, int reason) {
            Log.d(TAG, "====onVideoUnavailable==inputId =" + inputId + ", ===reason =" + reason);
        }

        @Override
        public void onContentBlocked(String inputId, TvContentRating rating) {
            Log.d(TAG, "====onContentBlocked");
             }

        @Override
        public void onContentAllowed(String inputId) {
            Log.d(TAG, "====onContentAllowed ");
        }


        @Override
        public void onTracksChanged(String inputId, List<TvTrackInfo> tracks) {
            Log.d(TAG, "onTracksChanged inputId = " + inputId);
        }

        @Override
        public void onTrackSelected(String inputId, int type, String trackId) {
            Log.d(TAG, "onTrackSelected inputId = " + inputId + ", type = " + type + ", trackId = " + trackId);
        }

    }


    /**
     * Built with the no-argument constructor during field initialisation, so it binds to the
     * looper of the thread that constructs the activity, the main thread.
     */
    private Handler mTvHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == TV_MSG_PLAY_TV) {
                if (initChannelWhenChannelReady()) {
                    tuneTvView();
                } else {
                    Log.d(TAG, "======== screen blocked and no need start tv play");
                }

            }
        }
    };

    /**
     * Always returns true, so handleMessage always calls tuneTvView; the channel lookup here only
     * feeds the log.
     */
    private boolean initChannelWhenChannelReady() {
        long playChannelId =
                android.provider.Settings.System.getLong(getContentResolver(), "tv_dtv_channel_index", -1L);
        boolean isChannelBlocked = false;
        int currentDeviceId =
                Settings.System.getInt(getContentResolver(), "tv_current_device_id",0);
       
        // -1 is the default when the setting is absent and means no channel index is saved.
        if (playChannelId != -1L) {
            Uri currentChannelUri = TvContract.buildChannelUri(playChannelId);
            ChannelInfo currentChannelInfo = mTvDataBaseManager.getChannelInfo(currentChannelUri);
            Log.d(TAG, "initChannelWhenChannelReady isChannelBlocked =    " + currentChannelUri + "  " + currentChannelInfo);

        }
        Log.d(TAG, "initChannelWhenChannelReady isChannelBlocked = " + isChannelBlocked);
        return true;
    }


    /**
     * Watches the whole channels table, including descendant URIs, and only logs changes. Its
     * Handler binds to the thread that creates it, which is the main thread inside tuneTvView.
     */
    private final class ChannelObserver extends ContentObserver {
        public ChannelObserver() {
            super(new Handler());
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "detect channel changed =" + uri);
        }
    }

    /**
     * Registered for the input-source-change action and BOOT_COMPLETED; only the first leads to a
     * retune.
     */
    private BroadcastReceiver otherReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, " receive " + action);
            if (ACTION_OTP_INPUT_SOURCE_CHANGE.equals(action)) {
                // Carries the broadcast's input id into a setup-inputs intent flagged
                // from_cec_otp, then retunes to the current input.
                Intent setupInputsIntent = new Intent(TvInputManager.ACTION_SETUP_INPUTS);
                setupInputsIntent.putExtra("from_cec_otp", true);
                String inputId = intent.getStringExtra(TvInputInfo.EXTRA_INPUT_ID);
                setupInputsIntent.putExtra(TvInputInfo.EXTRA_INPUT_ID, inputId);
                // The retune looks up DroidLogicTvUtils.getCurrentInputId again rather than using
                // the id from the broadcast.
                mTvHandler.sendEmptyMessage(TV_MSG_PLAY_TV);
              } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            }

        }
    };

}
