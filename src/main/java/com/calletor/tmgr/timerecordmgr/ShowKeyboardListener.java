/*
 * Asks the input method to show the soft keyboard for the note field once the note dialog is on
 * screen, so typing can start at once; SHOW_IMPLICIT marks the request as not made directly by the
 * user.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class ShowKeyboardListener implements DialogInterface.OnShowListener {
    final EditText noteEdit;
    final MenuItemClickListener menuListener;
    ShowKeyboardListener(MenuItemClickListener menuListener, EditText noteEdit) {
        this.menuListener = menuListener;
        this.noteEdit = noteEdit;
    }
    @Override
    public void onShow(DialogInterface dialog) {
        InputMethodManager imm = (InputMethodManager) menuListener.popupListener.adapter.context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(noteEdit, InputMethodManager.SHOW_IMPLICIT);
    }
}
