/*
 * Saves the note typed in the popup menu's note editor for the row at popupListener.position.
 * Blank or whitespace-only text becomes null and hides the row's note container; other text is
 * trimmed, shown in the row and written as the noteInfo column alone. The database helper is
 * opened before the write and closed after it, and notifyDataSetChanged then rebinds the visible
 * rows.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

class SaveNoteClickListener implements View.OnClickListener {
    final MenuItemClickListener menuListener;
    final EditText noteEdit;
    final Dialog dialog;
    SaveNoteClickListener(MenuItemClickListener menuListener, EditText noteEdit, Dialog dialog) {
        this.menuListener = menuListener;
        this.noteEdit = noteEdit;
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        String noteInfo = noteEdit.getText().toString();
        boolean isEmpty = (noteInfo == null || (noteInfo = noteInfo.trim()) == null || noteInfo.length() <= 0);
        if (isEmpty) noteInfo = null;
        menuListener.popupListener.adapter.ensureDbHelper();
        // The record is fetched by index when save is pressed.
        Timer record = menuListener.popupListener.adapter.records.get(menuListener.popupListener.position);
        record.setNoteInfo(noteInfo);
        menuListener.popupListener.holder.noteText.setText(noteInfo);
        if (isEmpty) {
            menuListener.popupListener.holder.noteContainer.setVisibility(View.GONE);
        } else {
            menuListener.popupListener.holder.noteContainer.setVisibility(View.VISIBLE);
        }
        String[] fields = {"noteInfo"};
        menuListener.popupListener.adapter.dbHelper.updateRecord(fields, record);
        menuListener.popupListener.adapter.closeDbHelper();
        dialog.dismiss();
        menuListener.popupListener.adapter.notifyDataSetChanged();
    }
}
