/*
 * Runs the factory-test home screen of a TV board. It shows a blinking status line, starts the
 * test activities from buttons or remote keys, and on two board types shows live HDMI video behind
 * the controls. Serial callbacks, key presses, broadcasts and TV framework listeners post messages
 * to mTvHandler, whose handleMessage changes views, tunes inputs and writes HDCP keys on the main
 * thread. On Hi3751V351 boards video goes through a SurfaceView window set by the vendor source
 * manager. On T963 boards tuneTvView scans TvInputManager for HDMI inputs, records their ids for
 * the HDMI1–3 keys and tunes TvView; onResume starts timers and listeners, onStop removes most,
 * onDestroy the rest.
 */
package com.dorsazo.factorymode;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.PixelFormat;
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
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.droidlogic.app.tv.ChannelInfo;
import com.droidlogic.app.tv.DroidLogicTvUtils;
import com.droidlogic.app.tv.TvControlManager;
import com.droidlogic.app.tv.TvDataBaseManager;
import com.selnelor.android.tv.TvListenerManager;
import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tv.listener.OnTvEventListener;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.android.tvapi.vo.RectInfo;
import com.dorsazo.factorymode.serial_service.FactoryMenuDialog;
import com.dorsazo.factorymode.serial_service.command.ModeSetting;
import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;

import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SDX";

    private RelativeLayout main;
    private RelativeLayout hdmiLayout;

    private TextView info;

    /**
     * Message codes for mTvHandler. The signal listener below also posts the raw codes 1000, 1001
     * and 1002, and 1002 has the same value as STATUS_IN_SOURCEIDMESG, so those messages reach
     * that case.
     */
    private static final int UPDATE_VIEW = 1;
    private static final int STATUS_IN_SOURCEIDMESG = 1002;
    private static final int UPDATE_MAIN_VIEW = 1003;
    private static final int UPDATE_INFO_VIEW = 1004;
    private static final int CLEAR_INFO_VIEW = 1005;
    private static final int UPDATE_INFO_HDMI_VIEW = 1006;
    private static final int WRTE_HDCP_KEY = 1007;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private RectInfo rect;

    private TvView tvView = null;
    private TvInputManager mTvInputManager;
    private TvInputChangeCallback mTvInputChangeCallback;
    private String mTvInputId;
    private ChannelObserver mChannelObserver;
    private Uri mChannelUri;

    private TvDataBaseManager mTvDataBaseManager;
    private TvControlManager mTvControlManager;
    private static final int TV_MSG_PLAY_TV = 0;
    /**
     * Number of slash-separated parts both ids must have before compareInputId falls back to
     * comparing only their first two parts.
     */
    private static final int INPUT_ID_LENGTH = 3;
    /**
     * Tracks whether otherReceiver is registered, so unregisterBroadcasts calls unregisterReceiver
     * only once for each registerBroadcasts call.
     */
    private boolean isRegister = false;

    private TextView hdmi_info;
    private TextView hdmi_txt;
    private static final String ACTION_OTP_INPUT_SOURCE_CHANGE = "droidlogic.tv.action.OTP_INPUT_SOURCE_CHANGED";
    /**
     * Filled only by tuneTvView when an HDMI input id contains "Hdmi1", "Hdmi2" or "Hdmi3". They
     * stay null until the first scan, and on boards other than T963 they are never set.
     */
    private String HDMI1tvInputId, HDMI2tvInputId, HDMI3tvInputId;

    @Override
    public String OnActivityAction(int action) {
        // Moves the action into a STATUS_IN_SOURCEIDMESG message so the input switch runs on the
        // handler's main thread. There only the MEDIA_PREVIOUS, MEDIA_NEXT and ENVELOPE key codes
        // switch to HDMI1, HDMI2 or HDMI3, and other codes do nothing. The return value is always
        // an empty string.
        Log.d(TAG,"===OnActivityAction:"+action);
        Message msg = mTvHandler.obtainMessage();
        msg.what = STATUS_IN_SOURCEIDMESG;
        Bundle bundle = new Bundle();
        bundle.putInt("action", action);
        msg.setData(bundle);
        mTvHandler.sendMessage(msg);
        return "";
    }

    @Override
    public void updateBgColor(boolean is_open, int r, int g, int b) {
        // Packs the flag and colour into an UPDATE_VIEW message so the views change on the main
        // thread. For example, (true, 255, 0, 0) hides hdmiLayout and paints main red. true with
        // any component of -1 paints it white. false shows hdmiLayout again on the default
        // background.
        Message msg = mTvHandler.obtainMessage();
        msg.what = MainActivity.UPDATE_VIEW;
        Bundle bundle = new Bundle();
        bundle.putBoolean("ISOPEN", is_open);
        bundle.putInt("R", r);
        bundle.putInt("G", g);
        bundle.putInt("B", b);
        msg.setData(bundle);
        mTvHandler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same App.mShowButtonMode flag decides the video window rectangle in setWindow, so
        // the layout and the window stay matched.
        if(!App.mShowButtonMode) {
            setContentView(R.layout.content_main);
        } else {
            setContentView(R.layout.content_main_button);
        }

        Log.d(TAG, "onCreate");
        App.startSerial();
        main = findViewById(R.id.main);
        hdmiLayout = findViewById(R.id.hdmi_layout);
        info = findViewById(R.id.info);
        surfaceView = findViewById(R.id.surfaceView);
        tvView = findViewById(R.id.tv_view);
        hdmi_info = findViewById(R.id.txtinfo);
        hdmi_txt = findViewById(R.id.txt);
        // hdmi_txt is hidden here and this class never shows it again. hdmi_info is the label
        // hdmiToggle shows.
        hdmi_txt.setVisibility(View.GONE);
        findViewById(R.id.start_aging).setOnClickListener(this);
        findViewById(R.id.start_reboot_wipe).setOnClickListener(this);
        findViewById(R.id.start_switch_hdmi).setOnClickListener(this);
        findViewById(R.id.start_usb_device).setOnClickListener(this);
        findViewById(R.id.start_volume).setOnClickListener(this);
        findViewById(R.id.start_wifi_test).setOnClickListener(this);
        findViewById(R.id.start_screenbad).setOnClickListener(this);

        // This starts the self-rescheduling loop that hides the HDMI label. onStop never removes
        // UPDATE_INFO_HDMI_VIEW, so the loop keeps running while the activity is stopped; onDestroy
        // ends it.
        mTvHandler.sendEmptyMessageDelayed(UPDATE_INFO_HDMI_VIEW,3000);

        // Only two boards get a video path. Hi3751V351 draws through surfaceView and the SelneLor
        // source manager. T963 draws through the platform TvView and TvInputManager. Other devices
        // show neither.
        if(App.isHi3751V351Device()) {
            tvView.setVisibility(View.GONE);
            surfaceView.setVisibility(View.VISIBLE);
        }else if(App.isT963Device()) {
            // The T963 path needs mTvInputManager, mTvDataBaseManager and mTvControlManager set
            // here. tuneTvView, initChannelWhenChannelReady and isInputEnabled dereference them,
            // so those methods must only run on T963.
            mTvInputManager = (TvInputManager) getSystemService(Context.TV_INPUT_SERVICE);
            mTvDataBaseManager = new TvDataBaseManager(this);
            mTvInputChangeCallback = new TvInputChangeCallback();
            mTvControlManager = TvControlManager.getInstance();
            tvView.setCallback(new TvViewInputCallback());
            tvView.setVisibility(View.VISIBLE);
            // The callback was created just above, so registration goes through the else branch.
            // The new Handler is built on the main thread, so input added and removed callbacks
            // arrive there.
            if(mTvInputChangeCallback == null) {
                mTvInputChangeCallback = new TvInputChangeCallback();
                Log.d(TAG, "registerCallback:" + mTvInputChangeCallback);
                mTvInputManager.registerCallback(mTvInputChangeCallback, new Handler());
            } else {
                mTvInputManager.registerCallback(mTvInputChangeCallback, new Handler());
            }
            // Writes the HDCP keys once at startup on T963 and shows a toast with the result.
            writeHDCP();
        }
        App.setWifiMac();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // When the aging property is set, onResume opens AgingActivity and skips the info loop,
        // the video setup and the listeners. The T963 MAC check below still runs.
        boolean isaging = SystemProperties.getBoolean("persist.sys.aging",false);
        if(isaging) {
            startActivity(AgingActivity.class);
        } else {
            // Clearing both codes before posting leaves only one UPDATE_INFO_VIEW/CLEAR_INFO_VIEW
            // cycle pending. That cycle shows the info for 3 s, then blanks it for 1.5 s.
            mTvHandler.removeMessages(CLEAR_INFO_VIEW);
            mTvHandler.removeMessages(UPDATE_INFO_VIEW);
            mTvHandler.sendEmptyMessageDelayed(UPDATE_INFO_VIEW,1000);
            if(App.isHi3751V351Device()) {
                // A new, empty holder callback is added on each resume. The window itself is set
                // by setWindow, not by the surface lifecycle.
                surfaceHolder = surfaceView.getHolder();
                rect = new RectInfo();
                surfaceHolder.addCallback(new SurfaceHolder.Callback()
        {

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                            int height) {
                    }

                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                    }
                });
                // setWindow reads surfaceHolder and rect, so it must follow their assignment just
                // above.
                setWindow();
                registerTvEventListener();
            }else if(App.isT963Device()){
                // Tuning goes through the handler, not a direct call. The receiver is registered
                // on every resume and unregistered in onStop, so the two calls stay paired.
                mTvHandler.sendEmptyMessage(MainActivity.TV_MSG_PLAY_TV);
                registerBroadcasts();
            }
         }
         if(App.isT963Device()) {
            // App gets false for a null or empty MAC and true otherwise.
            String mac = ModeSetting.getInstance().getMacAddress();
            if(mac == null || mac == "" || mac.isEmpty()) {
                App.setMacStatus(false);

            } else {
                App.setMacStatus(true);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        // Drops every pending view, tune and HDCP message so nothing changes the screen or tunes
        // after stop. The HDMI label loop is the one exception.
        mTvHandler.removeMessages(UPDATE_MAIN_VIEW);
        mTvHandler.removeMessages(UPDATE_INFO_VIEW);
        mTvHandler.removeMessages(CLEAR_INFO_VIEW);
        mTvHandler.removeMessages(WRTE_HDCP_KEY);
        mTvHandler.removeMessages(TV_MSG_PLAY_TV);
        mTvHandler.removeMessages(UPDATE_VIEW);

        // Undoes what onResume registered on the same board: the vendor event listener on
        // Hi3751V351, or the broadcast receiver on T963.
        if(App.isHi3751V351Device()) {
             unRegisterTvEventListener();
         }else if(App.isT963Device()) {
            unregisterBroadcasts();
         }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the HDMI label loop that onStop leaves running. It also drops the input callback
        // registered in onCreate and the channel observer registered on the first successful tune.
        mTvHandler.removeMessages(UPDATE_INFO_HDMI_VIEW);
        if (mTvInputManager != null) {
            mTvInputManager.unregisterCallback(mTvInputChangeCallback);
        }
        if (mChannelObserver != null) {
            getContentResolver().unregisterContentObserver(mChannelObserver);
        }
    }
    /**
     * Requires surfaceHolder and rect from onResume. Without button mode the window is full
     * screen: 3840×2160 when the 4k2k property is true, else 1920×1080. In button mode it is
     * 1442×811 placed 138 px from the top, below the buttons.
     */
    void setWindow(){
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        if(!App.mShowButtonMode) {
            if(SystemProperties.getBoolean("persist.sys.display.4k2k",false)){
                rect.setX(0);
                rect.setY(0);
                rect.setW(3840);
                rect.setH(2160);
            } else {
                rect.setX(0);
                rect.setY(0);
                rect.setW(1920);
                rect.setH(1080);
            }
        } else {
            rect.setX(0);
            rect.setY(138);
            rect.setW(1442);
            rect.setH(811);
        }
        selectSource(10, rect);
    }
    /**
     * Claims the source for the "HiTvPlayer" holder, then selects the source, then applies the
     * window rectangle. A null rectInfo leaves the window as the source manager has it.
     */
    public void selectSource(int sourceType, RectInfo rectInfo) {
        TvSourceManager.getInstance().setSourceHolder("HiTvPlayer");
        TvSourceManager.getInstance().selectSource(sourceType, 0);
        if(rectInfo != null){
            HitvManager.getInstance().getSourceManager().setWindowRect(rectInfo, 0, false);
        }
    }

    @Override
    public void onClick(View v) {
        // Each test button opens its own activity. Any other id is ignored.
        switch (v.getId()) {
            case R.id.start_aging:
                startActivity(AgingActivity.class);
                break;
            case R.id.start_reboot_wipe:
                startActivity(RebootWipeUserDataActivity.class);
                break;
            case R.id.start_screenbad:
                startActivity(ScreenBadSpotsCheckActivity.class);
                break;
            case R.id.start_switch_hdmi:
                startActivity(SwitchHdmiSource.class);
                break;
            case R.id.start_usb_device:
                startActivity(UsbCheckActivity.class);
                break;
            case R.id.start_volume:
                startActivity(VolumePressureActivity.class);
                break;
            case R.id.start_wifi_test:
                startActivity(WifiPressureActivity.class);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every branch that does not return true, namely DEL, MEDIA_PREVIOUS and MEDIA_NEXT, also
        // passes the key to super.onKeyDown after its own work. Each two-byte code goes to
        // App.setIR_code as it is.
        Log.d(TAG, "=========onKeyDown======" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_EQUALS) {
            startActivity(AgingActivity.class);
            byte[] code = {0x06,0x14};
            App.setIR_code(code);
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_DEL) {
            byte[] code = {0x00,(byte) 0xf9};
            // On T963 this key opens FactoryMenuActivity through ModeSetting. Elsewhere it shows
            // the wipe-and-reboot confirmation.
            if(App.isT963Device()){
                com.dorsazo.factorymode.serial_service.command.ModeSetting.getInstance().startAppActivity(MainActivity.this,"com.dorsazo.factorymode","com.dorsazo.factorymode.serial_service.FactoryMenuActivity");
            }else{
                showDialog();
            }
            App.setIR_code(code);
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            byte[] code = {0x00,(byte) 0xd8};
            App.setIR_code(code);
            if(App.isT963Device()){
                com.dorsazo.factorymode.serial_service.command.ModeSetting.getInstance().startAppActivity(MainActivity.this,"com.dorsazo.factorymode","com.dorsazo.factorymode.serial_service.FactoryMenuActivity");
            }else{
                showDialog();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                startActivity(AgingActivity.class);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_HOME) {
                showDialog();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_BUTTON_2) {
                finish();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                // The ids come from the last tuneTvView scan. If no scan has run, hdmiToggle gets
                // null and only the label appears.
                hdmiToggle(HDMI1tvInputId, 1);
                byte[] code = {0x08,0x08};
                App.setIR_code(code);
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                hdmiToggle(HDMI2tvInputId, 2);
                byte[] code = {0x08,0x09};
                App.setIR_code(code);
            } else if (keyCode == KeyEvent.KEYCODE_ENVELOPE) {
                hdmiToggle(HDMI3tvInputId, 3);
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_0) {
                // Writes the HDCP keys again on demand, the same way as at startup.
                writeHDCP();
                return true;
            }else if(keyCode == KeyEvent.KEYCODE_1){
                FactoryMenuDialog dialog = new FactoryMenuDialog(this, R.style.DialogRight);
                dialog.show();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_POWER) {
                // A repeat count above 0 means the key is being held. Only then, and only with the
                // factory key-mode property set, the screen turns red; onKeyUp restores it.
                App.setfactory_keyTest((byte) 0x00);
                if (event.getRepeatCount() > 0
                    && SystemProperties.getBoolean("persist.sys.factory_keymode",false)) {
                    hdmiLayout.setVisibility(View.GONE);
                    main.setBackgroundResource(R.color.red);
                }
                return true;
            }

            return super.onKeyDown(keyCode,  event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Reverses the held POWER state from onKeyDown on release: hdmiLayout is shown again
            // and main returns to the default background.
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                hdmiLayout.setVisibility(View.VISIBLE);
                main.setBackgroundResource(R.color.background_top);
                return true;
            }
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            Log.d(TAG, "onKeyLongPress");
            // Returning true consumes the POWER long press, so the framework does not act on it.
            if (keyCode == KeyEvent.KEYCODE_POWER) {
                Log.d(TAG, "onKeyLongPress KeyEvent.KEYCODE_POWER");
                return true;
            }
            return super.onKeyLongPress(keyCode,  event);
        }

        /**
         * Only the 1.4 key result decides the toast, and the 2.2 write result is ignored. If
         * either write throws, the exception is logged and no toast appears.
         */
        private void writeHDCP() {
            try {
                boolean res14 = ModeSetting.getInstance().writeHdcpRX14Key();
                ModeSetting.getInstance().writeHdcpRX22Key();
                if(res14) {
                    Toast.makeText(this, "写入HDCPKey 成功！", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "写入HDCPKey 失败！", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e(TAG, "===>" + e.toString());
            }
        }
        /**
         * Confirming calls doMasterClear_Reboot. Cancelling only dismisses the dialog.
         */
        private void showDialog() {//Setting Reboot_wipe isShow.
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage(getResources().getString(R.string.reboot_wipe_userdata))
            .setPositiveButton(getResources().getString(R.string.sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doMasterClear_Reboot();
                }
            })
            .setNegativeButton(getResources().getString(R.string.cancle), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        private static TvListenerManager getTvListenerManager(){
            return TvListenerManager.getInstance();
        }
        /**
         * Registration happens only on Hi3751V351. On other boards these calls do nothing, which
         * keeps the onResume and onStop pairs harmless.
         */
        public void registerOnTvEventListener(HalOnTvEventListener listener){
            if(App.isHi3751V351Device()) {
                getTvListenerManager().registerOnTvEventListener(listener);
            }
        }
        public void unregisterOnTvEventListener(HalOnTvEventListener listener){
            if(App.isHi3751V351Device()) {
                getTvListenerManager().unregisterOnTvEventListener(listener);
            }
        }
        public interface HalOnTvEventListener extends OnTvEventListener {}

        /**
         * Each status first removes all three pending codes, so at most one signal message is
         * queued. 1000 and 1001 reach the default case. 1002 reaches STATUS_IN_SOURCEIDMESG with
         * no data, so action reads -1 and no input changes. Other status values are ignored.
         */
        private HalOnTvEventListener tvEventListener = new HalOnTvEventListener() {
            @Override
            public void onSignalStatus(int status) {
                // 3: stable signal, 1: invalid signal, 0: no signal
                if(status == 3){
                    mTvHandler.removeMessages(1000);
                    mTvHandler.removeMessages(1001);
                    mTvHandler.removeMessages(1002);
                    mTvHandler.sendEmptyMessage(1000);
                } else  if(status == 1){
                    mTvHandler.removeMessages(1000);
                    mTvHandler.removeMessages(1001);
                    mTvHandler.removeMessages(1002);
                    mTvHandler.sendEmptyMessage(1001);
                } else  if(status == 0){
                    Log.d(TAG,"HDMI");
                    mTvHandler.removeMessages(1000);
                    mTvHandler.removeMessages(1001);
                    mTvHandler.removeMessages(1002);
                    mTvHandler.sendEmptyMessage(1002);
                }
            }
        };

        public void registerTvEventListener() {
            registerOnTvEventListener(tvEventListener);
        }

        public void unRegisterTvEventListener() {
            unregisterOnTvEventListener(tvEventListener);
        }

        private void registerBroadcasts() {
            // The flag is set before registering so a later unregisterBroadcasts knows there is
            // something to remove.
            isRegister = true;
             IntentFilter otherFilter = new IntentFilter();
            otherFilter.addAction(ACTION_OTP_INPUT_SOURCE_CHANGE);
            otherFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
             registerReceiver(otherReceiver, otherFilter);
         }
        private void unregisterBroadcasts() {
            if(isRegister) {
                isRegister = false;
                unregisterReceiver(otherReceiver);
            }
        }

        /**
         * A source change broadcast posts TV_MSG_PLAY_TV, so tuneTvView rescans the inputs on the
         * main thread rather than in the receiver.
         */
        private BroadcastReceiver otherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                Log.d(TAG, " =============== receive " + action);
                if (ACTION_OTP_INPUT_SOURCE_CHANGE.equals(action)) {
                    final Intent intentSetupInputs = new Intent("android.media.tv.action.SETUP_INPUTS");
                     intentSetupInputs.putExtra("from_cec_otp", true);
                     intentSetupInputs.putExtra(TvInputInfo.EXTRA_INPUT_ID, intent.getStringExtra(TvInputInfo.EXTRA_INPUT_ID));
                     mTvHandler.sendEmptyMessage(MainActivity.TV_MSG_PLAY_TV);
                } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                }
            }
        };

        /**
         * An input counts as enabled when it is not a passthrough input, when the control manager
         * reports connect status 1 for its source, or when its hardware device id is 15. For
         * example, a passthrough HDMI input with no matching source input keeps connectStatus at
         * -1 and is enabled only if its device id is 15.
         */
        private boolean isInputEnabled(TvInputInfo input) {
             int deviceId = DroidLogicTvUtils.getHardwareDeviceId(input);
            Log.d(TAG, "==isInputEnabled=== getHardwareDeviceId:tvInputId = " + input.getId() + "  ===== deviceId :" + deviceId);

            int connectStatus = -1;
            com.droidlogic.app.tv.TvControlManager.SourceInput tvSourceInput =
                DroidLogicTvUtils.parseTvSourceInputFromDeviceId(deviceId);
            if (tvSourceInput != null) {
                connectStatus = mTvControlManager.GetSourceConnectStatus(tvSourceInput);
            } else {
                Log.w(TAG, "===== cannot find tvSourceInput");
            }
            return !input.isPassthroughInput() || 1 == connectStatus || (deviceId == 15);
        }
        /**
         * Created when the activity is built on the main thread, so every message, and every
         * Runnable posted here, runs on the main thread.
         */
        Handler mTvHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            super.handleMessage(msg);
                 switch (msg.what) {
                    case TV_MSG_PLAY_TV:
                        // initChannelWhenChannelReady returns true in every path, so this case
                        // always calls tuneTvView.
                        if (initChannelWhenChannelReady()) {
                            Log.d(TAG, "======== start tv play");
                            tuneTvView();
                        } else {
                            Log.d(TAG, "======== screen blocked and no need start tv play");
                        }
                        break;
                    case UPDATE_MAIN_VIEW:
                        main.setBackgroundColor(getResources().getColor(R.color.background_top));
                        break;
                    case UPDATE_VIEW:
                        Bundle bundle = msg.getData();
                        boolean is_open = bundle.getBoolean("ISOPEN");
                        int r = bundle.getInt("R", -1);
                        int g = bundle.getInt("G", -1);
                        int b = bundle.getInt("B", -1);
                        Log.d(TAG, "isopen:" + is_open + "  r:" + r + "  g:" + g
                                + "  b:" + b);
                        // The null check guards messages that arrive before onCreate has found the
                        // layouts.
                        if (main != null && hdmiLayout != null) {
                            if (is_open) {
                                if (r != -1 && g != -1 && b != -1) {
                                    hdmiLayout.setVisibility(View.GONE);
                                    Utils.SLog("GANE 1");
                                    main.setBackgroundColor(Color.rgb(r, g, b));
                                } else {
                                    hdmiLayout.setVisibility(View.GONE);
                                    Utils.SLog("GANE 2");
                                    main.setBackgroundResource(R.color.white);
                                }
                            } else {
                                hdmiLayout.setVisibility(View.VISIBLE);
                                Utils.SLog("GANE 3");
                                main.setBackgroundResource(R.color.background_top);
                            }
                        }
                        break;
                    case UPDATE_INFO_VIEW:
                        // This case and CLEAR_INFO_VIEW re-post each other, giving a 4.5 s cycle
                        // that runs until onStop removes both codes.
                        info.setText(getPinfo());
                        mTvHandler.sendEmptyMessageDelayed( CLEAR_INFO_VIEW,3000);
                        break;
                    case CLEAR_INFO_VIEW:
                        info.setText("   ");
                        mTvHandler.sendEmptyMessageDelayed(UPDATE_INFO_VIEW,1500);
                        break;
                    case UPDATE_INFO_HDMI_VIEW://hide HDMI index
                        hdmi_info.setVisibility(View.GONE);
                        // Re-posts itself every 5 s, so the label is hidden again whenever
                        // hdmiToggle has shown it. Only onDestroy and hdmiToggle remove it.
                        mTvHandler.sendEmptyMessageDelayed(UPDATE_INFO_HDMI_VIEW,5000);
                        break;
                    case WRTE_HDCP_KEY:
                        writeHDCP();
                        break;
                    case STATUS_IN_SOURCEIDMESG:
                      // A missing action reads -1 and matches no branch.
                      int action = msg.getData().getInt("action", -1);
                       if(action == KeyEvent.KEYCODE_MEDIA_PREVIOUS)	{
                           hdmiToggle(HDMI1tvInputId, 1);
                        } else if(action == KeyEvent.KEYCODE_MEDIA_NEXT)  {
                          hdmiToggle(HDMI2tvInputId, 2);
                        } else if(action == KeyEvent.KEYCODE_ENVELOPE)	{
                          hdmiToggle(HDMI3tvInputId, 3);
                        }
                        break;
                    default:
                        break;
                  }
          }
        };

    /**
     * Returns false for a null info or an empty id. Identical ids match. Otherwise both ids must
     * split into exactly three parts on "/" and share the first two. For example, "a/b/c" and
     * "a/b/d" match, while "a/b" and "a/c" do not.
     */
    private boolean compareInputId(String currentInputId, TvInputInfo info) {
        Log.d(TAG, "compareInputId currentInputId " + currentInputId + " info " +info );
        if (info ==null) {
            Log.d(TAG, "compareInputId info null");
            return false;
        }
        String infoInputId = info.getId();
        if (TextUtils.isEmpty(currentInputId) || TextUtils.isEmpty(infoInputId)) {
            Log.d(TAG, "inputId empty");
            return false;
        }
        Log.d(TAG, "============compareInputId infoInputId:"+infoInputId+"     inputId:"+currentInputId);
        if (TextUtils.equals(currentInputId, infoInputId)) {
            return true;
        }

        // three-part input ids also match when their first two parts are equal
        String[] inputIdArr = currentInputId.split("/");
        String[] infoInputIdArr = infoInputId.split("/");
        if (inputIdArr.length != INPUT_ID_LENGTH || infoInputIdArr.length != INPUT_ID_LENGTH) {
            return false;
        }
        Log.d(TAG, "============compareInputId inputIdArr[0] :"+inputIdArr[0]+"     infoInputIdArr[0]::"+infoInputIdArr[0]+"     inputIdArr[1]: "+inputIdArr[1]+"  infoInputIdArr[1]:"+infoInputIdArr[1]);
        if (inputIdArr[0].equals(infoInputIdArr[0])
                && inputIdArr[1].equals(infoInputIdArr[1])) {
            return true;
        }

        return false;
    }
    /**
     * The channel lookup and the device id read only feed the log. isChannelBlocked is never
     * changed, and the method always returns true.
     */
    private boolean initChannelWhenChannelReady() {
         boolean isChannelBlocked = false;
        long id = Settings.System.getLong(getContentResolver(), "tv_dtv_channel_index", -1);
        Settings.System.getInt(getContentResolver(), "tv_current_device_id", 0);
        if (id != -1) {
            Uri channelUri = TvContract.buildChannelUri(id);
            ChannelInfo channelInfo = mTvDataBaseManager.getChannelInfo(channelUri);
            Log.d(TAG,"initChannelWhenChannelReady isChannelBlocked =    "+channelUri+"  "+channelInfo);
        }
         Log.d(TAG, "initChannelWhenChannelReady isChannelBlocked = " + isChannelBlocked);
         return true;
    }

        /**
         * The on-screen label is shown even when current_inputid is null, since the HDMI ids are
         * filled only by tuneTvView. Tune and observer errors are swallowed, and the label still
         * shows. The observer is registered once, on the first tune; onDestroy unregisters it.
         */
        private void hdmiToggle(String current_inputid, int hdmi_index) {
        hdmi_info.setVisibility(View.VISIBLE);
        // Dropping the pending hide and re-posting it below keeps the label visible for a full 3 s
        // after each press.
        mTvHandler.removeMessages(UPDATE_INFO_HDMI_VIEW);
        Log.d(TAG, "===========hdmiToggle:"+current_inputid+"   index:"+hdmi_index);
        if(hdmi_index==1){
            Log.d(TAG, "===========hdmiToggle   HDMI1:"+"   index:"+hdmi_index);
            hdmi_info.setText("HDMI1");
        } else if (hdmi_index == 2) {
            Log.d(TAG, "===========hdmiToggle   HDMI2:"+"   index:"+hdmi_index);
            hdmi_info.setText("HDMI2");
        } else if (hdmi_index == 3) {
            Log.d(TAG, "===========hdmiToggle   HDMI3:"+"   index:"+hdmi_index);
            hdmi_info.setText("HDMI3");
        }
        mTvHandler.sendEmptyMessageDelayed(UPDATE_INFO_HDMI_VIEW,3000);

        // Unlike tuneTvView, the tune is tried even when the built URI is null. Any exception it
        // throws is caught below.
        mChannelUri = TvContract.buildChannelUriForPassthroughInput(current_inputid);
        Log.d(TAG, "===========current_inputid:"+current_inputid+"   mChannelUri:"+mChannelUri);
        try {
            tvView.tune(current_inputid,mChannelUri);
            if (mChannelObserver == null) {
                mChannelObserver = new ChannelObserver();
                getContentResolver().registerContentObserver(TvContract.Channels.CONTENT_URI, true, mChannelObserver);
            }
        } catch (Exception e) {
        }
    }
    /**
     * Runs only on T963 paths: onResume, the source change broadcast, input added and the
     * connection retry. Those are the only paths where mTvInputManager is set.
     */
    private void tuneTvView() {
        String current_inputid = null;
        List<TvInputInfo> inputs = mTvInputManager.getTvInputList();
        for(int i=0;i<inputs.size();i++) {
            // Only HDMI inputs are considered. When several HDMI inputs are enabled, the last one
            // in list order becomes current_inputid.
            if(inputs.get(i).getType()==TvInputInfo.TYPE_HDMI) {
                boolean isinput = isInputEnabled(inputs.get(i));
                if(isinput) {
                    current_inputid = inputs.get(i).getId();
                }
                // Ids are matched by substring and only overwritten, so an id from an earlier scan
                // remains when that input is missing from a later list.
                if (inputs.get(i).getId().contains("Hdmi1")) {
                    HDMI1tvInputId = inputs.get(i).getId();
                } else if (inputs.get(i).getId().contains("Hdmi2")) {
                    HDMI2tvInputId = inputs.get(i).getId();
                } else if (inputs.get(i).getId().contains("Hdmi3")) {
                    HDMI3tvInputId = inputs.get(i).getId();
                }
                Log.d(TAG, "======tuneTvView==========" + isinput+ "   " + inputs.get(i).toString() + "     Type: " + inputs.get(i).getType());
            }
        }
        // If no HDMI input is enabled, current_inputid stays null. The tune is skipped only when
        // the built URI is null. mTvInputId keeps the id for the connection-failure retry.
        mTvInputId = current_inputid;
        mChannelUri = TvContract.buildChannelUriForPassthroughInput(current_inputid);
        try {
            Log.d(TAG, "===========current_inputid:"+current_inputid+"   mChannelUri:"+mChannelUri);
             if(mChannelUri!=null) {
                tvView.tune(current_inputid,mChannelUri);
                if (mChannelObserver == null) {
                    mChannelObserver = new ChannelObserver();
                    getContentResolver().registerContentObserver(TvContract.Channels.CONTENT_URI, true, mChannelObserver);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Registered once in onCreate and removed in onDestroy, so it also fires while the activity is
     * stopped.
     */
    private final class TvInputChangeCallback extends TvInputManager.TvInputCallback {
        @Override
        public void onInputAdded(String inputId) {
            // current_inputid and this URI only feed the log. tuneTvView rescans all inputs and
            // replaces mChannelUri.
            String current_inputid = DroidLogicTvUtils.getCurrentInputId(getApplicationContext());
            mChannelUri = TvContract.buildChannelUriForPassthroughInput(inputId);
            Log.d(TAG, "==== onInputAdded, inputId=" + inputId
            + " curent inputid=" + current_inputid + "curent mChannelUri"+mChannelUri);
            tuneTvView();
         }
        @Override
          public void onInputRemoved(String inputId) {
            Log.d(TAG, "==== onInputRemoved, inputId=" + inputId + " curent inputid=" + mTvInputId + ",this:" + this);
            // Clearing mTvInputId makes a pending connection-failure retry return without
            // rescanning. The next scan sets it again.
            if (TextUtils.equals(inputId, mTvInputId)) {
                Log.d(TAG, "==== current input device removed");
                mTvInputId = null;
           }
          }
    }

    /**
     * Only onConnectionFailed acts. The other callbacks just log.
     */
    public class TvViewInputCallback extends TvView.TvInputCallback {
        @Override
        public void onVideoAvailable(String inputId) {
            Settings.System.getInt(getContentResolver(), "tv_current_device_id", 0);
            Log.d(TAG, "====onVideoAvailable==inputId =" + inputId);
        }
        @Override
        public void onConnectionFailed(final String inputId) {
			Log.d(TAG, "====onConnectionFailed==inputId =" + inputId);
			mTvHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The retry waits 200 ms on the main thread's handler. It rescans only while
                // mTvInputId is non-empty, and tuneTvView then runs on the main thread.
                if (TextUtils.isEmpty(mTvInputId)) return;
                Log.d(TAG, "====onConnectionFailed==inputId =" + mTvInputId+"  "+mChannelUri);
                tuneTvView();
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
            Log.d(TAG, "onTrackSelected inputId = " + inputId + ", type = " + type+ ", trackId = " + trackId);
        }
    }

    /**
     * Its Handler is built on the main thread, so onChange runs there. It only logs the changed
     * URI.
     */
    private final class ChannelObserver extends ContentObserver {
        public ChannelObserver() {
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
                Log.d(TAG,"detect channel changed ="+uri);
      }
   }
}
