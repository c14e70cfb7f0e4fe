/*
 * Reacts to the use-system-volume check box. Checking it hands the level back: the slider is
 * disabled and dimmed, the help button is shown and the saved music volume is restored. Unchecking
 * it gives the app control: the slider follows soundEnable, the help button is hidden and
 * soundStrength is applied without a tone.
 */
package com.calletor.tmgr.timerecordmgr;

import android.media.AudioManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

class SoundSwitchListener
        implements CompoundButton.OnCheckedChangeListener {
    //===>> Value Fields.
    final SettingsClickListener settings;
    final SeekBar soundSeekBar;
    final Button helpButton;

    //===>> Constructors.
    SoundSwitchListener(SettingsClickListener settings, SeekBar soundSeekBar, Button helpButton) {
        this.settings = settings;
        this.soundSeekBar = soundSeekBar;
        this.helpButton = helpButton;
    }

    //===>> Interface Method.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            settings.activity.useSystemVolume = true;
            soundSeekBar.setEnabled(false);
            soundSeekBar.setAlpha(0.1f);
            helpButton.setVisibility(View.VISIBLE);
            // restoreVolume puts back the level saved before the app's first change, if a change
            // is pending.
            settings.activity.restoreVolume();
        } else {
            settings.activity.useSystemVolume = false;
            // The slider follows whether sound is on, as in SettingsClickListener.
            if (settings.activity.soundEnable) {
                soundSeekBar.setEnabled(true);
            }
            else {
                soundSeekBar.setEnabled(false);
            }
            soundSeekBar.setAlpha(1f);
            helpButton.setVisibility(View.GONE);
            if (!settings.activity.useSystemVolume)
                settings.activity.setStreamVolumeSafely(AudioManager.STREAM_MUSIC, settings.activity.soundStrength, 0);
        }
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
