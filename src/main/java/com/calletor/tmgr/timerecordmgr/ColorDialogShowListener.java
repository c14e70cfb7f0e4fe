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
    // One of the two is set: settings for the default colour of new timers, picker for a row's.
    final SettingsClickListener settings;
    final ColorPickerClickListener picker;
    final GridView colorGrid;

    //===>> Constructors.
    ColorDialogShowListener(SettingsClickListener settings, GridView colorGrid) {
        this.settings = settings;
        this.picker = null;
        this.colorGrid = colorGrid;
    }

    ColorDialogShowListener(ColorPickerClickListener picker, GridView colorGrid) {
        this.settings = null;
        this.picker = picker;
        this.colorGrid = colorGrid;
    }

    //===>> Interface Method.
    @Override
    public void onShow(DialogInterface dialog) {
        // Waits 200 ms so the grid has been laid out before focus and selection are set.
        if (picker != null) {
            new Handler().postDelayed(new FocusGridRunnable(this), 200);
        } else {
            new Handler().postDelayed(new ColorFocusRunnable(this), 200);
        }
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
