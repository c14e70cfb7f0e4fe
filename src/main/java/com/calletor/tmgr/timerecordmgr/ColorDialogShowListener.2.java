package com.calletor.tmgr.timerecordmgr;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.GridView;

class ColorDialogShowListener implements DialogInterface.OnShowListener {
    final ColorPickerClickListener picker;
    final GridView colorGrid;
    ColorDialogShowListener(ColorPickerClickListener picker, GridView colorGrid) {
        this.picker = picker;
        this.colorGrid = colorGrid;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        // Focus and selection run 200 ms after the dialog shows, posted on the thread that called
        // onShow.
        new Handler().postDelayed(new FocusGridRunnable(this), 200);
    }
}
