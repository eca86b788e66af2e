package com.zalvora.fastcamera;

import android.media.AudioManager;
import android.media.MediaPlayer;

class VolumeRestoreListener implements MediaPlayer.OnCompletionListener {
    private final AudioManager audioManager;

    VolumeRestoreListener(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The music stream's volume is set back to the level saved in savedVolume before
        // the sound played.
        this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, CameraCommon.savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }
}
