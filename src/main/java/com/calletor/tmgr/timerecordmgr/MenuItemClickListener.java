/*
 * Carries out the action chosen from a row's popup menu for the timer at popupListener.position.
 * Editing the note builds a dialog whose buttons use SaveNoteClickListener, ClearNoteClickListener
 * and CancelDialogClickListener, and ShowKeyboardListener raises the keyboard. Three items open
 * another activity with the timer id. Three others post a coded message to the main activity's
 * handler, which makes the list change there. The method returns true for every item, so the menu
 * treats each click as handled.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    /**
     * Source of the adapter, holder and row position that every item acts on.
     */
    final PopupMenuClickListener popupListener;
    MenuItemClickListener(PopupMenuClickListener popupListener) {
        this.popupListener = popupListener;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_note:
                // This is the same note editor as the row's note tap in RecordListAdapter, built
                // here from standalone listener classes.
                Dialog dialog = new Dialog(popupListener.adapter.context, android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_note_edit);
                dialog.setCancelable(true);

                TextView tvname = (TextView) dialog.findViewById(R.id.tv_name);
                final EditText etNoteInfo = (EditText) dialog.findViewById(R.id.et_noteInfo);
                Button btnSave = (Button) dialog.findViewById(R.id.btn_save);
                Button btnClear = (Button) dialog.findViewById(R.id.btn_clear);
                Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);

                // The record is read by position when the item is chosen, so the dialog shows
                // whatever timer is at that index at that moment.
                tvname.setText(popupListener.adapter.records.get(popupListener.position).getName());
                etNoteInfo.setText(popupListener.adapter.records.get(popupListener.position).getNoteInfo());
                // Puts the cursor after the existing text so that typing appends to the note.
                if (etNoteInfo.getText() != null) {
                    etNoteInfo.setSelection(etNoteInfo.getText().toString().length());
                }
                btnSave.setOnClickListener(new SaveNoteClickListener(this, etNoteInfo, dialog));
                btnClear.setOnClickListener(new ClearNoteClickListener(this, etNoteInfo));
                btnCancel.setOnClickListener(new CancelDialogClickListener(this, dialog));
                dialog.setOnShowListener(new ShowKeyboardListener(this, etNoteInfo));
                dialog.show();
                break;
            case R.id.single_mode:
                Intent intent = new Intent();
                intent.setClass(popupListener.adapter.context, SingleMgrActivity.class);
                Bundle bundle = new Bundle();
                // The id is sent as a string under the key "id"; concatenating with "" turns the
                // numeric id into that string.
                bundle.putString("id", "" + popupListener.adapter.records.get(popupListener.position).getId());
                intent.putExtras(bundle);
                popupListener.adapter.context.startActivity(intent);
                // Each of these navigation items counts a click in the activity's stats and sets
                // recordAdded, in the same way as the row tap in RecordListAdapter.getView.
                popupListener.adapter.activity.statsCounter.clickCount++;
                popupListener.adapter.activity.statsCounter.totalClickCount++;
                popupListener.adapter.activity.recordAdded = true;
                break;
            case R.id.move_to_top:
                // Moving, favouriting and deleting are not done here. A message carries a code in
                // what and the row position in arg1 to the activity's handler.
                Message msgMoveToTop = popupListener.adapter.activity.messageHandler.obtainMessage();
                msgMoveToTop.what = 768;
                msgMoveToTop.arg1 = popupListener.position;
                // A delay of 0 still queues the message rather than handling it inline in this
                // callback.
                popupListener.adapter.activity.messageHandler.sendMessageDelayed(msgMoveToTop, 0);
                break;
            case R.id.add_to_favorite:
                Message msgAddFavorite = popupListener.adapter.activity.messageHandler.obtainMessage();
                msgAddFavorite.what = 769;
                msgAddFavorite.arg1 = popupListener.position;
                popupListener.adapter.activity.messageHandler.sendMessageDelayed(msgAddFavorite, 0);
                break;
            case R.id.delete:
                Message msgDelete = popupListener.adapter.activity.messageHandler.obtainMessage();
                msgDelete.what = 770;
                msgDelete.arg1 = popupListener.position;
                popupListener.adapter.activity.messageHandler.sendMessageDelayed(msgDelete, 0);
                break;
            case R.id.history_list:
                Intent intent2 = new Intent();
                // History0Activity and History1Activity get the same id extra as
                // SingleMgrActivity; only the target class differs.
                intent2.setClass(popupListener.adapter.context, History0Activity.class);
                Bundle bundle2 = new Bundle();
                bundle2.putString("id", "" + popupListener.adapter.records.get(popupListener.position).getId());
                intent2.putExtras(bundle2);
                popupListener.adapter.context.startActivity(intent2);
                popupListener.adapter.activity.statsCounter.clickCount++;
                popupListener.adapter.activity.statsCounter.totalClickCount++;
                popupListener.adapter.activity.recordAdded = true;
                break;
            case R.id.history_analysis:
                Intent intent3 = new Intent();
                intent3.setClass(popupListener.adapter.context, History1Activity.class);
                Bundle bundle3 = new Bundle();
                bundle3.putString("id", "" + popupListener.adapter.records.get(popupListener.position).getId());
                intent3.putExtras(bundle3);
                popupListener.adapter.context.startActivity(intent3);
                popupListener.adapter.activity.statsCounter.clickCount++;
                popupListener.adapter.activity.statsCounter.totalClickCount++;
                popupListener.adapter.activity.recordAdded = true;
                break;
            // Any other item id does nothing but is still reported as handled.
            default:
                break;
        }
        return true;
    }
}
