/*
 * onCreate paints the first colour, records the start time and starts two self-rescheduling
 * handler loops: UPDATE_TIME each second for the elapsed time, and NEXT_COLOR every 5 s for the
 * colour. updateBgColor packs its request into an UPDATE_VIEW message, so view changes run on the
 * handler's thread whichever thread calls it. isSerialColor is shared between the serial path and
 * the stepping path. onDestroy clears every pending message to end both loops.
 */
package com.dorsazo.factorymode;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Burn-in screen: steps the whole screen through solid colours every 5 s and shows the blinking
 * info line and the elapsed aging time. A serial colour replaces the stepping until it is closed.
 */
public class AgingActivity extends BaseActivity {
    private static final int UPDATE_VIEW = 1;
    private static final int NEXT_COLOR = 2;
    private static final int UPDATE_TIME = 3;
    private static final int COLOR_STEP_MS = 5000;
    private static final int[] COLORS = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.BLACK};
    private RelativeLayout main;
    private TextView info;
    private TextView agingTime;
    private int index = 0;
    private boolean isSerialColor = false;
    private long startTime;

    /**
     * The handler is created while the activity is constructed on the main thread, so the
     * no-argument Handler uses the main looper.
     */
    Handler mTvHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_VIEW:
                    Bundle bundle = msg.getData();
                    boolean isopen = bundle.getBoolean("ISOPEN");
                    // -1 marks a missing channel. If any channel is -1 the background falls back
                    // to the white resource. For example, isopen with 255, 0, 0 paints red.
                    int r = bundle.getInt("R", -1);
                    int g = bundle.getInt("G", -1);
                    int b = bundle.getInt("B", -1);
                    Log.d("SDX", "isopen:" + isopen + "  r:" + r + "  g:" + g + "  b:" + b);
                    isSerialColor = isopen;
                    if (isopen) {
                        if (r != -1 && g != -1 && b != -1) {
                            main.setBackgroundColor(Color.rgb(r, g, b));
                        } else {
                            main.setBackgroundResource(R.color.white);
                        }
                    } else {
                        // Closing the serial colour restores the current step colour at once,
                        // without waiting for the next step.
                        main.setBackgroundColor(COLORS[index]);
                    }
                    break;
                case NEXT_COLOR:
                    // The index keeps advancing while a serial colour is shown, so stepping
                    // resumes wherever it has reached. From 4 it wraps to 0, which is white.
                    index = (index + 1) % COLORS.length;
                    if (!isSerialColor) {
                        main.setBackgroundColor(COLORS[index]);
                    }
                    // Rescheduled on every run, so the loop continues until onDestroy removes it.
                    mTvHandler.sendEmptyMessageDelayed(NEXT_COLOR, COLOR_STEP_MS);
                    break;
                case UPDATE_TIME:
                    agingTime.setText("Aging time " + getAgingTime());
                    mTvHandler.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                    break;
            }
        }
    };

    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {
        // obtainMessage takes a pooled Message that is already bound to this handler.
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

    /**
     * 26 closes the screen; 84 returns the elapsed aging time as "H:M:S" for serial 0x7A.
     */
    @Override
    public String OnActivityAction(int type) {
        Log.d("SDX", "======OnActivityAction======" + type);
        if (type == 26) {
            finish();
        } else if (type == 84) {
            return getAgingTime();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aging);
        main = findViewById(R.id.main);
        agingTime = findViewById(R.id.aging_time);
        main.setBackgroundColor(COLORS[index]);
        startTime = SystemClock.elapsedRealtime();
        // Sent at once so 00:00:00 shows without waiting a second.
        mTvHandler.sendEmptyMessage(UPDATE_TIME);
        mTvHandler.sendEmptyMessageDelayed(NEXT_COLOR, COLOR_STEP_MS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        info = findViewById(R.id.info);
        setInfoView(info);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending UPDATE_TIME and NEXT_COLOR messages so no loop touches the views
        // after destruction.
        mTvHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            finish();
        }
        // DEL finishes the screen and still passes the key on to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    private String getAgingTime() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes.
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        // For example, 3725 s gives 01:02:05. Past 99 hours the hour field widens beyond two
        // digits.
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
