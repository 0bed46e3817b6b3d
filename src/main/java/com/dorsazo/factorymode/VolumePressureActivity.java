/*
 * Stress-tests the music volume by sweeping it up and down between 0 and the stream maximum while
 * a looped test track plays. init records the starting music volume in the "pressuretest"
 * preferences and hands a VolumeDetectionTime callback to the TimeAndThreadUtil timer. The start
 * button runs that timer, and each tick moves the volume one step on the UI thread. onStop stops
 * the timer, restores the recorded volume and frees the player; onStart plays the track again and
 * resumes the sweep if it was started.
 */
package com.dorsazo.factorymode;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorsazo.factorymode.utils.TimeAndThreadUtil;

import java.io.IOException;

public class VolumePressureActivity extends BaseActivity implements View.OnClickListener {

    private AudioManager mAudioManager;
    private TextView info,volumeValue;
    private SeekBar volumeSeekbar;
    private SharedPreferences mSharedPreferences;
    private TimeAndThreadUtil mTimeAndThreadUtil;
    private MediaPlayer mMediaPlayer;

    /**
     * Level currently applied to STREAM_MUSIC, starting from the value read in init; it is kept
     * across stop and start, so a resumed sweep continues from it.
     */
    private int currentDeviceVolume = 0;
    private int maxDeviceVolume = 0;
    /**
     * Sweep direction: true raises the volume and false lowers it; volumeControl flips it at 0 and
     * at maxDeviceVolume.
     */
    private boolean isAddVolumeValue = true;
    private boolean isSweeping = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volume_pressure);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the system stream to a fixed level with flags 0, so no volume panel appears; the
        // sweep itself changes only the music stream.
        mAudioManager.setStreamVolume( AudioManager.STREAM_SYSTEM,6,0);
        init();
    }
    @Override
    protected void onStart() {
        super.onStart();
        getAudioPlay();
        // A sweep that onStop stopped goes on when the screen is back.
        if (isSweeping) {
            mTimeAndThreadUtil.startTime(500);
        }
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
        if(mTimeAndThreadUtil != null){
            mTimeAndThreadUtil.stopTime();
        }
    }
    @Override
    public void updateBgColor(boolean isopen, int r, int g, int b) {

    }

    /**
     * 初始化信息
     */
    private void init() {
        mSharedPreferences = getSharedPreferences("pressuretest",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        if(mAudioManager == null){
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        if(mAudioManager != null) {
            currentDeviceVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxDeviceVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            Log.d("lk", "[VolumePressureActivity] [init] maxDeviceVolume:" + maxDeviceVolume);
        }
        // The music volume from before any sweep is saved so that release can put it back on every
        // stop.
        edit.putInt("volume",currentDeviceVolume);
        edit.apply();
        mTimeAndThreadUtil = TimeAndThreadUtil.getInstance();
        volumeSeekbar = this.findViewById(R.id.volume_seekbar);
        volumeValue = this.findViewById(R.id.volume_value);
        Button volume_infinite_number_detection = this.findViewById(R.id.volume_infinite_number_detection);
        volume_infinite_number_detection.setOnClickListener(this);
        Button volume_close_and_exit = this.findViewById(R.id.volume_close_and_exit);
        volume_close_and_exit.setOnClickListener(this);
        isAddVolumeValue = true;
        volumeSeekbar.setProgress(currentDeviceVolume);
        volumeValue.setText(String.format("%s",currentDeviceVolume));
        // Each timer tick calls VolumeDetectionTime.dealDetection, which posts volumeControl to
        // the UI thread.
        mTimeAndThreadUtil.setDealImpl(new VolumeDetectionTime(),null); //设置定时器实现
        volume_infinite_number_detection.requestFocus();
    }

    @Override
    public void onClick(View v) {
        // The timer is stopped on every click, so the start button always restarts it from a
        // stopped state and the exit button leaves it stopped.
        mTimeAndThreadUtil.stopTime(); //停止定时器
        switch (v.getId()){
            case R.id.volume_infinite_number_detection: //开始检测
                mTimeAndThreadUtil.startTime(500);
                isSweeping = true;
                break;
            case R.id.volume_close_and_exit://结束页面
                finish();
                break;
        }
    }

    @Override
    public String OnActivityAction(int keyCode) {
        return "";
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_DEL){
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timer is halted before release restores the saved volume and frees the player.
        mTimeAndThreadUtil.stopTime();
        release();
    }
    private void release() {
        // Restores STREAM_MUSIC to the level init saved; the default 0 applies only if that key is
        // absent.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mSharedPreferences.getInt("volume",0),0);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
    /**
     * Reuses the existing player or creates one, then plays test_music.mp3 from assets in a loop.
     * The asset's descriptor is closed afterwards. An IOException while opening or preparing is
     * only printed.
     */
    private void getAudioPlay() {
        // release in onStop sets the player to null, so each onStart normally builds a new one
        // here.
        if (mMediaPlayer == null){
            mMediaPlayer = new MediaPlayer();
        }
        try (AssetFileDescriptor afd = getAssets().openFd("test_music.mp3")) {
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            mMediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
    }

    /**
     * 音量值得加减控制
     */
    private void volumeControl(){

        // Moves one step per call and turns back at the ends: starting at 14 with a maximum of 15,
        // three calls give 15, 15, 14, because the call that finds a bound only flips the
        // direction and keeps the value.
        if(isAddVolumeValue){
            if(currentDeviceVolume >= maxDeviceVolume){
                isAddVolumeValue = false;
            }else{
                currentDeviceVolume++;
            }
        }else{
            if(currentDeviceVolume <= 0){
                isAddVolumeValue = true;
            }else{
                currentDeviceVolume--;
            }
        }
        volumeSeekbar.setProgress(currentDeviceVolume);
        volumeValue.setText(String.format("%s", currentDeviceVolume));
        // Flags 0 change the music stream without showing the system volume panel.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentDeviceVolume,0);
    }
    class VolumeDetectionTime implements TimeAndThreadUtil.TimeDealDetectionImpl {

        @Override
        public void dealDetection() {
            // volumeControl changes the SeekBar and TextView, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    volumeControl();
                }
            });
        }
    }
}
