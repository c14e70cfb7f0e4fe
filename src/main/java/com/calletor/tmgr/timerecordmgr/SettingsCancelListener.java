/*
 * Runs when the settings dialog is cancelled and puts focus back on the activity's root layout,
 * the same step MainActivity takes after building its views, after each list refresh and when an
 * alias is saved.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.DialogInterface;

class SettingsCancelListener
        implements DialogInterface.OnCancelListener {
    //===>> Value Fields.
    final SettingsClickListener settings;

    //===>> Constructors.
    SettingsCancelListener(SettingsClickListener settings) {
        this.settings = settings;
    }

    //===>> Interface Method.
    @Override
    public void onCancel(DialogInterface dialog) {
        settings.activity.llRoot.setFocusableInTouchMode(true);
        settings.activity.llRoot.requestFocus();
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
