/*
 * Receives the confirmed range from DateTimeRangeDialog: start and end in epoch milliseconds with
 * whole seconds, plus the checkbox state.
 */
package com.calletor.tmgr.timerecordmgr;

public interface RangeSelectListener {
	public void onRangeSelected( long startMillis, long endMillis, boolean updateTot );
}
