/*
 * Flips vibratorEnable when the vibrator button is tapped. Turning it on shows the enabled icon,
 * enables the slider and plays a 100 ms sample at the current strength; turning it off shows the
 * disabled icon and disables the slider without vibrating.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Activity;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

class VibratorToggleListener implements View.OnClickListener {
    //===>> Value Fields.
    final SettingsClickListener settings;
    final Button vibratorButton;
    final SeekBar vibratorSeekBar;

    //===>> Constructors.
        VibratorToggleListener(SettingsClickListener settings, Button vibratorButton, SeekBar vibratorSeekBar) {
        this.settings = settings;
        this.vibratorButton = vibratorButton;
        this.vibratorSeekBar = vibratorSeekBar;
    }

    //===>> Interface Method.
    @Override
    public void onClick(View v) {
        settings.activity.vibratorEnable =
                !settings.activity.vibratorEnable;

        if (settings.activity.vibratorEnable) {
            // setBackground arrived in API 16, so older versions use setBackgroundDrawable.
            if (settings.activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                vibratorButton.setBackgroundDrawable(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_enable));
            } else {
                vibratorButton.setBackground(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_enable));
            }
            vibratorSeekBar.setEnabled(true);

            // The sample runs only on hardware that reports a vibrator.
            Vibrator vibrator = (Vibrator) settings.activity
                    .getSystemService(Activity.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Same call as in VibratorSeekListener: strength over maxVibratorLevel, 100 ms,
                // and -1 for no repeat; a strength of 0 gives a pattern with no buzz.
                vibrator.vibrate(
                        settings.activity.computeVibrationPattern((float)
                                        settings.activity.vibratorStrength / settings.activity.maxVibratorLevel, 100),
                        -1);
            }
        } else {
            if (settings.activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                vibratorButton.setBackgroundDrawable(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_disable));
            } else {
                vibratorButton.setBackground(settings.activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_disable));
            }
            // The stored strength is kept while disabled, so turning the vibrator on again plays
            // the same level.
            vibratorSeekBar.setEnabled(false);
        }
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
