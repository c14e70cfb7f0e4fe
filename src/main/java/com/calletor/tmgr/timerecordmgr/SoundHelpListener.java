/*
 * Shows, through MessageUtil, the string resource that belongs to the use-system-volume option
 * when the question button is tapped; SettingsClickListener and SoundSwitchListener show that
 * button only while the option is on.
 */
package com.calletor.tmgr.timerecordmgr;

import android.view.View;

class SoundHelpListener
         implements View.OnClickListener {
    //===>> Value Fields.
    final SettingsClickListener settings;

    //===>> Constructors.
    SoundHelpListener(SettingsClickListener settings) {
        this.settings = settings;
    }

    //===>> Interface Method.
    @Override
    public void onClick(View v) {
        MessageUtil.showMessage(settings.activity, settings.activity.getString(
                R.string.dialog_sound_question_mark_message_by_use_system_music_volume));
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
