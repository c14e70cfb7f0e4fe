/*
 * Vibrator slider of the settings dialog. Dragging only updates tempVibratorProgress. On release,
 * the position becomes vibratorStrength and, on a device with a vibrator, a 100 ms sample at that
 * strength plays once.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.os.Vibrator;
import android.widget.SeekBar;

class VibratorSeekListener implements SeekBar.OnSeekBarChangeListener {

    //===>> Value Fields.
    final SettingsClickListener settings;

    //===>> Constructors.
    VibratorSeekListener(SettingsClickListener settings) {
        this.settings = settings;
    }

    //===>> Interface Methods.
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        settings.activity.tempVibratorProgress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        settings.activity.vibratorStrength = seekBar.getProgress();

        Vibrator vibrator = (Vibrator) settings.activity
                .getSystemService(Activity.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // The pattern input is the strength over the maximum, for example 8 / 10 = 0.8, and
            // repeat -1 plays the pattern once.
            vibrator.vibrate(
                    settings.activity.computeVibrationPattern((float)
                            settings.activity.vibratorStrength / settings.activity.maxVibratorLevel, 100),
                    -1);
        }
    }
}

/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
