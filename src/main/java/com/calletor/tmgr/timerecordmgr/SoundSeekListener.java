/*
 * Sound slider of the settings dialog. While dragging, each position goes only to
 * tempSoundProgress. On release, the slider's position becomes soundStrength in stream steps and,
 * when the app owns the volume, is applied to the music stream.
 */
package com.calletor.tmgr.timerecordmgr;

import android.media.AudioManager;
import android.widget.SeekBar;

class SoundSeekListener implements SeekBar.OnSeekBarChangeListener {

    //===>> Value Fields.
    final SettingsClickListener settings;

    //===>> Constructors.
    SoundSeekListener(SettingsClickListener settings) {
        this.settings = settings;
    }

    //===>> Interface Methods.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        settings.activity.tempSoundProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        settings.activity.soundStrength = seekBar.getProgress();

        // FLAG_PLAY_SOUND plays the system volume tone, so the new level can be heard.
        if (!settings.activity.useSystemVolume)
            settings.activity.setStreamVolumeSafely(AudioManager.STREAM_MUSIC, settings.activity.soundStrength,
                    AudioManager.FLAG_PLAY_SOUND);
    }
}

/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
