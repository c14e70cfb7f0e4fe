/*
 * Moves focus into the colour grid and selects the timer's current style index, so the active
 * colour is highlighted.
 */
package com.calletor.tmgr.timerecordmgr;

class FocusGridRunnable implements Runnable {
    final ColorDialogShowListener listener;
    FocusGridRunnable(ColorDialogShowListener listener) {
        this.listener = listener;
    }
    @Override
    public void run() {
        listener.colorGrid.requestFocusFromTouch();
        listener.colorGrid.requestFocus();
        listener.colorGrid.setSelection(listener.picker.adapter.records.get(listener.picker.position).getColorInfo());
    }
}
