/*
 * Abstract base for the factory-test screens. onResume registers the activity with SerialService
 * for color updates and action requests, which are forwarded to the subclass methods updateBgColor
 * and OnActivityAction. onPause sets both callbacks back to null. Remote key presses are recorded
 * through App.setIR_code, and some of them open test screens, start a factory reset or are
 * consumed. A Handler blinks an optional info TextView with status text built by getPinfo, and
 * also carries the delayed power-off message sent after a reset.
 */
package com.dorsazo.factorymode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ashy.earl.magicshell.clientapi.SettingsModule;
import ashy.earl.magicshell.clientapi.SystemPropertiesModule;

import com.dorsazo.factorymode.serial_service.SerialService;
import com.dorsazo.factorymode.utils.SystemProperties;
import com.dorsazo.factorymode.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseActivity extends Activity {
    private final static String TAG="";
    /**
     * Handler codes: MSG_start shows the info view, MSG_end hides it, and MSG_OOB powers the
     * device off.
     */
    private final int MSG_start = 17;
    private final int MSG_end = 18;
    private final int MSG_OOB = 19;
    private TextView info;
    /**
     * Shared by getPinfo and the handler, and both clear it before use; each use runs on the main
     * thread.
     */
    private StringBuffer infoBuffer = new StringBuffer();
    private boolean isShow = false;
    private View v = null;

    /**
     * Date pattern used only by getDeviceTime; HH gives a 24-hour clock.
     */
    private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm:ss");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"BaseActivity onResume");
        // New wrappers are installed on every resume and replace whatever the previously resumed
        // activity registered.
        SerialService.setColorListener(new SerialService.ColorListener() {
            @Override
            public void updateColor(boolean isopen, int r ,int g,int b ){
                updateBgColor(isopen, r, g, b);
            }
        });

        SerialService.setActivityAction(new SerialService.ActivityAction() {
            @Override
            public String OnAction(int type) {
                return OnActivityAction(type);
            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"BaseActivity onPause");
        // Clearing both callbacks here stops the service from calling into an activity that is no
        // longer in the foreground.
        SerialService.setColorListener(null);
        SerialService.setActivityAction(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"BaseActivity onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending show/hide messages so the cycle does not continue after destruction.
        if (handler != null) {
            handler.removeMessages(MSG_end);
            handler.removeMessages(MSG_start);
            handler.removeCallbacksAndMessages(MSG_end);
            handler.removeCallbacksAndMessages(MSG_start);
        }

        if (info!= null){
            info = null;
        }
    }

    public void setView(View v){
        this.v = v;
    }
    private void setShowStatus(boolean isShow)
    {
        this.isShow = isShow;
    }

    /**
     * Cancels any pending cycle and, for a non-null view, starts a new one after 1 s. Passing null
     * stops the blinking, because the handler then returns early without re-queueing.
     */
    public void setInfoView(TextView view){
        handler.removeMessages(MSG_end);
        handler.removeMessages(MSG_start);
        info = view;
        if(null != view)
            handler.sendEmptyMessageDelayed(MSG_start,1000);
    }



    /**
     * Alternates every 3 s: MSG_start fills and shows the view and queues MSG_end, and MSG_end
     * hides it and queues MSG_start. Pending start and end messages are removed first, so only one
     * cycle runs even after repeated setInfoView calls.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            infoBuffer.setLength(0);
            // MSG_OOB runs "reboot -p" as a shell command and then resets persist.sys.debug; an
            // IOException from exec is only printed.
            if (MSG_OOB == msg.what) {
                try {
                    Runtime.getRuntime().exec("reboot -p");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                SystemProperties.set("persist.sys.debug","0");
            }

            // Without a view the cycle stops here, since nothing is re-queued.
            if (info == null)
                return;
            handler.removeMessages(MSG_end);
            handler.removeMessages(MSG_start);
            if (MSG_start == msg.what) {
                info.setVisibility(View.VISIBLE);
                info.setText(getPinfo());
                handler.sendEmptyMessageDelayed(MSG_end, 3000);
            } else if (MSG_end == msg.what) {
                info.setText("---");
                info.setVisibility(View.GONE);
                handler.sendEmptyMessageDelayed(MSG_start, 3000);
            }
        }
    };
    /**
     * Keys that return true are consumed. The others store a code, or an empty array, in App and
     * still reach the default handling. For example, KEYCODE_EQUALS stores {0x06, 0x14} and opens
     * AgingActivity, while KEYCODE_INFO stores the same code without opening anything.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG,"====BaseActivity onKeyDown======"+keyCode);
        if(keyCode == KeyEvent.KEYCODE_EQUALS) {
            App.setIR_code(new byte[]{0x06,0x14});
            startActivity(AgingActivity.class);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_CAPTIONS){
            App.setIR_code(new byte[]{0x06,0x2E});
            doMasterClear_Reboot();
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            App.setIR_code(new byte[]{0x08, 0x08});
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            {
                startActivity(UsbCheckActivity.class);
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_GUIDE) {{
            startActivity(ScreenBadSpotsCheckActivity.class);
            return true;
        }}
        else if (keyCode == 2006) {
            App.setIR_code(new byte[]{0x08, 0x47});
            startActivity(ScreenBadSpotsCheckActivity.class);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_9) {
            // Only shows a toast; IR_code is left unchanged and the key still reaches super.
            Toast.makeText(this, "\u9762\u677f\u6309\u952e\u6d4b\u8bd5", Toast.LENGTH_LONG).show();
        }
        else if(keyCode == KeyEvent.KEYCODE_AT) {
            App.setIR_code(new byte[]{0x06,0x1D});
            startActivity(WifiPressureActivity.class);
            return true;
        }
        else if (keyCode == KeyEvent.KEYCODE_POWER) {
            // Besides clearing IR_code, the power key marks the key test with 0 before normal
            // power handling.
            App.setIR_code(new byte[]{});
            App.setfactory_keyTest((byte) 0x00);
        }
        else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            App.setIR_code(new byte[]{});
        }
        else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            App.setIR_code(new byte []{});
        }
        else if (keyCode == 2004) {
            App.setIR_code(new byte []{0x08,0x48});
        }
        else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            App.setIR_code(new byte []{0x08,0x09});
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            App.setIR_code(new byte []{});
        }
        else if(keyCode == KeyEvent.KEYCODE_INFO){
            App.setIR_code(new byte []{0x06,0x14});
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK) {
            App.setIR_code(new byte []{});
        }
        else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            App.setIR_code(new byte[]{0x00, 0x0B});
        }
        else if (keyCode == KeyEvent.KEYCODE_DEL) {
            App.setIR_code(new byte[]{});
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Opens an activity of this app by its class, with no extras.
     */
    public  void startActivity(Class<?> cls) {
        Intent intent = new Intent(BaseActivity.this,cls);
        startActivity(intent);
    }

    /**
     * Builds a six-line status text from App's version, Wi-Fi MAC, storage status, MAC status with
     * serial text, and the current time. Hi3751V351 devices always get it. Other devices get it
     * only when persist.sys.factory_serialport is true; otherwise the result is the empty string.
     */
    public String getPinfo(){
        String info = "";
        infoBuffer.setLength(0);
        boolean isHi3751V351= App.isHi3751V351Device();

        if(isHi3751V351){
            info = infoBuffer.append("").append("\n")
                    .append("").append(App.getSystemVersion()).append("\n")
                    .append("WIFI-MAC: ").append(App.getWifiMac()).append("\n")
                    .append("").append(App.getTF_UsbStatus()).append("\n")
                    .append("MID: ").append(""+App.getMacStatus()+" & "+App.getSN_Text()).append("\n")
                    .append("").append(getDeviceTime()).toString();
        }else{
            boolean isSerialEnable = SystemProperties.getBoolean("persist.sys.factory_serialport", false);
            if (isSerialEnable){
                info = infoBuffer.append("").append("\n")
                        .append("").append(App.getSystemVersion()).append("\n")
                        .append("WIFI-MAC: ").append(App.getWifiMac()).append("\n")
                        .append("").append(App.getTF_UsbStatus()).append("\n")
                        .append("MID: ").append(""+App.getMacStatus()+" & "+App.getSN_Text()).append("\n")
                        .append("").append(getDeviceTime()).toString();
            }
        }
        return info;
    }

    public String getDeviceTime() {
        Date date = new Date(System.currentTimeMillis());
        String time = simpleDateFormat.format(date);
        return time;
    }

    /**
     * Receives SerialService color requests while this activity is resumed; isOpen and the r, g, b
     * values arrive unchanged.
     */
    abstract public  void updateBgColor(boolean isOpen, int r , int g ,int b );

    /**
     * Answers SerialService action requests while this activity is resumed; the returned string
     * goes back to the service.
     */
    abstract public String OnActivityAction(int type);

    /**
     * Clears user data of three companion apps, then turns factory mode off through both
     * SystemProperties and SystemPropertiesModule, and stores an input-source setting. If the
     * property then reads back false, it shows a toast and queues MSG_OOB, which powers the device
     * off 2 s later. If the property still reads true, nothing more happens.
     */
    public void doMasterClear_Reboot() {
        Utils.clearAppUserData("com.dorsazo.launch");
        Utils.clearAppUserData("com.dorsazo.server");
        Utils.clearAppUserData("com.dorsazo.player");

        App.isHi3751V351Device();

        SystemProperties.set("persist.sys.factorymode","false");
        SystemPropertiesModule.get().set("persist.sys.factorymode", "false");
        SettingsModule.get().put(1, "setting_input_source", "SHOWTOP");

        if (!SystemProperties.getBoolean("persist.sys.factorymode",false)) {
            Toast.makeText(this, "\u590d\u4f4d\u6210\u529f\u5566\uff01", Toast.LENGTH_LONG).show();
            SystemProperties.set("persist.sys.factorymode","false");
            handler.sendEmptyMessageDelayed(MSG_OOB, 2000);
        }
    }

}
