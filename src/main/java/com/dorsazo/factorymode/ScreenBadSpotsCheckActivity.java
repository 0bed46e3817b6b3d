/*
 * Full-screen panel test that shows one of nine test images, factory_test0 to factory_test8, or a
 * solid colour. Arrow and channel keys step through the images with wrap-around, and digit keys
 * jump straight to an image. Holding power in factory key mode shows red until the release
 * restores the current image. updateBgColor packs a colour request into a Message so that
 * mTvHandler applies it on its looper thread, and index is the state shared by the keys, the
 * handler and the power-key release.
 */
package com.dorsazo.factorymode;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.dorsazo.factorymode.serial_service.command.VolumeUtil;
import com.dorsazo.factorymode.utils.SystemProperties;

public class ScreenBadSpotsCheckActivity extends BaseActivity {
    private FrameLayout frameLayout;
    /**
     * Position of the current image in the arrow-key cycle, kept in 0..8.
     */
    private int index = 0;
    private static final int UPDATE_VIEW = 1;
    private VolumeUtil volumeUtil = null;
    /**
     * Created at field initialisation, so it binds to the main looper of the activity.
     */
    Handler mTvHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == UPDATE_VIEW) {
                Bundle bundle = msg.getData();
                boolean isopen = bundle.getBoolean("ISOPEN");
                // -1 is the default when a key is absent; updateBgColor always sets all three, so
                // -1 only arrives when a caller passes it.
                int r = bundle.getInt("R", -1);
                int g = bundle.getInt("G", -1);
                int b = bundle.getInt("B", -1);
                Log.d("SDX", "isopen:"+isopen + "  r:"+r+"  g:"+g +"  b:"+b);
                if (frameLayout != null) {
                    if (isopen) {
                        // Any channel at -1 falls back to white; for example, (255, -1, 0) shows
                        // white, not a colour.
                        if (r != -1 && g != -1 && b != -1) {
                            frameLayout.setBackgroundColor(Color.rgb(r, g, b));
                        } else {
                            frameLayout.setBackgroundResource(R.color.white);
                        }
                    } else {
                        // Closing the colour mode restores the image at index rather than image 0.
                        switch_factory_IMG(index);
                    }
                }

            }
        }
    };

    /**
     * Any i outside 0..8 matches no case and leaves the background unchanged.
     */
    private void switch_factory_IMG(int i){
        Log.e("SDX","============switch_factory_IMG : "+i);
        switch (i){
            case 0:
                frameLayout.setBackgroundResource(R.drawable.factory_test0);
                break;
            case 1:
                frameLayout.setBackgroundResource(R.drawable.factory_test1);
                break;
            case 2:
                frameLayout.setBackgroundResource(R.drawable.factory_test2);
                break;
            case 3:
                frameLayout.setBackgroundResource(R.drawable.factory_test3);
                break;
            case 4:
                frameLayout.setBackgroundResource(R.drawable.factory_test4);
                break;
            case 5:
                frameLayout.setBackgroundResource(R.drawable.factory_test5);
                break;
            case 6:
                frameLayout.setBackgroundResource(R.drawable.factory_test6);
                break;
            case 7:
                frameLayout.setBackgroundResource(R.drawable.factory_test7);
                break;
            case 8:
                frameLayout.setBackgroundResource(R.drawable.factory_test8);
                break;
        }
    }

    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {
        // Goes through the handler so the view is only touched on mTvHandler's thread, whichever
        // thread calls this.
        Message msg = mTvHandler.obtainMessage();
        msg.what = UPDATE_VIEW;
        Bundle bundle = new Bundle();
        bundle.putBoolean("ISOPEN", isopen);
        bundle.putInt("R", r);
        bundle.putInt("G", g);
        bundle.putInt("B", b);
        msg.setData(bundle);
        mTvHandler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bad_spots_check);
        initView();
    }

    @Override
    public String OnActivityAction(int type) {
        Log.d("SDX", "======OnActivityAction======" + type);
        // Action type 26 closes the screen; every other type is only logged.
        if(type == 26){
            finish();
        }
        return "";
    }


    public void initView() {
        frameLayout = findViewById(R.id.cotent);
        // Starts on image 0 to match the initial index.
        frameLayout.setBackgroundResource(R.drawable.factory_test0);
        volumeUtil = new VolumeUtil(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("SDX", "==================="+keyCode);
        // KEYCODE_BUTTON_7 and key code 2004 close the screen before the switch below.
        if(event.getKeyCode()== KeyEvent.KEYCODE_BUTTON_7|| event.getKeyCode() == 2004) {
            finish();
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:

                // Steps back with wrap-around: from 0 it goes to 8, and from 3 to 2.
                if (index > 0 ){
                    index -=1;
                }else if (index == 0){
                    index = 8;
                }
                switch_factory_IMG(index);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Steps forward with wrap-around: from 8 it goes to 0, and from 5 to 6.
                if (index < 8 ) {
                   index+=1;
                }else if (index == 8){
                    index = 0;
                }
                switch_factory_IMG(index);
                break;

            // Digit keys change the image but not index, so after pressing 7 with index at 2, a
            // right arrow shows image 3, not 8.
            case KeyEvent.KEYCODE_0:
                frameLayout.setBackgroundResource(R.drawable.factory_test0);
                break;
            case KeyEvent.KEYCODE_1:
                frameLayout.setBackgroundResource(R.drawable.factory_test1);
                break;
            case KeyEvent.KEYCODE_2:
                frameLayout.setBackgroundResource(R.drawable.factory_test2);
                break;
            case KeyEvent.KEYCODE_3:
                frameLayout.setBackgroundResource(R.drawable.factory_test3);
                break;
            case KeyEvent.KEYCODE_4:
                frameLayout.setBackgroundResource(R.drawable.factory_test4);
                break;
            case KeyEvent.KEYCODE_5:
                frameLayout.setBackgroundResource(R.drawable.factory_test5);
                break;
            case KeyEvent.KEYCODE_6:
                frameLayout.setBackgroundResource(R.drawable.factory_test6);
                break;
            case KeyEvent.KEYCODE_7:
                frameLayout.setBackgroundResource(R.drawable.factory_test7);
                break;
            case KeyEvent.KEYCODE_8:
                frameLayout.setBackgroundResource(R.drawable.factory_test8);
                break;


            // Consumed here so the power key never reaches super.onKeyDown; App.setfactory_keyTest
            // is called with 0 on every press and repeat.
            case KeyEvent.KEYCODE_POWER:
                App.setfactory_keyTest((byte) 0);
                // A held power key turns the screen red in factory key mode
                if(event.getRepeatCount()>0){
                    // Read on each repeat, so a change to the property takes effect on the next
                    // held press.
                    boolean f_mode = SystemProperties.getBoolean("persist.sys.factory_keymode", false);
                    if(f_mode) {
                      frameLayout.setBackgroundResource(R.color.red);
                    }
                }

                return true;

            // finish is called, but the event still falls through to super.onKeyDown.
            case KeyEvent.KEYCODE_DEL:
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            // Releasing power returns to the image at index, replacing any red background left by
            // the hold.
            case KeyEvent.KEYCODE_POWER:
                switch_factory_IMG(index);
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
