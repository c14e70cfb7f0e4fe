/*
 * Flips soundEnable when the sound button is tapped, swapping the button's icon and setting the
 * slider by the same rules as SettingsClickListener. Turning sound on while the app owns the
 * volume applies soundStrength again with an audible tone; turning it off leaves the stream volume
 * as it is.
 */
package com.calletor.tmgr.timerecordmgr;

import android.media.AudioManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

class SoundToggleListener implements View.OnClickListener {
    //===>> Value Fields.
    final SettingsClickListener settings;
    final Button soundButton;
    final SeekBar soundSeekBar;

    //===>> Constructors.
    SoundToggleListener(SettingsClickListener settings, Button soundButton, SeekBar soundSeekBar) {
        this.settings = settings;
        this.soundButton = soundButton;
        this.soundSeekBar = soundSeekBar;
    }

    //===>> Interface Method.
    @Override
    public void onClick(View v) {
        settings.activity.soundEnable =
                !settings.activity.soundEnable;

        if (settings.activity.soundEnable) {
            // setBackground needs API 16, so older versions use setBackgroundDrawable.
            if (settings.activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                soundButton.setBackgroundDrawable(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_enable));
            } else {
                soundButton.setBackground(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_enable));
            }

            // Enabled only when the app owns the volume; dimmed only when the system volume is in
            // charge.
            if (settings.activity.useSystemVolume) {
                soundSeekBar.setEnabled(false);
                soundSeekBar.setAlpha(0.1f);
            } else {
                soundSeekBar.setEnabled(true);
                soundSeekBar.setAlpha(1f);
            }
            // Applies the app's level again with the volume tone, right after sound was turned on.
            if (!settings.activity.useSystemVolume)
                settings.activity.setStreamVolumeSafely(AudioManager.STREAM_MUSIC, settings.activity.soundStrength,
                        AudioManager.FLAG_PLAY_SOUND);
        } else {

            if (settings.activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                soundButton.setBackgroundDrawable(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_disable));
            } else {
                soundButton.setBackground(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_disable));
            }

            // With sound off the slider is always disabled, and it is dimmed only when the system
            // volume is in charge.
            if (settings.activity.useSystemVolume) {
                soundSeekBar.setEnabled(false);
                soundSeekBar.setAlpha(0.1f);
            } else {
                soundSeekBar.setEnabled(false);
                soundSeekBar.setAlpha(1f);
            }
        }
    }
}

/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
