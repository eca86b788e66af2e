package com.zalvora.fastcamera;

import android.media.AudioManager;
import android.media.MediaPlayer;

class VolumeRestoreListener implements MediaPlayer.OnCompletionListener {
    private final AudioManager audioManager;

    VolumeRestoreListener(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stream 3 is STREAM_MUSIC. Its volume is set back to the level saved in
        // orientationDegrees before the sound played.
        this.audioManager.setStreamVolume(3, CameraCommon.orientationDegrees, 8);
    }
}
