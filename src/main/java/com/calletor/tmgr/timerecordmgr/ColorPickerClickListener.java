/*
 * Opens a cancelable, title-less dialog with a grid of colour styles for one list row.
 * ColorSeedAdapter fills the grid. A tap on a style goes to ColorStyleItemClickListener, which
 * uses this object's adapter, position and holder to save the choice and repaint the row. The grid
 * is also handed to a show listener.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

class ColorPickerClickListener implements View.OnClickListener {
    /**
     * Index into adapter.records, fixed when the row was bound.
     */
    final int position;
    final RecordListAdapter.ViewHolder holder;
    final RecordListAdapter adapter;
    ColorPickerClickListener(RecordListAdapter adapter, int position, RecordListAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }
    @Override
    public void onClick(View v) {
        Dialog dialog = new Dialog(adapter.context, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_color_16styles);
        dialog.setCancelable(true);

        GridView colorStyleGridView = (GridView) dialog.findViewById(R.id.gv_color_style);
        colorStyleGridView.setAdapter(new ColorSeedAdapter(adapter.context));
        // The dialog is passed along so the item handler can dismiss it after saving.
        colorStyleGridView.setOnItemClickListener(new ColorStyleItemClickListener(this, dialog));
        dialog.setOnShowListener(new ColorDialogShowListener(this, colorStyleGridView));

        dialog.show();
    }
}
