/*
 * Runs after the settings dialog appears, posted 200 ms later by ColorDialogShowListener when no
 * row picker is set, and moves focus into the colour grid with the cell of the activity's current
 * default colour selected.
 */
package com.calletor.tmgr.timerecordmgr;

class ColorFocusRunnable implements Runnable {
    //===>> Value Fields.
    final ColorDialogShowListener listener;

    //===>> Constructors.
    ColorFocusRunnable(ColorDialogShowListener listener) {
        this.listener = listener;
    }

    //===>> Interface Method.
    @Override
    public void run() {
        // Touch mode is left first so that the grid can take focus and show a selected cell.
        listener.colorGrid.requestFocusFromTouch();

        listener.colorGrid.requestFocus();
        listener.colorGrid.setSelection(listener.settings.activity.colorInfo);
    }
}
/*<<<===============================================================*
 *                         End of file                             *
 *================================================================>>>*/
