/*
 * Wraps the AudioManager from one Context to read and set the media, voice-call, system and alarm
 * stream volumes, mute streams and switch speakerphone routing. Only setMediaVolume also hands its
 * value to App.setCurVolume. Both mute paths and all setters act at once through AudioManager, and
 * nothing else is stored apart from the manager reference.
 */
package com.dorsazo.factorymode.serial_service.command;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.dorsazo.factorymode.App;

public class VolumeUtil {
    private AudioManager mAudioManager;
    /**
     * Equal to 4096, combined with FLAG_SHOW_UI and FLAG_PLAY_SOUND in the mute call below.
     */
    public static final int FLAG_FROM_KEY = 1 << 12;
    
    /**
     * The AudioManager is fetched once here, and every method uses it with no null check.
     */
    public VolumeUtil(Context context){
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }
    public int getMediaMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }
    public int getMediaVolume(){
        Log.d("SDX","========getMediaVolume=======:"+mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }
    
    public int getCallMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
    }
    public int getCallVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }
    
    public int getSystemMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
    }
    public int getSystemVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
    }
    
    public int getAlermMaxVolume(){
        return mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }
    public int getAlermVolume(){
        return mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
    }
    
    /**
     * App.setCurVolume receives the requested value and not one read back from AudioManager. The
     * volume UI is shown and a sound is played.
     */
    public void setMediaVolume(int value){
        Log.d("SDX","========setMediaVolume=======:"+value);
        int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 
                value,flags);
        App.setCurVolume(value);
    }
    public void setCallVolume(int value){
        int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                value,flags);
    }
    public void setAlermVolume(int value){
        int flags = AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND;
        mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, 
                value,flags);
    }
    
    public void setStreamMute(int streamType, boolean state) {
        Log.d("SDX","========setStreamMute=======:"+state);
        mAudioManager.setStreamMute(streamType,state);
    }

    public void setSpeakerStatus(boolean on) {
        /* if on == ture then open speaker else close speaker */
        if (on) {
            mAudioManager.setSpeakerphoneOn(true);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        } else {
            // Turning the speaker off first raises the voice-call stream to its maximum with flags
            // 0, so no UI or sound appears. It then switches to communication mode, disables the
            // speakerphone and routes to the earpiece.
            int maxVol = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 
                    maxVol, 0);
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setRouting(AudioManager.MODE_NORMAL, 
                    AudioManager.ROUTE_EARPIECE, 
                    AudioManager.ROUTE_ALL);
        }
    }

    /**
     * ADJUST_MUTE and ADJUST_UNMUTE are applied to the music stream
     * through the suggested-stream path. Exceptions are logged and not rethrown.
     */
    public void setStreamMute(boolean isMute) {
        // FLAG_FROM_KEY is OR-ed into the UI and sound flags, so the call carries all three flags.
        final int flags =FLAG_FROM_KEY |AudioManager.FLAG_SHOW_UI |AudioManager.FLAG_PLAY_SOUND;
        try {
            if (isMute) {
                mAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_MUTE,
                        AudioManager.STREAM_MUSIC, flags);
                Log.e("SDX", "KEYCODE_VOLUME_MUTE Mute");
            }else {
                mAudioManager.adjustSuggestedStreamVolume(AudioManager.ADJUST_UNMUTE,
                        AudioManager.STREAM_MUSIC, flags);
                Log.e("SDX", "KEYCODE_VOLUME_MUTE UNMute");
            }

        } catch (Exception e) {
            Log.e("SDX", "Error dispatching mute in dispatchTvAudioEvent.",
                    e);
        }
    }

}
