/*
 * Sets a view's background through the call the running API level offers, so callers need no
 * version check of their own.
 */
package com.calletor.tmgr.timerecordmgr;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ViewUtils {

    /**
     * setBackground from API 16 (Jelly Bean), setBackgroundDrawable before.
     */
    @SuppressWarnings("deprecation")
    static void setBackgroundDrawable(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
