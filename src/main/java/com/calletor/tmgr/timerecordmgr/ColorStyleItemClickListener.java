/*
 * Applies the tapped colour style to one timer: it stores the grid index as the timer's colorInfo,
 * repaints the row, writes only that column to the database and closes the picker.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

class ColorStyleItemClickListener implements AdapterView.OnItemClickListener {
    final ColorPickerClickListener picker;
    final Dialog dialog;
    ColorStyleItemClickListener(ColorPickerClickListener picker, Dialog dialog) {
        this.picker = picker;
        this.dialog = dialog;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        picker.adapter.ensureDbHelper();
        Timer record = picker.adapter.records.get(picker.position);
        // The grid index is used as the style number; setRowBackground draws styles 0 to 15 and
        // uses style 0 for any other value.
        record.setColorInfo(pos);
        picker.adapter.setRowBackground(pos, picker.holder.rowRoot, picker.holder.titleBar);
        String[] fields = {"colorInfo"};
        picker.adapter.dbHelper.updateRecord(fields, record);
        picker.adapter.closeDbHelper();
        dialog.dismiss();
    }
}
