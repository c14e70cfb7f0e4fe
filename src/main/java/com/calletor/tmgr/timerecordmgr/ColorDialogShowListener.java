package com.calletor.tmgr.timerecordmgr;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.GridView;

/**
 * Focuses the color grid and marks the current style once the dialog shows.
 */
class ColorDialogShowListener
        implements DialogInterface.OnShowListener {
    //===>> Value Fields.
    final SettingsClickListener settings;
    final GridView colorGrid;

    //===>> Constructors.
    ColorDialogShowListener(SettingsClickListener settings, GridView colorGrid) {
        this.settings = settings;
        this.colorGrid = colorGrid;
    }

    //===>> Interface Method.
    @Override
    public void onShow(DialogInterface dialog) {
        // Waits 200 ms so the grid has been laid out before focus and selection are set.
        new Handler().postDelayed(new ColorFocusRunnable(this), 200);
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
