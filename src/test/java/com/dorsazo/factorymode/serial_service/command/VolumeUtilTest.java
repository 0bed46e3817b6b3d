/*
 * Robolectric tests of VolumeUtil against the shadow AudioManager. Values set through VolumeUtil
 * are checked both through its getters and directly on the call and alarm streams.
 * setSpeakerStatus is checked for the speakerphone flag and the audio mode it leaves behind.
 */
package com.dorsazo.factorymode.serial_service.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolumeUtilTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final AudioManager mAudio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void callAndAlarmVolumes() {
        VolumeUtil volume = new VolumeUtil(mContext);
        volume.setCallVolume(3);
        volume.setAlermVolume(5);
        assertEquals(3, volume.getCallVolume());
        assertEquals(5, volume.getAlermVolume());
        assertEquals(3, mAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(5, mAudio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The maximum volumes come from the AudioManager at assertion time rather than fixed
        // numbers.
        assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), volume.getCallMaxVolume());
        assertEquals(mAudio.getStreamMaxVolume(AudioManager.STREAM_ALARM), volume.getAlermMaxVolume());
    }

    @Test
    public void speakerRouteOffGoesToTheEarpieceAtFullCallVolumeAndBack() {
        VolumeUtil volume = new VolumeUtil(mContext);
        volume.setCallVolume(1);
        // The speakerphone starts on, so switching it off through VolumeUtil has a visible effect.
        mAudio.setSpeakerphoneOn(true);

        volume.setSpeakerStatus(false);
        assertFalse(mAudio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, mAudio.getMode());
        // The call volume was 1 before; switching the speaker off raises it to the stream maximum.
        assertEquals(volume.getCallMaxVolume(), volume.getCallVolume());

        volume.setSpeakerStatus(true);
        assertTrue(mAudio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, mAudio.getMode());
    }
}
