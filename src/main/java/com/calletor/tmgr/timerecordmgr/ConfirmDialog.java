package com.calletor.tmgr.timerecordmgr;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Delete confirmation. The listener is called only on OK, with the state of the "also update the
 * totals" check box; Cancel closes the dialog without a call.
 */
public class ConfirmDialog extends Dialog {
	String message = null;
	BooleanListener listener = null;

	public ConfirmDialog( Context context, String message, BooleanListener listener ) {
		super( context, android.R.style.Theme_Dialog );
		this.message = message;
		this.listener = listener;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.dialog_confirm_delete );
		setCancelable( true );

		( ( TextView ) findViewById( R.id.tv_message ) ).setText( message );
		final CheckBox updateTotalCheckBox = ( CheckBox ) findViewById( R.id.cb_update_total );
		findViewById( R.id.btn_confirm ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				listener.onResult( updateTotalCheckBox.isChecked() );
				dismiss();
			}
		} );
		findViewById( R.id.btn_cancel ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				dismiss();
			}
		} );
	}
}
