/*
 * An EditText that reports the back key to a listener when the key is released while the input
 * method is active, and lets the input method still handle back.
 */
package com.calletor.tmgr.timerecordmgr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextWithBackKey extends EditText {
    ActionListener backKeyListener;
    public EditTextWithBackKey(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // Returning false after notifying lets the input method close the keyboard as usual;
        // key-down and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (backKeyListener != null) {
                backKeyListener.onTriggered();
            }
            return false;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextWithBackKeyEventListener(ActionListener listener) {
        backKeyListener = listener;
    }

    public EditTextWithBackKey(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextWithBackKey(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
