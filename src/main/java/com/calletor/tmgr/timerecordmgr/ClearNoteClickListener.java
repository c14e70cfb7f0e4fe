/*
 * Empties the note field when clicked and saves nothing; the note is written only when the save
 * button runs SaveNoteClickListener.
 */
package com.calletor.tmgr.timerecordmgr;

import android.view.View;
import android.widget.EditText;

class ClearNoteClickListener implements View.OnClickListener {
    final EditText noteEdit;
    ClearNoteClickListener(MenuItemClickListener menuListener, EditText noteEdit) {
        this.noteEdit = noteEdit;
    }
    @Override
    public void onClick(View v) {
        noteEdit.setText("");
    }
}
