/*
 * Shows a message in a one-button dialog; OK only closes it, since the button has no listener of
 * its own.
 */
package com.calletor.tmgr.timerecordmgr;

import android.app.AlertDialog;
import android.content.Context;

/**
 * One-button message dialog, built as MainActivity.showMessage builds it.
 */
public class MessageUtil {

    static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context, android.R.style.Theme_Dialog);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        AlertDialog dialog = builder.create();
        // The window exists once create() has run, so its background can be made transparent
        // before show().
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
    }
}
