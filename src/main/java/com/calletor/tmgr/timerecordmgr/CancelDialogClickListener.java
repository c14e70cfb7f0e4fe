/*
 * Closes the given dialog when its view is clicked; the note editor's cancel button uses it, so
 * the note stays unchanged.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.view.View;

class CancelDialogClickListener implements View.OnClickListener {
    final Dialog dialog;
    CancelDialogClickListener(MenuItemClickListener menuListener, Dialog dialog) {
        this.dialog = dialog;
    }
    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
