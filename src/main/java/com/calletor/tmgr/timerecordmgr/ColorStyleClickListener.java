/*
 * Handles a tap in the settings dialog's colour grid by making the tapped position the default
 * colour index for new timers.
 */
package com.calletor.tmgr.timerecordmgr;

import android.view.View;
import android.widget.AdapterView;

class ColorStyleClickListener implements AdapterView.OnItemClickListener {
    //===>> Value Fields.
    final SettingsClickListener settings;

    //===>> Constructors.
    ColorStyleClickListener(SettingsClickListener settings) {
        this.settings = settings;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        settings.activity.colorInfo = position;
        // Repaints the New button at once so the choice is visible; setRowBackground draws values
        // 0 to 15 and falls back to colour 0 for any other value.
        settings.activity.setRowBackground(settings.activity.colorInfo, settings.activity.btnNew);
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
