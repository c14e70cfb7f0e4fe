/*
 * Opens the settings dialog on each tap of the settings button. A new dialog is built, its check
 * box, sound and vibrator buttons, sliders and colour grid are set from the activity's fields, and
 * listeners are attached that write changes straight back to those fields. Each listener receives
 * this object and reaches the activity through its activity field. Nothing is saved here;
 * MainActivity's savePreferences stores the values at the next pause or destroy.
 */
package com.calletor.tmgr.timerecordmgr;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.SeekBar;

class SettingsClickListener implements View.OnClickListener {
    //===>> Value Fields.
    final MainActivity activity;

    //===>> Constructors.
    SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    //====>> Interface Method.
    @Override
    @SuppressLint("NewApi")
    public void onClick(View v) {
        // A fresh dialog on each click, so the widget state starts from the activity's current
        // values.
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_main_settings);
        dialog.setCancelable(true);

        CheckBox cb_useSystemVolume =
                dialog.findViewById(R.id.cb_use_system_volume);
        Button btn_sound =
                dialog.findViewById(R.id.btn_sound);
        SeekBar sb_sound =
                dialog.findViewById(R.id.sb_sound);
        Button btn_sound_question =
                dialog.findViewById(R.id.btn_sound_question);
        Button btn_vibrator =
                dialog.findViewById(R.id.btn_vibrator);
        SeekBar sb_vibrator =
                dialog.findViewById(R.id.sb_vibrator);
        GridView gv_color_style =
                dialog.findViewById(R.id.gv_color_style);

        // Extra 10dp left padding for the check box
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Converts 10 dp to pixels with rounding: at density 2.0 this is 10 * 2 + 0.5, truncated
        // to 20.
        int dps_10 = (int) (10 * scale + 0.5f);
        cb_useSystemVolume.setPadding(
                cb_useSystemVolume.getPaddingLeft() + dps_10,
                cb_useSystemVolume.getPaddingTop(),
                cb_useSystemVolume.getPaddingRight(),
                cb_useSystemVolume.getPaddingBottom());

        // The help button is shown only while the system volume is in charge.
        if (activity.useSystemVolume) {
            cb_useSystemVolume.setChecked(true);
            btn_sound_question.setVisibility(View.VISIBLE);
        } else {
            cb_useSystemVolume.setChecked(false);
            btn_sound_question.setVisibility(View.GONE);
        }

        // Slider rules: enabled only when sound is on and the app owns the volume, dimmed to 0.1
        // whenever the system volume is in charge, and disabled but not dimmed when sound is off
        // and the app owns the volume. SoundToggleListener and SoundSwitchListener keep the same
        // rules.
        if (activity.soundEnable) {
            if (activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                btn_sound.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_enable));
            } else {
                btn_sound.setBackground(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_enable));
            }
            if (activity.useSystemVolume) {
                sb_sound.setEnabled(false);
                sb_sound.setAlpha(0.1f);
            } else {
                sb_sound.setEnabled(true);
                sb_sound.setAlpha(1f);
            }
        } else {
            if (activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                btn_sound.setBackgroundDrawable(activity.getResources()
                                .getDrawable(R.drawable.selector_item_s_sound_disable));
            } else {
                btn_sound.setBackground(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_sound_disable));
            }
            if (activity.useSystemVolume) {
                sb_sound.setEnabled(false);
                sb_sound.setAlpha(0.1f);
            } else {
                sb_sound.setEnabled(false);
                sb_sound.setAlpha(1f);
            }
        }

        // The slider works in music stream steps. soundStrength is clamped to the range 0 to the
        // maximum and the clamped value kept in the activity, so a later save stores it.
        sb_sound.setMax(activity.maxSoundVolume);
        if (activity.soundStrength > activity.maxSoundVolume)
            activity.soundStrength = activity.maxSoundVolume;
        else if (activity.soundStrength < 0)
            activity.soundStrength = 0;

        sb_sound.setProgress(activity.soundStrength);

        // Unlike the sound slider, the vibrator slider is never dimmed; its enabled state follows
        // vibratorEnable alone.
        if (activity.vibratorEnable) {
            if (activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                btn_vibrator.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_enable));
            } else {
                btn_vibrator.setBackground(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_enable));
            }
            sb_vibrator.setEnabled(true);
        } else {
            if (activity.sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                btn_vibrator.setBackgroundDrawable(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_disable));
            } else {
                btn_vibrator.setBackground(activity.getResources()
                        .getDrawable(R.drawable.selector_item_s_vibrator_disable));
            }
            sb_vibrator.setEnabled(false);
        }
        // Clamped the same way, to 0 to maxVibratorLevel, before the slider takes the value.
        sb_vibrator.setMax(activity.maxVibratorLevel);
        if (activity.vibratorStrength > activity.maxVibratorLevel)
            activity.vibratorStrength = activity.maxVibratorLevel;
        else if (activity.vibratorStrength < 0)
            activity.vibratorStrength = 0;

        sb_vibrator.setProgress(activity.vibratorStrength);

        // Each listener gets the widgets it has to update along with this object.
        cb_useSystemVolume.setOnCheckedChangeListener(
                new SoundSwitchListener(this, sb_sound, btn_sound_question));

        btn_sound.setOnClickListener(new SoundToggleListener(this, btn_sound, sb_sound));

        sb_sound.setOnSeekBarChangeListener(new SoundSeekListener(this));

        btn_sound_question.setOnClickListener(new SoundHelpListener(this));

        btn_vibrator.setOnClickListener(new VibratorToggleListener(this, btn_vibrator, sb_vibrator));

        sb_vibrator.setOnSeekBarChangeListener(new VibratorSeekListener(this));

        // ColorSeedAdapter fills the grid, and a tap sets the default colour through
        // ColorStyleClickListener.
        gv_color_style.setAdapter(new ColorSeedAdapter(activity));

        gv_color_style.setOnItemClickListener(new ColorStyleClickListener(this));

        // Because this listener is built with settings and no picker, it posts ColorFocusRunnable,
        // which focuses the grid on the current colour 200 ms after the dialog shows.
        dialog.setOnShowListener(new ColorDialogShowListener(this, gv_color_style));

        // Cancelling puts focus back on the activity's root layout.
        dialog.setOnCancelListener(new SettingsCancelListener(this));

        dialog.show();
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
